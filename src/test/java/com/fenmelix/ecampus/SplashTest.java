/*
 * Checks the two pagers shown after sign-in. On the staff pager, the first button fetches the
 * week's timetable, lectures and students into Realm, and the pager then moves to its second page.
 * Later buttons move it on, and the last one opens home as a new task. The student pager moves on
 * without storing anything. button looks for a page's fragment among the activity's fragments, so
 * only pages the pager has already created can be tapped. The last test shows that a refused token
 * or a missing network keeps both pagers on their first page.
 */
package com.fenmelix.ecampus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.SplashActivity;
import com.fenmelix.ecampus.activities.SplashStudentActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.fenmelix.ecampus.models.realm.TimeTablesRealm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.fragments.FirstSplashFragment;
import app.fragments.FourthSplashFragment;
import app.fragments.StudentContactsSplashFragment;
import app.fragments.StudentNewsSplashFragment;
import app.fragments.StudentTimetableSplashFragment;
import app.fragments.ThirdSplashFragment;
import io.realm.Realm;
import utils.AppUtils;
import utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff and the student splash pagers. */
public class SplashTest extends AppTest {

    /** The button of the pager's page that the given fragment class shows. */
    private static View button(AppCompatActivity splash, Class<? extends Fragment> page) {
        // Pages are told apart by fragment class, since every page's button has the same id
        // btnSplashFirst; the first matching fragment supplies it.
        for (Fragment f : splash.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.requireView().findViewById(R.id.btnSplashFirst);
        }
        // Reached when the pager has not created that page, so the test fails here rather than on
        // a null view.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static void assertOpensHomeAlone(AppCompatActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home must be started with exactly CLEAR_TASK and NEW_TASK, leaving no earlier screens in
        // the back stack; any extra flag fails the equality.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void staffSplashStoresTheWeekThenOpensHome() throws Exception {
        SessionManager.UserDetails user = signIn("asha.verma", "faculty123");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        button(splash, FirstSplashFragment.class).performClick();
        // The Realm reads below run only after the pager reaches page 1, so they rely on the data
        // being stored by then.
        waitFor(() -> splash.viewPager.getCurrentItem() == 1);

        Realm realm = Realm.getDefaultInstance();
        List<TimeTablesRealm> days = realm.where(TimeTablesRealm.class).findAll();
        // Seven day rows, the first at midnight on a Monday in Asia/Calcutta; lecture dates are in
        // seconds, hence the multiplication by 1000.
        assertEquals(7, days.size());
        Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        monday.setTimeInMillis(days.get(0).getLecture_date() * 1000);
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK));
        // Hour plus minute is 0 only when both are 0.
        assertEquals(0, monday.get(Calendar.HOUR_OF_DAY) + monday.get(Calendar.MINUTE));
        // Ids run 1 to 7 and each day starts exactly 86400 seconds after the one before, e.g. the
        // fourth row is first + 3 × 86400 = first + 259200.
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, days.get(i).getId());
            assertEquals(days.get(0).getLecture_date() + i * 86400L, days.get(i).getLecture_date());
            assertEquals(user.getId(), days.get(i).getUser_id());
            assertEquals(AppUtils.getCurrentWeek(), days.get(i).getCurrent_week());
        }
        // Her seven lectures, Monday to Saturday, each tied to its day's row; their students to
        // the lecture's server record id.
        List<LecturesRealm> lectures = realm.where(LecturesRealm.class).findAll();
        assertEquals(7, lectures.size());
        int students = 0;
        for (int i = 0; i < lectures.size(); i++) {
            LecturesRealm lecture = lectures.get(i);
            assertEquals(i + 1, lecture.getId());
            assertEquals(user.getId(), lecture.getUser_id());
            TimeTablesRealm day = realm.where(TimeTablesRealm.class).equalTo("id", lecture.getTime_table_id()).findFirst();
            assertNotNull(day);
            // A lecture's start lies strictly inside its day: after that day's midnight and under
            // 86400 seconds later.
            long offset = lecture.getStart_time() - day.getLecture_date();
            assertTrue(offset > 0 && offset < 86400);
            // Students are matched by the lecture's time_table_id_record_id, not by the local
            // time_table_id that links the lecture to its day row.
            long tied = realm.where(StudentRealm.class).equalTo("time_table_id", (long) lecture.getTime_table_id_record_id()).count();
            // ECE lectures have one student, all others three.
            assertEquals(lecture.getBranch_code().equals("ECE") ? 1 : 3, tied);
            students += tied;
        }
        List<StudentRealm> all = realm.where(StudentRealm.class).findAll();
        // The student rows add up to the per-lecture counts and are numbered from 1, so the last
        // id equals that total; the first row's student_id 3 is separate from its row id.
        assertEquals(students, all.size());
        assertEquals(students, all.get(students - 1).getId());
        assertEquals("Ravi", all.get(0).getFirstname());
        assertEquals(Integer.valueOf(3), all.get(0).getStudent_id());

        // The third and fourth pages only move on; the fourth one ends the pager.
        button(splash, ThirdSplashFragment.class).performClick();
        assertEquals(2, splash.viewPager.getCurrentItem());
        button(splash, FourthSplashFragment.class).performClick();
        assertOpensHomeAlone(splash);
    }

    @Test
    public void studentSplashMovesOnThenOpensHome() throws Exception {
        signIn("ravi.kumar", "student123");
        SplashStudentActivity splash = launch(SplashStudentActivity.class, new Intent());
        button(splash, StudentTimetableSplashFragment.class).performClick();
        assertEquals(1, splash.viewPager.getCurrentItem());
        // Moving on in the student pager stores no timetable rows.
        assertEquals(0, Realm.getDefaultInstance().where(TimeTablesRealm.class).count());
        button(splash, StudentContactsSplashFragment.class).performClick();
        assertEquals(2, splash.viewPager.getCurrentItem());
        button(splash, StudentNewsSplashFragment.class).performClick();
        assertOpensHomeAlone(splash);
    }

    @Test
    public void firstPagesStayWhenOfflineOrWhenTheFetchFails() throws Exception {
        SessionManager.UserDetails user = signIn("asha.verma", "faculty123");
        Context app = RuntimeEnvironment.getApplication();
        // A refused token: the server answers 401 and the staff page asks to fetch again.
        ECampusAppController.getUserSession().saveUserDetails(new SessionManager.UserDetails("expired", user.getType(),
                user.getId(), user.getStatus(), user.getImage(), user.getName(), user.getAccountType(), user.getUserName()));
        SplashActivity staff = launch(SplashActivity.class, new Intent());
        button(staff, FirstSplashFragment.class).performClick();
        // The fetch reply arrives asynchronously, so this polls until a toast appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.fetch_again), ShadowToast.getTextOfLatestToast());
        assertEquals(0, staff.viewPager.getCurrentItem());
        assertFalse(staff.isFinishing());

        // With no active network the test reads the toast without waiting, so the offline message
        // comes before any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so that the earlier fetch_again toast cannot satisfy the next assertion.
        ShadowToast.reset();
        button(staff, FirstSplashFragment.class).performClick();
        assertEquals(app.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, staff.viewPager.getCurrentItem());

        // The student pager sees the same missing network and also stays on page 0.
        SplashStudentActivity student = launch(SplashStudentActivity.class, new Intent());
        ShadowToast.reset();
        button(student, StudentTimetableSplashFragment.class).performClick();
        assertEquals(app.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, student.viewPager.getCurrentItem());
    }
}
