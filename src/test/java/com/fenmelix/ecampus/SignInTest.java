/*
 * Drives the login screen through its fields and buttons and checks where each sign-in leads.
 * Staff accounts go to the staff splash and students to the student splash. Refusals stay on the
 * login screen, and a saved session skips straight to home. Every helper acts on the login field,
 * so each test must launch the activity into it first. submit waits for the progress dialog to
 * close, and stored reads the preferences file the session details are written to.
 */
package com.fenmelix.ecampus;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.LoginActivity;
import com.fenmelix.ecampus.activities.SplashActivity;
import com.fenmelix.ecampus.activities.SplashStudentActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import utils.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in on the login screen against the stand-in. */
public class SignInTest extends AppTest {

    /**
     * Set by each test before any helper runs; signInWith, submit and the checks all act on it.
     */
    private LoginActivity login;

    /** Types the credentials and taps the sign-in button. */
    private void signInWith(String username, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Taps sign-in with credentials the app sends, and waits for the reply (the spinner closes). */
    private void submit(String username, String password) {
        signInWith(username, password);
        // Read right after the tap, when the latest dialog is the spinner the request showed.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** A finger tap at the middle of the view, sent through the window as a touch. */
    private static void tap(LoginActivity activity, View view) {
        // Window coordinates of the view's centre, e.g. a 200-pixel-wide view at x 100 gives x
        // 200.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching through the decor view, not calling performClick on the word, lets the
        // window's own hit testing choose which view receives the touch.
        View root = activity.getWindow().getDecorView();
        // DOWN then UP at one point, 50 ms apart, make a single tap; meta state 0 means no
        // modifier keys.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // View posts the click that follows ACTION_UP, so the main looper must run before the
        // caller checks the toast.
        ShadowLooper.idleMainLooper();
    }

    private static String stored(String key) {
        // Private preferences file ecampus_prefs; getString gives null for a key never written,
        // which the refusal test relies on.
        SharedPreferences prefs = ECampusAppController.getInstance().getSharedPreferences("ecampus_prefs", Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    @Test
    public void staffSignInSavesSessionAndOpensStaffSplash() {
        login = launch(LoginActivity.class, null);

        // A tap on the word "Sign in" reaches the button under it, once the button has slid in.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The word is the second child of the button's parent, and the text assertion guards that
        // layout order.
        TextView word = (TextView) ((ViewGroup) login.findViewById(R.id.btnLogin).getParent()).getChildAt(1);
        assertEquals("Sign in", word.getText().toString());
        ((EditText) login.findViewById(R.id.edit_username)).setText("  ");
        ((EditText) login.findViewById(R.id.edit_password)).setText("faculty123");
        // A username of only spaces counts as empty, so this fails with enter_username even though
        // a password is present.
        tap(login, word);
        assertEquals(login.getString(R.string.enter_username), ShadowToast.getTextOfLatestToast());
        // The fields are checked in order, so a username with an empty password now reaches the
        // password check.
        signInWith("asha.verma", "");
        assertEquals(login.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());

        // Valid staff credentials: the screen finishes and starts the staff splash.
        submit("asha.verma", "faculty123");
        assertTrue(login.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted(login));
        SessionManager.UserDetails user = ECampusAppController.getUserSession().getUser();
        // The session keeps the server's type, status 1, username and a non-empty token, and the
        // display name also goes to preferences.
        assertEquals("faculty", user.getType());
        assertEquals(1, user.getStatus());
        assertEquals("asha.verma", user.getUserName());
        assertFalse(user.getToken().isEmpty());
        assertEquals("Prof. Asha Verma", stored("user_name"));
    }

    @Test
    public void studentSignInOpensStudentSplash() {
        login = launch(LoginActivity.class, null);
        submit("ravi.kumar", "student123");
        // A student account leads to the student splash and also stores account_type.
        assertEquals(SplashStudentActivity.class.getName(), nextStarted(login));
        assertEquals("student", ECampusAppController.getUserSession().getUser().getType());
        assertEquals("Ravi Kumar", stored("user_name"));
        assertEquals("B.Tech CSE", stored("account_type"));
    }

    @Test
    public void refusedSignInsStayOnLoginAndSaveNothing() {
        login = launch(LoginActivity.class, null);

        // A wrong password gets the server's message as a toast.
        submit("asha.verma", "faculty124");
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());

        // The server accepts the password, but status 3 may not sign in.
        submit("old.account", "blocked123");
        // Status 3 is reported in an alert dialog rather than a toast.
        assertEquals(login.getString(R.string.not_authorised_for_sign_in),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Neither refusal finishes the screen or starts another, the session type stays empty and
        // no name is saved.
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));
        assertEquals("", ECampusAppController.getUserSession().getUser().getType());
        assertNull(stored("user_name"));
    }

    @Test
    public void savedSessionOpensHome() throws Exception {
        // signIn saves a session before launch, so the login screen hands off to home as soon as
        // it starts and finishes itself.
        signIn("ravi.kumar", "student123");
        login = launch(LoginActivity.class, null);
        assertTrue(login.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted(login));
    }
}
