/*
 * Runs an attendance screen where a lecturer marks each student of one timetable lecture present
 * or absent, with every mark written straight into Realm. onCreate fills the list in one of two
 * ways: it asks the server for the student list when the intent carries a count of 2, or it reads
 * the lecture and its students from Realm. Taps in the adapter flip a student's status inside
 * Realm transactions. The submit button opens a summary dialog, and confirming it flags the
 * lecture in Realm and then either uploads every flagged lecture or schedules a background job.
 * onResponseReceived handles the server replies and closes the screen after a successful upload.
 * The realm instance opened in onCreate and the students list are shared by the activity and its
 * inner adapter, and the realm must stay open while any row can still be clicked.
 */
package com.fenmelix.ecampus.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.customs.WrapContentGridLayout;
import com.fenmelix.ecampus.customs.WrapContentLinearLayoutManager;
import com.fenmelix.ecampus.models.Attendance;
import com.fenmelix.ecampus.models.Attendances;
import com.fenmelix.ecampus.models.SetAttendance;
import com.fenmelix.ecampus.models.Weeks;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;

import io.realm.Realm;
import io.realm.RealmResults;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import adapters.WeekAdapter;
import diff.StudentDiffCallback;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the result of each apiClient.postObject call through onResponseReceived, which tells
 * the requests apart by their tag and the response type.
 */
public class StudentAttendanceActivity extends AppCompatActivity implements ApiClient.ResponseListener {

    /**
     * onCreate registers this activity as the listener, so replies to both requests sent through
     * this client come back to onResponseReceived.
     */
    private final ApiClient apiClient = new ApiClient();
    /**
     * Holds the two filter tabs built by loadWeeks and shown by weekAdapter.
     */
    private ArrayList<Weeks> weeks = new ArrayList<>();
    /**
     * Holds the full student list for the lecture. The adapter may hold a filtered subset, and
     * filterStudents always filters from this list.
     */
    private ArrayList<StudentRealm> students = new ArrayList<>();
    /**
     * Opened in onCreate and closed in onDestroy. Every transaction in this class, including those
     * run from adapter clicks, uses this instance.
     */
    Realm realm;
    private StudentListAdapter studentAdapter;
    private WeekAdapter weekAdapter;
    private RecyclerView studentRecycler;
    private Context context;
    private WrapContentGridLayout gridLayoutManager;
    private WrapContentLinearLayoutManager linearLayoutManager;
    private Button submitButton, switchViewButton;
    /**
     * Only selects the label of the switch button. The layout itself follows the adapter's
     * isListView, and both flip on each press.
     */
    private boolean isGridView = false;
    private TextView aboutAttendanceText, allText;
    /**
     * The timeTableId field is set only on the path without a count extra, because the count path
     * reads that extra into a local variable. lastJobId survives recreation through
     * onSaveInstanceState and onCreate.
     */
    private int timeTableId, userId, lastJobId;
    private RelativeLayout buttonLayout, checkBoxLayout;
    private CheckBox allCheckBox;
    private ImageView gridOnImage;
    /**
     * Kept as a field so onResponseReceived can dismiss the dialog after the upload reply arrives.
     */
    private Dialog summaryDialog;
    /**
     * Holds the confirm label picked when the dialog opens. The confirm handler uses it as its
     * re-entry guard and puts it back after a failure.
     */
    private String buttonText;

