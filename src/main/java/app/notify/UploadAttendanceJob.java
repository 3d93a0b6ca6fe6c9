/*
 * Runs a background job that, depending on its service-type extra, either uploads locally stored
 * attendance or posts a notice that the upload is waiting for a connection. An upload reads this
 * user's lectures with status 2 from Realm, gathers each lecture's student records into one
 * request body and posts it. A response listener then either marks those lectures as status 1,
 * clears the update flag on every UpdatedAnything record and cancels the job, or shows a failure
 * notice. Each stage of one run is posted under the same stored notification id, so each stage
 * replaces the one before it.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.SetAttendance;
import com.fenmelix.ecampus.models.UpdatedAnything;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import app.network.ApiClient;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import utils.AppUtils;
import utils.Logger;

public class UploadAttendanceJob extends Job {
    private Realm realm;
    /**
     * This is a random id chosen per run. showUploadNotification reads it, so it must be set
     * before the first call of a run.
     */
    private int notificationId;
    private JobManager jobManager;
    private NotificationManagerCompat notifier;
    private NotificationCompat.Builder builder;

    private Uri defaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    // 1: uploading, 2: uploaded, 3: upload failed, 4: waiting for a connection
    private void showUploadNotification(int uploadStatus) {
        // A fresh builder on each call means no setting carries over from an earlier stage. For
        // example, the indeterminate progress bar of stage 1 is absent from stage 3.
        notifier = NotificationManagerCompat.from(getContext());
        builder = new NotificationCompat.Builder(getContext(), "All");

        Intent notificationIntent = new Intent(getContext(), HomeActivity.class);
        // Request code 0 with flags 0 gives a pending intent that opens HomeActivity. Only stages
        // 2 to 4 attach it.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

        // The builder is constructed with the "All" channel, but stages 1 to 4 switch it to
        // "AttendanceTAG" through setChannelId, which is the channel created here on Android 8.0
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "AttendanceTAG";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    AppUtils.getString(getContext(), R.string.upload_attendance),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(AppUtils.getString(getContext(), R.string.upload_content_text));
            getContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        switch (uploadStatus) {
            case 0:
                break;
            case 1:
                // Every stage reuses the id and sets setOnlyAlertOnce. A later stage posted while
                // an earlier one is still showing therefore updates it without replaying the
                // sound.
                builder.setContentTitle(AppUtils.getString(getContext(), R.string.uploading_attendance))
                        .setAutoCancel(true)
                        .setChannelId("AttendanceTAG")
                        .setSound(defaultSoundUri())
                        .setProgress(0, 0, true)
                        .setSmallIcon(R.drawable.ic_uploading)
                        .setShowWhen(true)
                        .setColor(AppUtils.getColor(getContext(), R.color.colorPrimaryDark))
                        .setOnlyAlertOnce(true);
                break;
            case 2:
                builder.setContentTitle(AppUtils.getString(getContext(), R.string.upload_attendance))
                        .setContentText(AppUtils.getString(getContext(), R.string.upload_successfully))
                        .setAutoCancel(true)
                        .setChannelId("AttendanceTAG")
                        .setSound(defaultSoundUri())
                        .setProgress(0, 0, false)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_complete)
                        .setShowWhen(true)
                        .setColor(AppUtils.getColor(getContext(), R.color.colorPrimaryDark))
                        .setOnlyAlertOnce(true);
                break;
            case 3:
                builder.setContentTitle(AppUtils.getString(getContext(), R.string.upload_attendance))
                        .setContentText(AppUtils.getString(getContext(), R.string.upload_failed_content))
                        .setAutoCancel(true)
                        .setChannelId("AttendanceTAG")
                        .setSound(defaultSoundUri())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_failed)
                        .setShowWhen(true)
                        .setColor(AppUtils.getColor(getContext(), R.color.colorPrimaryDark))
                        .setOnlyAlertOnce(true);
                break;
            case 4:
                builder.setContentTitle(AppUtils.getString(getContext(), R.string.internet_connection))
                        .setContentText(AppUtils.getString(getContext(), R.string.awaiting_for_upload))
                        .setAutoCancel(true)
                        .setChannelId("AttendanceTAG")
                        .setSound(defaultSoundUri())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_failed)
                        .setShowWhen(true)
                        .setColor(AppUtils.getColor(getContext(), R.color.colorPrimaryDark))
                        .setOnlyAlertOnce(true);
                break;
            default:
        }
        // The id comes from the field, so all stages posted during one run land on the same
        // notification.
        notifier.notify(notificationId, builder.build());
    }

    @Override
    protected void onReschedule(int jobId) {
        super.onReschedule(jobId);
    }

    @Override
    protected Result onRunJob(final Params params) {

        // Service type "1" uploads the attendance, and "2" only posts a waiting notice. Any other
        // value does nothing and still reports success.
        if (params.getExtras().getString("service_type", "").equals("1")) {
            // Both the lecture and the student queries read from this instance.
            realm = Realm.getDefaultInstance();

            // nextInt() can return any int, negatives included.
            notificationId = new Random().nextInt();
            showUploadNotification(1);

            jobManager = JobManager.instance();

            final ApiClient apiClient = new ApiClient();
            // The user id scopes both the upload query and the later status update to this user's
            // lectures.
            final int userId = ECampusAppController.getUserSession().getUser().getId();

            // Status 2 selects lectures whose attendance has not been sent yet. After a successful
            // response they are set to 1, so the next run does not send them again.
            final RealmResults<LecturesRealm> lectures = realm.where(LecturesRealm.class)
                    .equalTo("status", 2).and()
                    .equalTo("user_id", userId)
                    .findAll();
            final Map<String, Object> jsonParams = new HashMap<>();
            final List<SetAttendance.AttendanceModel> data = new ArrayList<>();
            for (LecturesRealm lecture : lectures) {
                // Students are matched to a lecture by its timetable record id, which is also sent
                // in the body as a string.
                long tTableId = lecture.getTime_table_id_record_id();
                final RealmResults<StudentRealm> studentRealms = realm.where(StudentRealm.class)
                        .equalTo("time_table_id", tTableId).findAll();

                SetAttendance.AttendanceModel attendanceModel = new SetAttendance.AttendanceModel();
                attendanceModel.setTimeTableId(String.valueOf(tTableId));
                // copyFromRealm returns unmanaged copies, so the students can still be serialized
                // after this Realm instance is closed.
                attendanceModel.setAttendanceList(realm.copyFromRealm(studentRealms));

                data.add(attendanceModel);
            }

            try {
                // The body holds one AttendanceModel per pending lecture under the key "data".
                // With no pending lectures the list is empty and is still posted.
                jsonParams.put("data", data);
                apiClient.postObject(Request.Method.POST, new Gson().toJson(jsonParams), "set-student-attendance-multi", JSONObject.class);
                realm.close();

            } catch (Exception e) {
                // A failure while sending is only logged. No failure notification is shown from
                // here.
                Logger.log("Exception, ", e.getMessage());
            }
            // The upload's outcome is handled in this callback, which tells responses apart by
            // their type and endpoint.
            apiClient.setResponseListener(new ApiClient.ResponseListener() {
                @Override
                public void onResponseReceived(Object response, final String endpoint, VolleyError error) {
                    // A fresh instance is opened because the one used for the upload is closed
                    // once the request is sent, and a Realm instance belongs to the thread that
                    // opened it.
                    final Realm realmUpload = Realm.getDefaultInstance();

                    // A JSONObject from this endpoint counts as success, and an ApiResponse counts
                    // as failure. Any other response changes neither the data nor the
                    // notification.
                    if (response instanceof JSONObject && endpoint.equals("set-student-attendance-multi")) {
                        showUploadNotification(2);

                        final RealmResults<UpdatedAnything> anythings = realmUpload.where(UpdatedAnything.class)
                                .findAll();
                        // The lectures are queried again on this instance, with the same status 2
                        // and user filter as the upload.
                        final RealmResults<LecturesRealm> lectures = realmUpload.where(LecturesRealm.class)
                                .equalTo("status", 2).and()
                                .equalTo("user_id", userId)
                                .findAll();

                        // One transaction sets every uploaded lecture to status 1 and clears
                        // update_status on all UpdatedAnything records, not just this user's. Both
                        // changes are therefore written together or not at all.
                        realmUpload.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                for (LecturesRealm lecture : lectures) {
                                    lecture.setStatus(1);
                                    realm.copyToRealmOrUpdate(lecture);
                                }

                                for (UpdatedAnything anything : anythings) {
                                    anything.setUpdate_status(0);
                                    realm.copyToRealmOrUpdate(anything);
                                }
                            }
                        });

                        realmUpload.close();
                        // Cancelling by the job's id stops further runs of it once the upload has
                        // succeeded.
                        jobManager.cancel(params.getId());
                    } else if (response instanceof ApiClient.ApiResponse) {
                        showUploadNotification(3);
                        // On failure the job is not cancelled, and this call only runs the base
                        // onReschedule.
                        onReschedule(params.getId());
                    }
                    realmUpload.close();
                }
            });
        } else if (params.getExtras().getString("service_type", "").equals("2")) {
            jobManager = JobManager.instance();
            // One notice, with a fresh random id, so it replaces no other.
            for (int i = 0; i < 1; i++) {
                notificationId = new Random().nextInt();
                showUploadNotification(4);
            }
            // The waiting notice is one-shot, so the job is cancelled right after posting it.
            jobManager.cancel(params.getId());
        }
        // Each path that returns reports SUCCESS, including an unknown service type. Upload
        // failures show up only through the notification.
        return Result.SUCCESS;
    }
}
