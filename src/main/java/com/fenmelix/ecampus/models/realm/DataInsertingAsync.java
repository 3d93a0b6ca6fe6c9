/*
 * Replaces the locally stored weekly timetable with a fresh copy from the server, runs as an
 * AsyncTask, and reports the outcome through RealmAsyncCompletedListener rather than through the
 * task result. doInBackground first deletes every TimeTablesRealm, LecturesRealm and StudentRealm
 * row, then registers a response listener on ApiClient and posts the request object to
 * "faculty-weekly-lectures". The listener walks the reply from each timetable entry to its
 * "lectures" and from each lecture to its "students", inserting every record in its own
 * transaction. Lectures are linked to their timetable row by its local id; students are linked by
 * the lecture's server-given "timeTableIdRecordId".
 */
package com.fenmelix.ecampus.models.realm;

import android.os.AsyncTask;

import com.fenmelix.ecampus.customs.ECampusAppController;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

import app.network.ApiClient;

import com.android.volley.Request;
import com.android.volley.VolleyError;

public class DataInsertingAsync extends AsyncTask<JSONObject, Void, Void> {

    /**
     * Built once in the constructor; each doInBackground run replaces its response listener before
     * posting.
     */
    private ApiClient apiClient;
    /**
     * Used only for the delete step in doInBackground and closed right after it; the response
     * callback opens its own instance.
     */
    private Realm realm;
    /**
     * Optional; every notification checks it for null, so without a listener the outcome is
     * silently dropped.
     */
    private RealmAsyncCompletedListener realmAsyncCompletedListener;