    /**
     * Shows the present and absent counts. On confirm it flags the current lecture with status 2,
     * locks editing, and then either posts every flagged lecture of this user or, when offline,
     * schedules a sync job and returns RESULT_OK.
     */
    private void showSummaryDialog(long present, long absent, final List<StudentRealm> students) {
        summaryDialog = new Dialog(context);
        summaryDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        summaryDialog.setContentView(R.layout.dialog_summary_attendance);
        // Not cancelable, so only the two buttons close it. That matters because the submit button
        // keeps its wait label until cancel restores it.
        summaryDialog.setCancelable(false);
        TextView presentText, absentText;
        Button cancelButton, saveOrSubmitButton;
        presentText = summaryDialog.findViewById(R.id.textPresent);
        absentText = summaryDialog.findViewById(R.id.textAbsent);
        cancelButton = summaryDialog.findViewById(R.id.btnCancel);
        saveOrSubmitButton = summaryDialog.findViewById(R.id.btnUpload);
        // Online state is checked here only to pick the label. Whether to upload or schedule is
        // decided again when confirm is tapped.
        buttonText = apiClient.isOnline() ? AppUtils.getString(context, R.string.upload) : AppUtils.getString(context, R.string.save);
        saveOrSubmitButton.setText(buttonText);
        presentText.setText(getString(R.string.present_, String.valueOf(present)));
        absentText.setText(getString(R.string.absent_, String.valueOf(absent)));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                summaryDialog.dismiss();
                // Restoring this exact text reopens the label check in the submit handler. Without
                // it, the submit button would ignore further taps.
                submitButton.setText(AppUtils.getString(context, R.string.submit_attendance_now));
            }
        });

        saveOrSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The action runs only while the label still equals buttonText. Replacing it
                    // with the "wait" text makes further taps do nothing until the dialog closes
                    // or the save fails.
                    if (saveOrSubmitButton.getText().toString().trim().equals(buttonText)) {
                        saveOrSubmitButton.setText(AppUtils.getString(context, R.string.wait));
                        AppUtils.showProgress(context);
                        // findFirst returns null when no lecture matches, so getId then throws.
                        // The catch below turns that into a failure toast.
                        final LecturesRealm lecture = realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", timeTableId).findFirst();
                        // Only the primary id is captured. The transaction looks the lecture up
                        // again through its own realm argument.
                        final long lectureId = lecture.getId();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                LecturesRealm currentLecture = realm.where(LecturesRealm.class).equalTo("id", lectureId).findFirst();
                                // Status 2 is what both the upload query below and the success
                                // handler in onResponseReceived select on.
                                currentLecture.setStatus(2);
                                realm.copyToRealmOrUpdate(currentLecture);
                            }
                        });
                        // From here the list is read-only: the buttons are hidden, the adapter is
                        // locked, and the all-checkbox is disabled, so no status can change after
                        // the save.
                        buttonLayout.setVisibility(View.GONE);
                        studentAdapter.isLocked = true;
                        studentAdapter.notifyDataSetChanged();
                        allCheckBox.setEnabled(false);
                        checkBoxLayout.setClickable(false);
                        checkBoxLayout.setEnabled(false);
                        if (new ApiClient().isOnline()) {
                            // Upload every lecture of this user that is stored locally with status 2
                            RealmResults<LecturesRealm> lectures = realm.where(LecturesRealm.class).equalTo("status", 2)
                                    .and().equalTo("user_id", userId)
                                    .findAll();
                            // The body is a map whose single key data holds one AttendanceModel
                            // per pending lecture. For example, two flagged lectures produce two
                            // entries, each with its own student list.
                            HashMap<String, Object> lectureMap = new HashMap<>();
                            List<SetAttendance.AttendanceModel> attendanceList = new ArrayList<>();

                            for (LecturesRealm recordLecture : lectures) {
                                long id = recordLecture.getTime_table_id_record_id();
                                // Selects the students of each pending lecture by its timetable
                                // id, which is not necessarily the one on screen.
                                RealmResults<StudentRealm> students = realm.where(StudentRealm.class)
                                        .equalTo("time_table_id", id).findAll();
                                SetAttendance.AttendanceModel attendanceModel = new SetAttendance.AttendanceModel();
                                attendanceModel.setTimeTableId(String.valueOf(id));
                                // copyFromRealm gives detached copies of the managed students, so
                                // Gson serializes plain objects.
                                attendanceModel.setAttendanceList(realm.copyFromRealm(students));
                                attendanceList.add(attendanceModel);
                            }
                            lectureMap.put("data", attendanceList);
                            // Only fields marked with @Expose go into the JSON.
                            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                            // The dialog and progress stay up until the reply with this tag
                            // reaches onResponseReceived, which dismisses them and finishes.
                            apiClient.postObject(Request.Method.POST, gson.toJson(lectureMap),
                                    "set-student-attendance-multi", JSONObject.class);
                        } else {
                            // Offline: schedule a background sync unless one is already pending
                            if (JobManager.instance().getAllJobRequestsForTag("AttendanceTAG").size() == 0) {
                                scheduleAttendanceJob();
                            }
                            AppUtils.hideProgress();
                            summaryDialog.dismiss();
                            Intent intent = new Intent();
                            // The caller gets RESULT_OK even though nothing is uploaded yet. The
                            // scheduled job is expected to send the flagged lectures later.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                } catch (Exception exc) {
                    // Restoring buttonText reopens the guard above, so the user can tap confirm
                    // again to retry.
                    Logger.error("Exception, ", exc.getMessage());
                    AppUtils.hideProgress();
                    saveOrSubmitButton.setText(buttonText);
                    AppUtils.showToast(context, R.string.upload_failed_content);
                }
            }
        });
        summaryDialog.show();
    }

    /**
     * Builds a job tagged AttendanceTAG that may run between 3 and 5 seconds after scheduling.
     * With requirements enforced, it runs only once the device has a network connection, and on
     * failure it backs off linearly from 5 seconds. The id that schedule returns is kept in
     * lastJobId, and the service_type extra is passed to the job.
     */
    private void scheduleAttendanceJob() {
        PersistableBundleCompat params = new PersistableBundleCompat();
        params.putString("service_type", String.valueOf(1));
        lastJobId = new JobRequest.Builder("AttendanceTAG")
                .setExecutionWindow(3000L, 5000L)
                .setBackoffCriteria(5000L, JobRequest.BackoffPolicy.LINEAR)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExtras(params)
                .setRequirementsEnforced(true).build().schedule();
    }

    /**
     * Rebuilds the two filter tabs, with only the first one flagged true. The ids match
     * filterStudents: 2 selects absent students and any other id shows everyone.
     */
    private void loadWeeks() {
        weeks.clear();
        weeks.add(new Weeks(1, "ATTENDANCE", true));
        weeks.add(new Weeks(2, "ABSENT", false));
    }

    /**
     * Replaces the adapter's list with either all students or only those with status 2. For
     * example, 5 students with 2 absent give 2 rows under tab 2, and with no absentees the single
     * empty row reads no absence found. The absent view disables bulk marking and submit. Leaving
     * it re-enables the all-checkbox only if the adapter is not locked.
     */
    public void filterStudents(int weekId) {
        ArrayList<StudentRealm> tempStudents = new ArrayList<>();
        if (weekId == 2) {
            for (StudentRealm student : this.students) {
                if (student.getStatus() == 2) {
                    tempStudents.add(student);
                }
            }
            studentAdapter.isAbsentFilter = true;
            allCheckBox.setEnabled(false);
            checkBoxLayout.setClickable(false);
            checkBoxLayout.setEnabled(false);
            submitButton.setEnabled(false);
        } else {
            tempStudents.addAll(this.students);
            if (!studentAdapter.isLocked) {
                allCheckBox.setEnabled(true);
                checkBoxLayout.setClickable(true);
                checkBoxLayout.setEnabled(true);
            }
            studentAdapter.isAbsentFilter = false;
            submitButton.setEnabled(true);
        }
        // Goes through setStudents, so the change is animated as a diff against the previous list.
        studentAdapter.setStudents(tempStudents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = StudentAttendanceActivity.this;
        realm = Realm.getDefaultInstance();
        setContentView(R.layout.attendance_activity);
        if (savedInstanceState != null) {
            // Restores the id of the last scheduled job after the activity is recreated. It is 0
            // when nothing was saved.
            lastJobId = savedInstanceState.getInt("LAST_JOB_ID", 0);
        }
        setSupportActionBar(findViewById(R.id.mainToolBar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        apiClient.setResponseListener(this);

        // The user id limits which pending lectures are uploaded or marked as synced.
        userId = ECampusAppController.getUserSession().getUser().getId();

        ImageView imageBack;
        TextView currentDate;
        ImageView userImage;
        RecyclerView weekRecycler;
        imageBack = findViewById(R.id.navigation_left);
        currentDate = findViewById(R.id.currentDate);
        studentRecycler = findViewById(R.id.studentDetailRecycler);
        weekRecycler = findViewById(R.id.weekRecycler);
        aboutAttendanceText = findViewById(R.id.textAboutAttendance);
        userImage = findViewById(R.id.userImage);
        submitButton = findViewById(R.id.submitAttendance);
        switchViewButton = findViewById(R.id.btn_switch_view);
        gridOnImage = findViewById(R.id.imageGridOn);
        buttonLayout = findViewById(R.id.linearButton);
        allCheckBox = findViewById(R.id.checkBox);
        checkBoxLayout = findViewById(R.id.relativeBox);
        allText = findViewById(R.id.textAll);

        Glide.with(context).load(ECampusAppController.getUserSession()
                .getUser().getImage())
                .apply(new RequestOptions()
                        .placeholder(R.color.default_text_color)
                        .error(R.color.default_text_color))
                .into(userImage);
        imageBack.setImageResource(R.drawable.ic_arrow_back);

        loadWeeks();
        weekAdapter = new WeekAdapter(context, weeks, 2);
        weekRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        weekRecycler.setAdapter(weekAdapter);
        // A filterType of 1 means the empty row says no attendance found unless the absent filter
        // is on.
        studentAdapter = new StudentListAdapter(context, 1);
        studentRecycler.setAdapter(studentAdapter);
        linearLayoutManager = new WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Uses four columns, which the span lookup below relies on when it returns 4 for the
        // full-width empty row.
        gridLayoutManager = new WrapContentGridLayout(context, 4);
        // Grid cells take one span, the empty view fills the whole row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // In the 4-column grid, each student cell takes 1 span, so 10 students
                // make rows of 4, 4 and 2. The empty view takes all 4 spans. The 0 branch only
                // covers detail rows, which are shown while the linear manager is attached.
                switch (studentAdapter.getItemViewType(position)) {
                    case StudentListAdapter.gridViewType:
                        return 1;
                    case StudentListAdapter.emptyViewType:
                        return 4;
                    default:
                        return 0;
                }
            }
        });
        // Starts in the list layout, which matches the adapter's initial isListView of true.
        studentRecycler.setLayoutManager(linearLayoutManager);

        try {
            if (getIntent() != null) {
                // The time in seconds is compared with the lecture's start time below.
                long currentStamp = System.currentTimeMillis() / 1000;
                // current_stamp arrives as a numeric string. If it is missing or not a number,
                // parseLong throws and the catch below skips the rest of this setup, though the
                // click listeners after it are still attached.
                currentDate.setText(DateUtils.format(Long.parseLong(getIntent().getStringExtra("current_stamp")), DateUtils.DateFormat.DD_MMM));
                // There are two entry modes. With a count extra, the list comes from the server,
                // and only when count is 2. Without one, the lecture and its students are read
                // from Realm.
                if (getIntent().hasExtra("count")) {
                    int count = getIntent().getIntExtra("count", 0);
                    int timeTableId = getIntent().getIntExtra("timeTableId", 0);
                    int attendance = getIntent().getIntExtra("attendance", 0);
                    if (count == 2) {
                        AppUtils.showProgress(context);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("timeTableId", String.valueOf(timeTableId));
                        // The reply is handled in onResponseReceived under the tag
                        // get-lecture-students-list. Any count other than 2 leaves the list empty,
                        // so the empty row shows.
                        apiClient.postObject(Request.Method.POST, new JSONObject(map),
                                "get-lecture-students-list", Attendances.class);
                    }
                } else {
                    int attendance = getIntent().getIntExtra("attendance", 0);
                    timeTableId = getIntent().getIntExtra("timeTableId", 0);
                    // An attendance value of 0 means attendance was not yet taken, so the submit
                    // area is shown. Any other value opens the list read-only, with the adapter
                    // locked and bulk marking hidden.
                    if (attendance == 0) {
                        buttonLayout.setVisibility(View.VISIBLE);
                    } else {
                        checkBoxLayout.setVisibility(View.GONE);
                        studentAdapter.isLocked = true;
                        allCheckBox.setEnabled(false);
                        checkBoxLayout.setClickable(false);
                        checkBoxLayout.setEnabled(false);
                    }
                    // The count check guards findFirst, so a timetable id with no stored lecture
                    // just leaves the list empty.
                    if (realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", timeTableId).count() != 0) {
                        LecturesRealm lecture = realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", timeTableId).findFirst();
                        // Before the lecture starts, the submit area stays hidden even when
                        // attendance is 0.
                        if (currentStamp < lecture.getStart_time()) {
                            buttonLayout.setVisibility(View.GONE);
                        }
                        aboutAttendanceText.setText(getString(R.string.branch_section_code, String.valueOf(lecture.getBranch_code() + lecture.getSection()), String.valueOf(lecture.getSemester()), lecture.getSubject_code()));
                        final RealmResults<StudentRealm> lectureStudents = realm.where(StudentRealm.class).equalTo("time_table_id", timeTableId).findAll();
                        if (attendance == 0) {
                            // Attendance not taken yet: everyone starts as present
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    for (StudentRealm student : lectureStudents) {
                                        student.setStatus(1);
                                    }
                                }
                            });
                        }
                        // The list holds managed Realm objects, so the status changes the adapter
                        // makes write straight through to Realm. The submit counts are then read
                        // from Realm.
                        students.addAll(lectureStudents);
                        studentAdapter.setStudents(students);
                    }
                }
            }
        } catch (Exception exc) {
            Logger.error("Exception, ", exc.getMessage());
        }

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Flips the adapter between detail rows and grid cells and attaches the matching layout
        // manager. It then passes the full list again and rebuilds the tabs so the first tab shows
        // as selected.
        switchViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGridView = !isGridView;
                switchViewButton.setText(isGridView ? AppUtils.getString(context, R.string.switch_to_list_view) : AppUtils.getString(context, R.string.switch_to_grid_view));
                boolean isList = studentAdapter.toggleGridView();
                studentRecycler.setLayoutManager(isList ? linearLayoutManager : gridLayoutManager);
                studentAdapter.setStudents(students);
                loadWeeks();
                weekAdapter.notifyDataSetChanged();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label acts as a guard. Changing it to the wait text makes further taps do
                // nothing until cancel in the dialog puts the original text back.
                if (submitButton.getText().toString().trim().equals(AppUtils.getString(context, R.string.submit_attendance_now))) {
                    submitButton.setText(AppUtils.getString(context, R.string.wait));
                    final ArrayList<StudentRealm> students = studentAdapter.getStudents();
                    // The counts are queried from Realm for the whole lecture, not from the
                    // possibly filtered adapter list. Status 0 falls in neither count. For
                    // example, 30 students with 3 unticked give 27 present and 3 absent.
                    long presentSize = realm.where(StudentRealm.class).equalTo("time_table_id", timeTableId).and().equalTo("status", 1).count();
                    long absentSize = realm.where(StudentRealm.class).equalTo("time_table_id", timeTableId).and().equalTo("status", 2).count();
                    showSummaryDialog(presentSize, absentSize, students);
                }
            }
        });
        // A tap anywhere on the row goes to the checkbox, so its checked-change listener runs as
        // if the box itself were tapped.
        checkBoxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCheckBox.performClick();
            }
        });

        // Sets every student in the adapter's current list to 1 when checked or 2 when unchecked,
        // in one transaction, and the label follows. Both lists hold the same objects, already
        // changed, so a diff between them may find nothing to update. The full notify afterwards
        // rebinds every row with its new status.
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                final ArrayList<StudentRealm> students = new ArrayList<>();
                if (checked) {
                    allText.setText(AppUtils.getString(context, R.string.all_present));
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (StudentRealm student : studentAdapter.getStudents()) {
                                student.setStatus(1);
                                students.add(student);
                            }
                        }
                    });
                } else {
                    allText.setText(AppUtils.getString(context, R.string.all_absent));
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            for (StudentRealm student : studentAdapter.getStudents()) {
                                student.setStatus(2);
                                students.add(student);
                            }
                        }
                    });
                }

                studentAdapter.setStudents(students);
                studentAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }

        return true;
    }

    @Override
    public void onResponseReceived(Object response, String reqTag, VolleyError error) {
        AppUtils.hideProgress();
        if (response instanceof Attendances && reqTag.equals("get-lecture-students-list")) {
            Attendances attendances = (Attendances) response;
            // Serializes the response list back to JSON and parses it with this TypeToken, which
            // turns the generic payload into a list of Attendance.
            Type listType = new TypeToken<ArrayList<Attendance>>() {
            }.getType();
            String dataJson = new Gson().toJson(attendances.getResponse());
            ArrayList lectureStudents = new Gson().fromJson(dataJson, listType);
            aboutAttendanceText.setText(getString(R.string.branch_section_code, attendances.getLectureInfo().getBranchCode(), String.valueOf(attendances.getLectureInfo().getSection()), attendances.getLectureInfo().getSubjectCode()));
            // Appends to students instead of replacing it, so a second reply would add the rows
            // again.
            students.addAll(lectureStudents);
            studentAdapter.setStudents(students);
        } else if (response instanceof JSONObject && reqTag.equals("set-student-attendance-multi")) {
            try {
                if (summaryDialog != null) summaryDialog.dismiss();
                // Shows the server's response field as an alert. If the field is missing,
                // getString throws, the activity stays open, and the dialog is already gone.
                String status = ((JSONObject) response).getString("response");
                AppUtils.showAlertDialog(context, status);
                // This user's pending list is read before the transaction. Every lecture in it, plus the
                // current one, ends with status 1.
                RealmResults<LecturesRealm> lectures = realm.where(LecturesRealm.class).equalTo("status", 2).and().equalTo("user_id", userId).findAll();
                // The current lecture was flagged with status 2 before the upload, so it is also
                // in lectures. It is set here separately by its id.
                final LecturesRealm currentLecture = realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", timeTableId).findFirst();
                final long id = currentLecture.getId();
                // Uploaded: mark the current and all pending lectures as synced
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        LecturesRealm lecture = realm.where(LecturesRealm.class).equalTo("id", id).findFirst();
                        lecture.setStatus(1);
                        realm.copyToRealmOrUpdate(lecture);
                        for (LecturesRealm lectureRealm : lectures) {
                            lectureRealm.setStatus(1);
                            realm.copyToRealmOrUpdate(lectureRealm);
                        }
                    }
                });
                Intent intent = new Intent();
                // Returns RESULT_OK to the caller and closes, so the caller can refresh.
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        } else if (response instanceof ApiClient.ApiResponse) {
            // Any other ApiResponse only shows its message as a toast, and the screen stays as it
            // was.
            AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LAST_JOB_ID", lastJobId);
    }

    /**
     * A non-static inner adapter that uses the activity's realm and getString. The activity sets
     * isLocked and isAbsentFilter directly and must refresh the rows after changing them. One view
     * type is used per list state: an empty row, detail rows or grid cells.
     */
    class StudentListAdapter extends RecyclerView.Adapter<StudentListAdapter.StudentViewHolder> {

        /**
         * These values only need to be distinct from each other. The span lookup and
         * onCreateViewHolder both switch on them.
         */
        private static final int emptyViewType = 899;
        private static final int detailViewType = 334;
        private static final int gridViewType = 444;
        /**
         * true gives detail rows for the list layout, and false gives grid cells.
         */
        boolean isListView = true;
        Context context;
        /**
         * Replaced by reference in setStudents, so it may be the activity's own list or a filtered
         * copy.
         */
        ArrayList<StudentRealm> students = new ArrayList<>();
        boolean isLocked = false;
        boolean isAbsentFilter = false;
        /**
         * Fixed at construction. A value of 2 would always show the no-absence text on the empty
         * row.
         */
        private int filterType;

        StudentListAdapter(Context context, int filterType) {
            this.context = context;
            this.filterType = filterType;
        }

        /**
         * Returns the live list, so the caller sees later changes made by setStudents and the
         * clicks.
         */
        public ArrayList<StudentRealm> getStudents() {
            return students;
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case detailViewType:
                    return new DetailViewHolder(LayoutInflater.from(context).inflate(R.layout.item_student_details, parent, false));
                case gridViewType:
                    return new GridViewHolder(LayoutInflater.from(context).inflate(R.layout.item_student_grid_view, parent, false));
                case emptyViewType:
                    return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.empty_view, parent, false));
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(final StudentViewHolder holder, final int position) {
            switch (holder.getItemViewType()) {
                case detailViewType:
                    final DetailViewHolder detailViewHolder = (DetailViewHolder) holder;
                    detailViewHolder.mentorText.setText(students.get(position).getEnroll_no());
                    detailViewHolder.nameText.setText(getString(R.string.first_last_name, students.get(position).getFirstname(), students.get(position).getLast_name()));
                    Glide.with(context).load(students.get(position).getImage())
                            .apply(new RequestOptions().error(R.drawable.campus_logo)
                                    .placeholder(R.drawable.campus_logo))
                            .into(detailViewHolder.studentImage);
                    // Removing any checked-change listener keeps setChecked on a recycled holder
                    // from running old code. Clicks are handled through the OnClickListener
                    // instead.
                    detailViewHolder.checkBox.setOnCheckedChangeListener(null);
                    // Only status 2 shows unticked, so 1 and the unset 0 both appear present.
                    detailViewHolder.checkBox.setChecked(students.get(position).getStatus() == 1 || students.get(position).getStatus() == 0);
                    detailViewHolder.checkBox.setTag(position);
                    // Unlocked rows get click handlers that flip the stored status. The CheckBox
                    // toggles its own tick on the same click, so the view and the data stay in
                    // step.
                    if (!isLocked) {
                        detailViewHolder.checkBox.setEnabled(true);
                        detailViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggle between present (1) and absent (2)
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        try {
                                            // The position is read at click time, since a diff
                                            // can move the row without binding it again. A row
                                            // being removed has none, so the lookup throws and is
                                            // only logged. Any status other than 2, including 0,
                                            // becomes 2 on a click.
                                            if (students.get(holder.getAdapterPosition()).getStatus() == 2) {
                                                students.get(holder.getAdapterPosition()).setStatus(1);
                                            } else {
                                                students.get(holder.getAdapterPosition()).setStatus(2);
                                            }
                                        } catch (IndexOutOfBoundsException exc) {
                                            Logger.error("messageException: ", exc.getMessage());
                                        }
                                    }
                                });
                            }
                        });
                        // A tap on the whole row goes through the checkbox, so it takes the same
                        // path as a direct tap.
                        detailViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                detailViewHolder.checkBox.performClick();
                            }
                        });
                    } else {
                        // Locked rows only disable the box and attach no click handler.
                        detailViewHolder.checkBox.setEnabled(false);
                    }
                    break;
                case gridViewType:
                    final GridViewHolder gridViewHolder = (GridViewHolder) holder;
                    // Shows only the last three characters of the enrollment number, so "ABC12345"
                    // appears as "345". A number shorter than three characters makes substring
                    // throw.
                    gridViewHolder.enrollText.setText(students.get(position).getEnroll_no().substring(students.get(position).getEnroll_no().length() - 3));
                    gridViewHolder.checkBox.setOnCheckedChangeListener(null);
                    gridViewHolder.checkBox.setChecked(students.get(position).getStatus() == 1 || students.get(position).getStatus() == 0);
                    gridViewHolder.checkBox.setTag(position);
                    // The text colour marks presence: the primary colour when ticked and the
                    // absent colour otherwise.
                    if (gridViewHolder.checkBox.isChecked()) {
                        gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.colorPrimary));
                    } else {
                        gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.absent_color));
                    }
                    if (!isLocked) {
                        gridViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        try {
                                            // Same toggle as the detail row. The colour is set
                                            // along with the new status, since this cell is not
                                            // rebound after the click.
                                            if (students.get(holder.getAdapterPosition()).getStatus() == 2) {
                                                students.get(holder.getAdapterPosition()).setStatus(1);
                                                gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.colorPrimary));
                                            } else {
                                                students.get(holder.getAdapterPosition()).setStatus(2);
                                                gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.absent_color));
                                            }
                                        } catch (IndexOutOfBoundsException exc) {
                                            Logger.error("messageException: ", exc.getMessage());
                                        }
                                    }
                                });
                            }
                        });
                        // After performClick, the box already shows its new state, so the colour
                        // is chosen from that state.
                        gridViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gridViewHolder.checkBox.performClick();
                                if (gridViewHolder.checkBox.isChecked()) {
                                    gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.colorPrimary));
                                } else {
                                    gridViewHolder.enrollText.setTextColor(AppUtils.getColor(context, R.color.absent_color));
                                }
                            }
                        });
                    } else {
                        gridViewHolder.checkBox.setEnabled(false);
                    }
                    break;
                case emptyViewType:
                    final EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                    emptyViewHolder.messageText.setTextColor(AppUtils.getColor(context, android.R.color.white));
                    // The absent filter overrides filterType.
                    int filter = isAbsentFilter ? 2 : filterType;
                    // The absent filter (or filterType 2) shows the no-absence message; otherwise
                    // the no-attendance one is shown.
                    emptyViewHolder.messageText.setText(filter == 2 ? AppUtils.getString(context, R.string.no_absence_found) : AppUtils.getString(context, R.string.no_attendance_found));
                    break;
                default:
                    break;
            }
        }

        void setStudents(ArrayList<StudentRealm> students) {
            // The diff compares the old list with the new one, with move detection on. The field
            // must be replaced before dispatch, so the adapter already reports the new size when
            // the change notices reach the RecyclerView.
            DiffUtil.DiffResult diffCalculate = DiffUtil.calculateDiff(new StudentDiffCallback(this.students, students), true);
            this.students = students;
            diffCalculate.dispatchUpdatesTo(this);
        }

        public boolean toggleGridView() {
            // Returns the new value, so true tells the caller to attach the linear layout manager.
            return isListView = !isListView;
        }

        @Override
        public int getItemCount() {
            // One row for the empty view when there are no students
            return students.size() == 0 ? 1 : students.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An empty list always yields one empty-view row. Otherwise the type follows
            // isListView: true gives the detail row (list layout) and false gives the compact grid
            // cell. It is the same for every position.
            return students.size() == 0 ? emptyViewType : isListView ? detailViewType : gridViewType;
        }

        /**
         * A shared base type, so one adapter type parameter covers all three holders.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            StudentViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Holds the views of a detail row, which shows a photo, the name and the enrollment
         * number.
         */
        class DetailViewHolder extends StudentViewHolder {
            ImageView studentImage;
            CheckBox checkBox;
            TextView nameText, mentorText, positionText;

            DetailViewHolder(View itemView) {
                super(itemView);
                studentImage = itemView.findViewById(R.id.studentImage);
                checkBox = itemView.findViewById(R.id.checkBox);
                nameText = itemView.findViewById(R.id.textStudentName);
                mentorText = itemView.findViewById(R.id.textStudentMentor);
                positionText = itemView.findViewById(R.id.attendancePosition);
            }
        }

        /**
         * Holds the views of a compact grid cell, which shows only the enrollment suffix and a
         * checkbox.
         */
        class GridViewHolder extends StudentViewHolder {
            TextView enrollText;
            CheckBox checkBox;

            GridViewHolder(View itemView) {
                super(itemView);
                enrollText = itemView.findViewById(R.id.studentEnroll);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }

        /**
         * Holds the message view of the single row shown when the list is empty.
         */
        class EmptyViewHolder extends StudentViewHolder {
            TextView messageText;

            EmptyViewHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.messageText);
            }
        }
    }
}
