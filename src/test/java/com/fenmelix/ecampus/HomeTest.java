package com.fenmelix.ecampus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenmelix.ecampus.activities.AttachmentActivity;
import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.LoginActivity;
import com.fenmelix.ecampus.activities.SingleMessageViewActivity;
import com.fenmelix.ecampus.activities.SingleNewsFeedActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.NewsFeeds;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.fenmelix.ecampus.models.realm.TimeTablesRealm;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.fragments.HomeFragment;
import io.realm.Realm;
import io.realm.RealmObject;
import utils.DateUtils;
import utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home with its tabs, drawer, links and checks, and the dashboard page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest extends AppTest {

    private static View tab(HomeActivity home, int position) {
        // Takes the bar's child at that position; the pager page it opens can differ, since a
        // student's tab 3 opens page 4.
        return ((ViewGroup) home.findViewById(R.id.bottom_bar)).getChildAt(position);
    }

    private static int page(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.no_scroller_view)).getCurrentItem();
    }

    private static RecyclerView drawer(HomeActivity home) {
        // The drawer's list is laid out in a 560 by 1000 pixel box so its rows exist as children
        // before they are read; its parent holds the user header.
        RecyclerView rv = home.findViewById(R.id.recyclerDrawer);
        rv.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 560, 1000);
        return rv;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(HomeActivity home, int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    private static long count(Class<? extends RealmObject> cls) {
        // Each call takes the default Realm instance and counts every stored object of the class.
        return Realm.getDefaultInstance().where(cls).count();
    }

    @Test
    public void staffHomeTabsDrawerRefreshAndLogout() throws Exception {
        signIn("asha.verma", "faculty123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // A staff member starts on pager page 3.
        assertEquals(3, page(home));
        // No week stored yet: Home fetches it.
        waitFor(() -> count(LecturesRealm.class) == 7);
        assertEquals(7, count(TimeTablesRealm.class));

        tab(home, 1).performClick();
        assertEquals(1, page(home));
        tab(home, 2).performClick();
        assertEquals(2, page(home));
        tab(home, 3).performClick();
        assertEquals(3, page(home));
        // Page 3's tab gives the bar its colorPrimaryDark background.
        assertEquals(home.getColor(R.color.colorPrimaryDark), ((ColorDrawable) home.findViewById(R.id.bottom_bar).getBackground()).getColor());

        RecyclerView rows = drawer(home);
        assertEquals("Asha Verma", text((View) rows.getParent(), R.id.userName));
        assertEquals("faculty", text((View) rows.getParent(), R.id.userType));
        // Staff see two drawer rows: refresh first and logout second.
        assertEquals(2, rows.getChildCount());
        assertEquals(home.getString(R.string.refresh), text(rows.getChildAt(0), R.id.drawer_row_title));

        // Refresh replaces the stored week.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(LecturesRealm.class).findAll().deleteAllFromRealm());
        rows.getChildAt(0).performClick();
        waitFor(() -> count(LecturesRealm.class) == 7);
        assertEquals(7, count(TimeTablesRealm.class));

        // Her pending lecture is uploaded from the next Home's dialog; another user's stays pending.
        Realm realm = Realm.getDefaultInstance();
        // The first lecture is made pending with all its students present, and a pending lecture
        // of user 2 is added; after the dialog's positive button only the first turns 1.
        LecturesRealm mine = realm.where(LecturesRealm.class).findFirst();
        LecturesRealm other = new LecturesRealm();
        other.setUser_id(2);
        other.setStatus(2);
        realm.executeTransaction(r -> {
            mine.setStatus(2);
            for (StudentRealm s : r.where(StudentRealm.class).equalTo("time_table_id", (long) mine.getTime_table_id_record_id()).findAll()) s.setStatus(1);
            r.copyToRealm(other);
        });
        launch(HomeActivity.class, new Intent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.getStatus() == 1);
        assertEquals(2, realm.where(LecturesRealm.class).equalTo("user_id", 2).findFirst().getStatus().intValue());

        // The copyright's link is its last words.
        Spanned copy = (Spanned) ((TextView) home.findViewById(R.id.textCopyRight)).getText();
        // The first clickable span covers the text's last words and opens the link resource
        // through an ACTION_VIEW intent.
        ClickableSpan[] links = copy.getSpans(0, copy.length(), ClickableSpan.class);
        assertEquals("home page", copy.subSequence(copy.getSpanStart(links[0]), copy.getSpanEnd(links[0])).toString());
        links[0].onClick(home.findViewById(R.id.textCopyRight));
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(home.getString(R.string.qualwebs_link), browse.getDataString());

        assertEquals(home.getString(R.string.logout), text(rows.getChildAt(1), R.id.drawer_row_title));
        // Logout starts the login screen, finishes Home and leaves a session with an empty token
        // and id 0.
        rows.getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home));
        assertTrue(home.isFinishing());
        assertEquals("", ECampusAppController.getUserSession().getUser().getToken());
        assertEquals(0, ECampusAppController.getUserSession().getUser().getId());
    }

    @Test
    public void studentHomeMapsTheTimeTableTabAndExitsOnSecondBack() throws Exception {
        signIn("ravi.kumar", "student123");
        HomeActivity home = launch(HomeActivity.class, new Intent());
        // A student starts on page 4; tab 0 opens page 0 and tab 3 opens page 4, no time tables
        // are stored, the drawer holds only logout and the step summary stays gone.
        assertEquals(4, page(home));
        tab(home, 0).performClick();
        assertEquals(0, page(home));
        tab(home, 3).performClick();
        assertEquals(4, page(home));
        assertEquals(0, count(TimeTablesRealm.class));
        RecyclerView rows = drawer(home);
        assertEquals(1, rows.getChildCount());
        assertEquals(home.getString(R.string.logout), text(rows.getChildAt(0), R.id.drawer_row_title));
        assertEquals(View.GONE, home.findViewById(R.id.unit).getVisibility());

        // The first back press only shows the press-again toast; the second finishes Home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void stepCounterReportsShowTodaysSteps() throws Exception {
        signIn("ravi.kumar", "student123");
        // The counter sensor is added after create but before resume, so it exists by the time
        // Home registers its listener.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        HomeActivity home = controller.start().postCreate(null).resume().visible().get();
        // Readings of 5000, 5030 and 5050 show 51 steps, one more than the 50 between the first
        // and the last reading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{5000}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{5030}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{5050}).build());
        String summary = text(home, R.id.unit);
        assertTrue(summary, summary.startsWith("Walked today: 51 steps, "));
        assertEquals(View.VISIBLE, home.findViewById(R.id.unit).getVisibility());
        // Paused, Home stops listening; resumed, it listens again.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(home));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(home));
    }

    @Test
    public void updateDialogOnlyWhenRequiredForAnotherVersion() throws Exception {
        signIn("ravi.kumar", "student123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Advancing the main looper six seconds runs delayed work due in that span before the
        // dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Remote Config defaults supply the values Home reads; each pause and resume makes Home
        // check them again.
        Map<String, Object> config = new HashMap<>();
        config.put("force_update_required", true);
        config.put("force_update_current_version", "1.6.8");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // With update required and version 1.6.8 no dialog appears, while 1.7.0 below brings it
        // up.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        config.put("force_update_current_version", "1.7.0");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.new_version_available), shadowOf(dialog).getTitle().toString());
        // The positive button opens the store URL read from the same configuration.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FirebaseRemoteConfig.getInstance().getString("force_update_store_url"), store.getDataString());
    }

    @Test
    public void dashboardShowsTheLatestFeedMessageAndLecture() throws Exception {
        SessionManager.UserDetails user = signIn("asha.verma", "faculty123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = controller.get();
        // Tab 0 shows the dashboard; the loop keeps the HomeFragment and its view for later steps.
        tab(home, 0).performClick();
        View dashboard = null;
        HomeFragment fragment = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) dashboard = (fragment = (HomeFragment) f).requireView();
        }
        TextView lecture = dashboard.findViewById(R.id.textLectureDetails);
        // Waits until the lecture text is shown and the staff week of seven lectures is stored.
        waitFor(() -> lecture.isShown() && count(LecturesRealm.class) == 7);

        // Requests the same content the dashboard loads, with the user's bearer token, and
        // rebuilds the expected lecture line from its first lecture entry with 12-hour times;
        // reply is reused at the end.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecampus.server") + "api/get-latest-content").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + user.getToken());
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject next = reply.getJSONArray("lecture").getJSONObject(0);
        assertEquals(home.getString(R.string.next_lecture_text, next.getString("subjectName"),
                DateUtils.format(next.getLong("startTime"), DateUtils.DateFormat.HH_12),
                DateUtils.format(next.getLong("endTime"), DateUtils.DateFormat.HH_12), next.getString("room")), lecture.getText().toString());
        assertEquals(View.GONE, dashboard.findViewById(R.id.messageText).getVisibility());

        View message = ((ViewGroup) dashboard.findViewById(R.id.llMessage)).getChildAt(0);
        assertEquals("Ravi Kumar", text(message, R.id.userName));
        assertEquals("Assignment 3 deadline", text(message, R.id.textSubject));
        View feed = ((ViewGroup) dashboard.findViewById(R.id.llNews)).getChildAt(0);
        assertEquals("Asha Verma", text(feed, R.id.userName));
        assertTrue(text(feed, R.id.bodyTextView).startsWith("Campus placement drive"));
        // Both counts come through string resources, here 2 attachments and 2 comments.
        assertEquals(home.getString(R.string.attachments_count, "2"), text(feed, R.id.textAttachCount));
        assertEquals(home.getString(R.string.comment_count, "2"), text(feed, R.id.textCommentCount));
        screenshot(home, "home");

        // Taps open the single feed with id 1, the attachment screen with file and image extras,
        // and message thread 101.
        feed.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleNewsFeedActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, ((NewsFeeds.Datum) open.getSerializableExtra("news_feed")).getId());
        feed.findViewById(R.id.textAttachCount).performClick();
        open = shadowOf(home).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("file") && open.hasExtra("image"));
        message.performClick();
        open = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleMessageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("thread_id", 0));

        // Her inbox's conversations deleted, a reload hides the message section.
        for (int id : new int[]{1002, 1004, 1005}) {
            // Deletes conversations 1002, 1004 and 1005 directly on the server with type 1, each
            // answering 200.
            c = (HttpURLConnection) new URL(System.getProperty("ecampus.server") + "api/delete-message").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + user.getToken());
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"msg_id\":" + id + ",\"type\":1}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        }
        View progress = dashboard.findViewById(R.id.progressView);
        // Leaving tab 0 and returning reloads the dashboard; the wait ends once the progress view
        // is gone.
        tab(home, 1).performClick();
        tab(home, 0).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.rvMessage).getVisibility());
        assertTrue(lecture.isShown());

        // A refused reload (an expired session) gives the content back.
        ECampusAppController.getUserSession().saveUserDetails(new SessionManager.UserDetails("expired", user.getType(),
                user.getId(), user.getStatus(), user.getImage(), user.getName(), user.getAccountType(), user.getUserName()));
        tab(home, 1).performClick();
        tab(home, 0).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(dashboard.findViewById(R.id.rvLayout).isShown());

        // A reply that arrives after Home has closed is dropped.
        controller.pause().stop().destroy();
        // The stored reply is handed straight to the destroyed fragment; no assertion follows, so
        // the test passes only if this call does not throw.
        fragment.onResponseReceived(reply, "get-latest-content", null);
    }
}
