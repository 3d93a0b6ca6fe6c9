/*
 * Base for the app's tests. Before each test it starts a local ApiStandIn server, or uses the
 * running one that -Dstandin names, and points the ecampus.server property at it; after the test
 * it stops the server. Subclasses drive screens through Robolectric and use the helpers here to
 * wait on the main looper, count requests still unanswered, sign in directly over HTTP, and
 * capture what a screen shows as a PNG and as text.
 */
package com.fenmelix.ecampus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fenmelix.ecampus.customs.ECampusAppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import api.ApiStandIn;
import utils.SessionManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh API stand-in on 127.0.0.1 for each test (or the running one that
 * -Dstandin=URL names), the server address setting pointed at it, and helpers to wait for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiStandIn server;

    @Before
    public void startServer() throws IOException {
        // When -Dstandin is set, no server is started, so server stays null and stopServer has
        // nothing to stop.
        String external = System.getProperty("standin");
        if (external != null) {
            System.setProperty("ecampus.server", external);
        } else {
            server = ApiStandIn.start(0);
            System.setProperty("ecampus.server", "http://127.0.0.1:" + server.port() + "/api-ecampus/");
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it), or fails. */
    protected static void waitFor(BooleanSupplier condition) {
        // Waits 15 seconds at most; each round idles the main looper and then sleeps 20 ms so that
        // background threads can post their replies.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs any work posted by the callback that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** From now on counts the app's requests sent whose replies have not been delivered yet. */
    protected static AtomicInteger unanswered() {
        AtomicInteger count = new AtomicInteger();
        // Only events after this call are counted, so call it before triggering the requests; a
        // request queued earlier that finishes later pushes the count below zero.
        ECampusAppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) count.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) count.decrementAndGet();
        });
        return count;
    }

    /** Signs in on the stand-in and saves the session as LoginActivity does. */
    protected SessionManager.UserDetails signIn(String username, String password) throws Exception {
        // The base URL must end with "/", as the local one does, because "api/login" is appended
        // directly to it.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecampus.server") + "api/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // The JSON body is built by hand, with the username and password inserted as they are.
            out.write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Gson parses the reply into UserLogin, and its fields are copied into the same session
        // store the app reads through getUserSession().
        com.fenmelix.ecampus.models.UserLogin u = new com.google.gson.Gson().fromJson(body, com.fenmelix.ecampus.models.UserLogin.class);
        SessionManager.UserDetails user = new SessionManager.UserDetails(u.getAuthToken(), u.getType(), u.getId(),
                u.getStatus(), u.getImage(), u.getName(), u.getAccountType(), u.getUsername());
        ECampusAppController.getUserSession().saveUserDetails(user);
        return user;
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity that the given one started last (its Intent's component). */
    protected static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives null when nothing was started or when the Intent names no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** Texts of the visible TextViews under a view. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so every line of the result has text; views are visited
        // depth-first, each parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Leaves a PNG of the activity's window and the texts it shows in target/. */
    protected static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects zero sizes, which a window that was never laid out has, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".txt"))) {
            // The text file sits next to the PNG in UTF-8, with one line per visible text.
            out.write(texts(root).getBytes(StandardCharsets.UTF_8));
        }
    }
}
