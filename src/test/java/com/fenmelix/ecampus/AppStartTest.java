/*
 * Starts the application under Robolectric with native graphics on a fixed 360 by 640 dp screen.
 * It checks that Realm, an empty session and the job manager are ready, then opens the login
 * screen and saves a screenshot of it.
 */
package com.fenmelix.ecampus;

import android.widget.EditText;

import com.fenmelix.ecampus.activities.LoginActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The application sets up its parts and the launcher shows the login screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTest {

    @Test
    public void startShowsLogin() throws Exception {
        assertNotNull(Realm.getDefaultInstance());
        assertEquals("", ECampusAppController.getUserSession().getUser().getType());
        assertNotNull(com.evernote.android.job.JobManager.instance());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The condition is already true, so this only idles the main looper, running the work the
        // screen posted during setup.
        waitFor(() -> true);
        EditText username = login.findViewById(R.id.edit_username);
        assertTrue(username.isShown());
        screenshot(login, "login-screen");
    }
}
