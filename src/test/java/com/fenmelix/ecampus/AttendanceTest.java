/*
 * Drives the staff and student time-table screens and the attendance screen under Robolectric,
 * checking what they show, what they store in Realm and what reaches the server. Staff tests
 * usually call importWeek, find a stored lecture with lecture, open its attendance screen with
 * open and read or tap rows through rows, which lays a RecyclerView out so its children exist.
 * submit taps through the summary dialog, while setOnline, scheduleJob and runJob switch between
 * the direct upload and the background job path, whose results notices reads back. All tests share
 * one default Realm instance, and because lectures read from it are managed objects, a held
 * LecturesRealm such as l shows the app's later writes, which the status assertions depend on.
 */
package com.fenmelix.ecampus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.SplashActivity;
import com.fenmelix.ecampus.activities.StudentAttendanceActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.UpdatedAnything;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import adapters.WeekAdapter;
import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff and student time tables, taking attendance and uploading it. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttendanceTest extends AppTest {

    /**
     * Every weekday derived from an epoch second goes through this one zone, so lecture() and the
     * today check in the strip test agree on where a day begins and ends.
     */
    private static final ZoneId IST = ZoneId.of("Asia/Calcutta");
    /**
     * Opened as the test instance is built, before any test method runs; every query and
     * transaction below uses this instance on the test thread.
     */
    private final Realm realm = Realm.getDefaultInstance();

    /** Signs Asha in and imports her week through the staff splash's first page. */
    private void importWeek() throws Exception {
        signIn("asha.verma", "faculty123");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // The first page's button starts the import; the helper returns only once the pager
        // reaches item 1, and callers query stored lectures straight after.
        splash.findViewById(R.id.btnSplashFirst).performClick();
        waitFor(() -> splash.viewPager.getCurrentItem() == 1);
    }

    /** The stored lecture of a subject on a weekday of the imported week. */
    private LecturesRealm lecture(String code, DayOfWeek day) {
        // Scans every stored lecture of the subject and returns the first whose start second falls
        // on the wanted weekday in this zone; for example start_time 0 reads as Thursday 05:30
        // here, so it would match THURSDAY. A miss fails the test instead of returning null.
        for (LecturesRealm l : realm.where(LecturesRealm.class).equalTo("subject_code", code).findAll()) {
            if (Instant.ofEpochSecond(l.getStart_time()).atZone(IST).getDayOfWeek() == day) return l;
        }
        throw new AssertionError(code + " " + day);
    }

    /** Opens attendance with the extras the staff time table passes, the lecture having begun. */
    private StudentAttendanceActivity open(LecturesRealm l) {
        // A managed object can only change inside a transaction; the extras are read after it, so
        // current_stamp carries the new start. If now is 1000000 seconds, start_time becomes
        // 999940 and current_stamp is "999940".
        realm.executeTransaction(r -> l.setStart_time((int) (System.currentTimeMillis() / 1000) - 60));
        return launch(StudentAttendanceActivity.class, new Intent().putExtra("timeTableId", l.getTime_table_id_record_id())
                .putExtra("attendance", l.getStatus()).putExtra("current_stamp", String.valueOf(l.getStart_time())));
    }

    /**
     * Returns only the rows laid out inside a 1080 by 1920 pixel box, so a longer list yields just
     * its visible part. Dropping the item animator keeps rows that are animating out from
     * lingering as children, and measuring and laying out here turns the adapter's current items,
     * including those changed by a click, into child views before they are read.
     */
    private static List<View> rows(RecyclerView rv) {
        rv.setItemAnimator(null);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private static String rowTexts(RecyclerView rv) {
        StringBuilder sb = new StringBuilder();
        // Joins each laid-out row's texts in order; callers match the result with prefixes and
        // regular expressions.
        for (View row : rows(rv)) sb.append(texts(row));
        return sb.toString();
    }

    private static boolean checked(View row) {
        // Assumes the row holds a checkbox with this id; a row without one fails with an exception
        // rather than reading false.
        return ((CheckBox) row.findViewById(R.id.checkBox)).isChecked();
    }

    private static <T extends Fragment> T page(HomeActivity home, Class<T> cls) {
        // Returns the first attached fragment of the class, which lets one helper serve both the
        // staff and the student time-table fragment, and fails the test instead of returning null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls);
    }

    /** The last shown alert with that title, or null. */
    private static AlertDialog alert(String title) {
        // Keeps overwriting found, so among several alerts with the same title the latest shown
        // wins; dialogs of other kinds or titles are skipped, and a null title compares as the
        // string "null".
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) found = (AlertDialog) d;
        }
        return found;
    }

    /** Taps submit and the summary dialog's upload/save button; returns the summary's texts. */
    private static String submit(StudentAttendanceActivity act) {
        act.findViewById(R.id.submitAttendance).performClick();
        // The summary's text is captured before any of its buttons is tapped, so the returned text
        // describes the state the upload started from.
        Dialog summary = ShadowDialog.getLatestDialog();
        String shown = texts(summary.getWindow().getDecorView());
        // Runs queued main-thread work so the dialog is laid out and its buttons have real widths
        // to check.
        ShadowLooper.idleMainLooper();
        // Each button must be at least 96 pixels wide, which is 48 dp at the xhdpi density fixed
        // in @Config, and fit on a single line, so a label that wraps fails here.
        for (int id : new int[]{R.id.btnCancel, R.id.btnUpload}) {
            View button = summary.findViewById(id);
            assertTrue("button " + button.getWidth() + " px, line count " + ((TextView) button).getLineCount(),
                    button.getWidth() >= 48 * 2 && ((TextView) button).getLineCount() == 1);
        }
        // The right-hand button is tapped whichever label it has; the tests read that label from
        // the returned text, Upload when online and Save when offline.
        summary.findViewById(R.id.btnUpload).performClick();
        return shown;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) ECampusAppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the shadow's active network to a connected Wi-Fi network, or to none; the offline
        // test relies on the app reading this state when it decides between uploading and saving.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static int scheduleJob(String serviceType) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("service_type", serviceType);
        // Uses the same tag the app's own attendance jobs carry, which is how the offline test
        // finds them, with service_type in the extras; the 3 to 5 second window never elapses
        // because runJob executes the job directly. Returns the new job id.
        return new JobRequest.Builder("AttendanceTAG").setExecutionWindow(3000L, 5000L).setExtras(extras).build().schedule();
    }

    private static void runJob(int id) {
        // Executes the stored request through the job library's common proxy with no transient
        // extras, instead of waiting for a scheduler, so the job's work starts inside the test.
        new JobProxy.Common(ECampusAppController.getInstance(), new JobCat("test"), id)
                .executeJobRequest(JobManager.instance().getJobRequest(id), null);
    }

    private static List<String> notices() {
        NotificationManager nm = (NotificationManager) ECampusAppController.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        // Collects the text line of every notification posted so far, in post order; a
        // notification without text appears as "null" instead of failing.
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    @Test
    public void staffStripShowsStoredLecturesOfChosenDay() throws Exception {
        importWeek();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        app.fragments.TimeTableFragment page = page(home, app.fragments.TimeTableFragment.class);
        RecyclerView lectures = page.getView().findViewById(R.id.lectureRecycler);
        // Laying out the strip yields its day rows; with six of them index 0 is Monday and index 4
        // is Friday.
        List<View> days = rows(page.weekRecycler);
        assertEquals(6, days.size());
        assertTrue(texts(days.get(0)).startsWith("Mon") && texts(days.get(5)).startsWith("Sat"));

        days.get(4).performClick();
        String friday = rowTexts(lectures);
        // (?s) lets .* cross the newlines that texts puts between views; the pattern fixes the
        // order of Friday's two lectures and that the second shows code and class on their own
        // lines.
        assertTrue(friday, friday.matches("(?s)09:00 AM.*Operating Systems.*Room: B-101.*Signals and Systems\nEC503\nClass: ECEA.*"));
        // A lecture not yet taken keeps its status icon gone.
        assertEquals(View.GONE, rows(lectures).get(0).findViewById(R.id.statusOfLecture).getVisibility());

        // Monday's lecture was taken (the server has its marks): it shows the tick.
        rows(page.weekRecycler).get(0).performClick();
        List<View> monday = rows(lectures);
        assertEquals(1, monday.size());
        assertEquals(View.VISIBLE, monday.get(0).findViewById(R.id.statusOfLecture).getVisibility());
        monday.get(0).performClick();
        // Tapping the taken lecture opens attendance with its record id and attendance 1, the
        // status a taken lecture carries.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StudentAttendanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(lecture("CS501", DayOfWeek.MONDAY).getTime_table_id_record_id().intValue(), next.getIntExtra("timeTableId", 0));
        assertEquals(1, next.getIntExtra("attendance", 0));

        // Cancel returns to today (a Sunday is not on the strip, so there it only keeps running).
        page.getView().findViewById(R.id.textCancel).performClick();
        if (Instant.now().atZone(IST).getDayOfWeek() != DayOfWeek.SUNDAY) {
            // getValue is 1 for Monday, so subtracting 1 gives the strip index, for example
            // Saturday 6 gives 5; Sunday's 7 would give index 6, one past the strip, which is why
            // Sunday is skipped.
            int today = Instant.now().atZone(IST).getDayOfWeek().getValue() - 1;
            assertTrue(((WeekAdapter) page.weekRecycler.getAdapter()).items.get(today).isSelect());
            assertEquals(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH).format(Instant.now().atZone(IST)),
                    ((TextView) page.getView().findViewById(R.id.currentDate)).getText().toString());
        }
    }

    @Test
    public void studentStripShowsMarksFromServer() throws Exception {
        signIn("ravi.kumar", "student123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        timetable.TimeTableFragment page = page(home, timetable.TimeTableFragment.class);
        RecyclerView lectures = page.getView().findViewById(R.id.lectureRecycler);
        // While a fetch runs, the list shows the loader's placeholder adapter.
        java.util.function.BooleanSupplier loaded = () -> lectures.getAdapter().getClass().getEnclosingClass() == timetable.TimeTableFragment.class;
        waitFor(loaded);
        rows(page.weekRecycler).get(0).performClick();
        // Right after the day tap the placeholder is back, which shows that a new fetch started.
        assertFalse(loaded.getAsBoolean());
        waitFor(loaded);
        List<View> monday = rows(lectures);
        assertEquals(2, monday.size());
        // Each row ends with the lecturer's name and a mark line, P or A.
        assertTrue(texts(monday.get(0)).matches("(?s).*Operating Systems.*Asha Verma\nP\n"));
        assertTrue(texts(monday.get(1)).matches("(?s).*Computer Networks.*Rahul Mehta\nA\n"));
        // Tuesday's lectures have no marks yet: a row reused for one (as scrolling reuses them)
        // drops Monday's P.
        RecyclerView.ViewHolder reused = lectures.getChildViewHolder(monday.get(0));
        rows(page.weekRecycler).get(1).performClick();
        waitFor(loaded);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) lectures.getAdapter()).bindViewHolder(reused, 0);
        // With no mark for Tuesday the row's text ends at the lecturer's name.
        String row = texts(reused.itemView);
        assertTrue(row, row.matches("(?s).*Operating Systems.*Asha Verma\n"));
    }

    @Test
    public void attendanceSubmittedOnlineReachesServer() throws Exception {
        importWeek();
        LecturesRealm l = lecture("CS501", DayOfWeek.TUESDAY);
        StudentAttendanceActivity act = open(l);
        RecyclerView list = act.findViewById(R.id.studentDetailRecycler);
        // A fresh attendance list starts with all three students ticked present.
        assertEquals(3, rows(list).size());
        for (View row : rows(list)) assertTrue(checked(row));

        CheckBox all = act.findViewById(R.id.checkBox);
        // The header checkbox unticks every row and its label changes to match.
        all.performClick();
        assertFalse(checked(rows(list).get(2)));
        assertEquals("All absent", ((TextView) act.findViewById(R.id.textAll)).getText().toString());
        // Retick all, then untick rows 1 and 2; student status 2 means absent, which student 4 now
        // has, and 1 means present.
        all.performClick();
        rows(list).get(1).performClick();
        rows(list).get(2).performClick();
        assertEquals(2, realm.where(StudentRealm.class).equalTo("student_id", 4).findFirst().getStatus().intValue());

        RecyclerView tabs = act.findViewById(R.id.weekRecycler);
        // With two students absent, tab 1 shows two rows, the first being the row that was at
        // index 1.
        rows(tabs).get(1).performClick();
        assertTrue(rows(list).size() == 2 && rowTexts(list).startsWith("Priya Singh"));
        // A tap on the row the filter moved up toggles its own student.
        rows(list).get(1).performClick();
        assertEquals(1, realm.where(StudentRealm.class).equalTo("time_table_id", (long) l.getTime_table_id_record_id())
                .and().equalTo("student_id", 5).findFirst().getStatus().intValue());
        // Back on tab 0, the switch shows roll numbers in place of names, and the row at index 1
        // is still unticked, leaving Present 2, Absent 1 for the summary.
        rows(tabs).get(0).performClick();
        act.findViewById(R.id.btn_switch_view).performClick();
        assertEquals("001\n002\n003\n", rowTexts(list));
        assertFalse(checked(rows(list).get(1)));

        // Another staff member's lecture saved offline on this device is not part of this upload.
        LecturesRealm other = new LecturesRealm();
        other.setId(9999);
        other.setTime_table_id_record_id(98);
        other.setUser_id(2);
        other.setStatus(2);
        realm.executeTransaction(r -> r.copyToRealm(other));
        String summary = submit(act);
        assertTrue(summary, summary.contains("Present: 2") && summary.contains("Absent: 1") && summary.contains("Upload"));
        // The lecture stays pending at 2 while the upload runs and reads 1, uploaded, once the
        // screen has finished, since l is managed and sees the app's write.
        assertEquals(2, l.getStatus().intValue());
        waitFor(act::isFinishing);
        assertEquals(1, l.getStatus().intValue());
        assertEquals(2, realm.where(LecturesRealm.class).equalTo("id", 9999).findFirst().getStatus().intValue());

        // The server has the marks: its list for the lecture (a server lecture, count 2) shows Priya absent.
        StudentAttendanceActivity server = launch(StudentAttendanceActivity.class, new Intent().putExtra("count", 2)
                .putExtra("timeTableId", l.getTime_table_id_record_id()).putExtra("current_stamp", "0"));
        RecyclerView serverList = server.findViewById(R.id.studentDetailRecycler);
        // These rows come from a fetch, so the test waits for all three; row 0 present and row 1
        // absent match what was uploaded.
        waitFor(() -> rows(serverList).size() == 3);
        assertTrue(checked(rows(serverList).get(0)) && !checked(rows(serverList).get(1)));
    }

    @Test
    public void offlineSubmitSchedulesUploadJob() throws Exception {
        importWeek();
        LecturesRealm l = lecture("CS551", DayOfWeek.THURSDAY);
        StudentAttendanceActivity act = open(l);
        // Going offline after the screen opened makes submit take the save path.
        setOnline(false);
        // Offline, the button reads Save, the screen still closes, the lecture stays pending at 2
        // and exactly one job with the attendance tag is queued.
        assertTrue(submit(act).contains("Save"));
        assertTrue(act.isFinishing());
        assertEquals(2, l.getStatus().intValue());
        List<JobRequest> jobs = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag("AttendanceTAG"));
        assertEquals(1, jobs.size());

        setOnline(true);
        // Back online, running that queued job uploads the lecture, turns its status to 1 and
        // posts the success notice.
        runJob(jobs.get(0).getJobId());
        waitFor(() -> l.getStatus() == 1);
        assertTrue(notices().toString(), notices().contains("Attendance uploaded."));
        // A job that finds nothing left to upload (all sent online meanwhile) reports it saved too.
        runJob(scheduleJob("1"));
        // Counting copies shows the second job posted its own success notice and no failure notice
        // appeared.
        waitFor(() -> Collections.frequency(notices(), "Attendance uploaded.") == 2);
        assertFalse(notices().contains("Attendance upload failed."));
    }

    @Test
    public void homeAsksToUploadPendingAttendance() throws Exception {
        importWeek();
        LecturesRealm l = lecture("CS501", DayOfWeek.WEDNESDAY);
        // Opening and finishing the screen stores the student list; status 2 then makes the
        // lecture pending, which Home finds on launch.
        open(l).finish(); // marks everyone present
        realm.executeTransaction(r -> l.setStatus(2));

        launch(HomeActivity.class, new Intent());
        // Declining sets the UpdatedAnything flag to 1 and leaves the lecture pending, so the next
        // Home launch asks again.
        alert("Upload Attendance").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, realm.where(UpdatedAnything.class).findFirst().getUpdate_status());

        launch(HomeActivity.class, new Intent());
        // Accepting uploads the lecture, resets the flag to 0 and confirms with a toast.
        alert("Upload Attendance").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> l.getStatus() == 1);
        assertEquals(0, realm.where(UpdatedAnything.class).findFirst().getUpdate_status());
        assertEquals("Attendance uploaded to the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lectureUpdateUploadsThenRefetchesWeek() throws Exception {
        importWeek();
        LecturesRealm l = lecture("CS501T", DayOfWeek.SATURDAY);
        // Opening the screen stores its students, and the tap on row 0 marks that student absent
        // before the lecture is forced pending below.
        rows(open(l).findViewById(R.id.studentDetailRecycler)).get(0).performClick();
        int record = l.getTime_table_id_record_id();
        // A flag with update_status 2 makes Home show the Lecture Update alert instead of Upload
        // Attendance.
        realm.executeTransaction(r -> {
            l.setStatus(2);
            UpdatedAnything flag = new UpdatedAnything();
            flag.setId(1);
            flag.setUpdate_status(2);
            r.copyToRealm(flag);
        });

        launch(HomeActivity.class, new Intent());
        assertNull(alert("Upload Attendance"));
        alert("Lecture Update").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The week comes back from the server with the uploaded marks.
        waitFor(() -> {
            LecturesRealm now = realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", record).findFirst();
            return now != null && now != l && realm.where(UpdatedAnything.class).findFirst().getUpdate_status() == 0;
        });
        // The refetched lecture reads 1, taken, and its first student keeps the absent mark, 2,
        // set before the upload.
        assertEquals(1, realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", record).findFirst().getStatus().intValue());
        assertEquals(2, realm.where(StudentRealm.class).equalTo("time_table_id", (long) record).findFirst().getStatus().intValue());
    }

    @Test
    public void emptyLectureShowsEmptyView() throws Exception {
        importWeek();
        // Record 99 has no students stored against it; open moves its start to a minute ago before
        // launching.
        LecturesRealm empty = new LecturesRealm();
        empty.setTime_table_id_record_id(99);
        empty.setStart_time(0);
        empty.setStatus(0);
        realm.executeTransaction(r -> r.copyToRealm(empty));
        StudentAttendanceActivity act = open(realm.where(LecturesRealm.class).equalTo("time_table_id_record_id", 99).findFirst());
        assertEquals("No students found.\n", rowTexts(act.findViewById(R.id.studentDetailRecycler)));

        // A lecture that is not stored cannot be saved: the wait ends with a message and the
        // summary offers its button again.
        StudentAttendanceActivity missing = launch(StudentAttendanceActivity.class, new Intent()
                .putExtra("timeTableId", 12345).putExtra("current_stamp", "0"));
        // Record 12345 is not stored, yet submit still taps the summary's button; the latest
        // dialog afterwards is closed and a failure toast shows.
        submit(missing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Attendance upload failed.", ShadowToast.getTextOfLatestToast());
        // The second-latest shown dialog is the summary itself.
        Dialog summary = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Upload", ((TextView) summary.findViewById(R.id.btnUpload)).getText().toString());
    }

    @Test
    public void failedUploadsKeepLecturePending() throws Exception {
        importWeek();
        LecturesRealm l = lecture("CS501", DayOfWeek.TUESDAY);
        StudentAttendanceActivity act = open(l);
        // From here on every request to the server fails.
        server.stop();
        int toasts = ShadowToast.shownToastCount();
        // The online submit ends in a toast; the screen stays open and the lecture stays pending
        // at 2.
        submit(act);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertFalse(act.isFinishing());
        assertEquals(2, l.getStatus().intValue());

        // A type 1 job meets the same failure, posts the failure notice and leaves the lecture
        // pending.
        runJob(scheduleJob("1"));
        waitFor(() -> notices().contains("Attendance upload failed."));
        assertEquals(2, l.getStatus().intValue());

        // Service type 2 only tells, once, that the upload waits for a connection.
        runJob(scheduleJob("2"));
        // retainAll keeps only copies of the waiting text, so a second post would make the size 2.
        List<String> waiting = notices();
        waiting.retainAll(Collections.singleton("Attendance waits for a connection to upload."));
        assertEquals(1, waiting.size());
    }
}