    public DataInsertingAsync() {
        apiClient = new ApiClient();
    }
    /**
     * Receives true after a full import and false when the API returns an error response or a
     * reply that lacks an expected array or key.
     */
    public interface RealmAsyncCompletedListener {
        void completedAsyncRealm(boolean isCompleted);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(final JSONObject... parse) {

        // Only parse[0] is read, so at least one JSONObject must be passed to execute; it must
        // also hold "current_week", which is read once per timetable entry.
        realm = Realm.getDefaultInstance();
        // The three result sets are queried before the write transaction, and deleteAllFromRealm
        // inside it removes every row they match.
        final RealmResults<TimeTablesRealm> timeTablesRealms = realm.where(TimeTablesRealm.class).findAll();
        final RealmResults<LecturesRealm> lecturesRealms = realm.where(LecturesRealm.class).findAll();
        final RealmResults<StudentRealm> studentRealms = realm.where(StudentRealm.class).findAll();

        // Drop the previously stored week before loading the new one
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                timeTablesRealms.deleteAllFromRealm();
                lecturesRealms.deleteAllFromRealm();
                studentRealms.deleteAllFromRealm();
            }
        });
        // Closed before the network call because the reply is handled with a separate Realm
        // instance.
        realm.close();

        // The listener is set before postObject so the reply for this request is handled here.
        apiClient.setResponseListener(new ApiClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response, String source, VolleyError reason) {
                // Only a JSONObject reply from this source is imported; a reply that is neither
                // this nor an ApiClient.ApiResponse is ignored, and the listener is not called.
                if (source.equals("faculty-weekly-lectures") && response instanceof JSONObject) {
                    // Closed on both the success path and the JSONException path below.
                    final Realm realm = Realm.getDefaultInstance();
                    try {
                        final JSONArray jTimeTables = ((JSONObject) response).getJSONArray("response");

                        final int size = jTimeTables.length();

                        // The same session user id is stamped on every timetable and lecture row;
                        // student rows do not get it.
                        final int userId = ECampusAppController.getUserSession().getUser().getId();

                        for (int i = 0; i < size; i++) {
                            Logger.log("start: ", "success");
                            final JSONObject object = jTimeTables.getJSONObject(i);
                            // Both keys are injected so that Gson fills TimeTablesRealm.user_id
                            // and current_week through their SerializedName mappings.
                            object.put("user_id", userId);
                            object.put("current_week", parse[0].getString("current_week"));
                            final TimeTablesRealm timeTablesRealm = new Gson().fromJson(object.toString(), TimeTablesRealm.class);
                            // Ids are assigned as the current maximum plus one
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Number currentIdNum = realm.where(TimeTablesRealm.class).max("id");
                                    int nextId;
                                    // Example: into an empty table, max returns null and the row
                                    // gets id 1; if the largest id is 7, the row gets 8. Because
                                    // every insert is its own transaction, a JSONException later
                                    // in the loop leaves the rows written so far in place.
                                    if (currentIdNum == null) {
                                        nextId = 1;
                                    } else {
                                        nextId = currentIdNum.intValue() + 1;
                                    }
                                    timeTablesRealm.setId(nextId);
                                    realm.copyToRealm(timeTablesRealm);
                                }
                            });
                            // The stored row is read back by user id and lecture date to get the
                            // id just assigned; findFirst returns the first match, and that id
                            // links the lectures below.
                            TimeTablesRealm addedTimeTable = realm.where(TimeTablesRealm.class).equalTo("user_id", userId).equalTo("lecture_date", timeTablesRealm.getLecture_date()).findFirst();

                            final long timeTableRecordId = addedTimeTable.getId();

                            // A missing "lectures" key throws JSONException, which ends the import
                            // and reports false.
                            final JSONArray jsonLecturesArray = object.getJSONArray("lectures");
                            int sizeOfLecturesArray = jsonLecturesArray.length();
                            // Keeps the Gson-built objects so that timeTableIdRecordId can be read
                            // from them after they are copied into Realm.
                            final LecturesRealm[] lecturesRealm = new LecturesRealm[sizeOfLecturesArray];
                            for (int j = 0; j < sizeOfLecturesArray; j++) {
                                JSONObject objectLectures = jsonLecturesArray.getJSONObject(j);
                                // Fills LecturesRealm.time_table_id with the local timetable id.
                                objectLectures.put("timeTableId", timeTableRecordId);
                                objectLectures.put("user_id", userId);
                                lecturesRealm[j] = new Gson().fromJson(objectLectures.toString(), LecturesRealm.class);
                                final LecturesRealm lecture = lecturesRealm[j];
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // Same max-plus-one id scheme as for timetables, computed
                                        // separately for the lecture table.
                                        Number currentIdNum = realm.where(LecturesRealm.class).max("id");
                                        int nextId;
                                        if (currentIdNum == null) {
                                            nextId = 1;
                                        } else {
                                            nextId = currentIdNum.intValue() + 1;
                                        }
                                        lecture.setId(nextId);
                                        realm.copyToRealm(lecture);
                                    }
                                });

                                // This is the server's value, not a local id; if the reply omits
                                // it, the value is null, and org.json's put with null removes
                                // "timeTableId", so the student keeps time_table_id 0.
                                final Integer timeTableIdRecordId = lecturesRealm[j].getTime_table_id_record_id();
                                JSONArray jsonStudentArray = objectLectures.getJSONArray("students");
                                int sizeStudentArray = jsonStudentArray.length();

                                for (int k = 0; k < sizeStudentArray; k++) {
                                    JSONObject jsonStudent = jsonStudentArray.getJSONObject(k);
                                    // Students are linked to their lecture through this
                                    // server-side record id, stored in StudentRealm.time_table_id.
                                    jsonStudent.put("timeTableId", timeTableIdRecordId);

                                    final StudentRealm studentRealm = new Gson().fromJson(jsonStudent.toString(), StudentRealm.class);
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            // Student ids follow the same max-plus-one scheme
                                            // within the student table.
                                            Number currentIdNum = realm.where(StudentRealm.class).max("id");
                                            int nextId;
                                            if (currentIdNum == null) {
                                                nextId = 1;
                                            } else {
                                                nextId = currentIdNum.intValue() + 1;
                                            }
                                            studentRealm.setId(nextId);
                                            realm.copyToRealm(studentRealm);
                                        }
                                    });
                                }
                            }
                        }

                        // The Realm is closed before the listener is told the import finished.
                        realm.close();
                        if (realmAsyncCompletedListener != null) {
                            Logger.log("finish: ", "success");
                            realmAsyncCompletedListener.completedAsyncRealm(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        realm.close();
                        if (realmAsyncCompletedListener != null) {
                            realmAsyncCompletedListener.completedAsyncRealm(false);
                        }
                    }

                } else if (response instanceof ApiClient.ApiResponse){
                    if (realmAsyncCompletedListener != null){
                        realmAsyncCompletedListener.completedAsyncRealm( false);
                    }
                }
            }
        });

        // An exception thrown by postObject is only logged; in that case the listener is not
        // notified.
        try {
            apiClient.postObject(Request.Method.POST, parse[0], "faculty-weekly-lectures", JSONObject.class);
        } catch (Exception e) {
            Logger.log("Exception, ", e.getMessage());
        }
        // The task result is always null; callers learn the outcome only through the listener.
        return null;

    }

    /**
     * Replaces any earlier listener; the field is read only when a reply is processed.
     */
    public void setAsyncCompletedListenerRealm(RealmAsyncCompletedListener listener){
        realmAsyncCompletedListener = listener;
    }
}
