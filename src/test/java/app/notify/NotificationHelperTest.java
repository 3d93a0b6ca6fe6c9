/*
 * Robolectric tests for NotificationHelper that read back what it posts through the shadow of the
 * system NotificationManager. The first test checks the stack of screens a tap starts, the
 * channel, its importance and the texts of a posted notification, and that cancelAll removes
 * everything. The second checks that reusing an id replaces the earlier notification and that a
 * false show flag posts nothing.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.fenmelix.ecampus.activities.HomeActivity;
import com.fenmelix.ecampus.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The helper posts on the "All" channel, stacks the screens a tap opens, and clears. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The helper and the assertions use the same application context, so this shadow sees every
     * notification the helper posts.
     */
    private final ShadowNotificationManager manager = shadowOf(system);

    @Test
    public void notifiesOnAllChannelAndCancelsAll() {
        NotificationHelper helper = new NotificationHelper(context);
        // The classes are stacked in argument order: LoginActivity at the bottom and HomeActivity
        // on top, the screen the tap shows.
        PendingIntent tap = helper.pendingIntent(LoginActivity.class, HomeActivity.class);
        Intent[] stack = shadowOf(tap).getSavedIntents();
        assertEquals(2, stack.length);
        assertEquals(LoginActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), stack[1].getComponent().getClassName());

        // The arguments are the message, the tap intent, the show flag, two further texts and the
        // id; 7 is the id the notification is read back under.
        helper.notifyWithId("Attendance uploaded", tap, true, "3 lectures", "sub", 7);
        Notification posted = manager.getNotification(7);
        assertEquals("All", posted.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel("All").getImportance());
        // The title is the fixed "CAMPUS", not the message; the message goes into the expanded big
        // text.
        assertEquals("CAMPUS", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
        assertEquals("Attendance uploaded", posted.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString());
        assertEquals("3 lectures", posted.extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT).toString());
        assertEquals(tap, posted.contentIntent);

        // notifyNow takes no id, and the count of 2 shows it did not reuse id 7.
        helper.notifyNow("New notice", tap, true, null, null);
        assertEquals(2, manager.size());
        helper.cancelAll();
        assertEquals(0, manager.size());
    }

    @Test
    public void sameIdReplacesAndHiddenPostsNothing() {
        NotificationHelper helper = new NotificationHelper(context);
        PendingIntent tap = helper.pendingIntent(HomeActivity.class);
        helper.notifyWithId("first", tap, true, null, null, 3);
        helper.notifyWithId("second", tap, true, null, null, 3);
        helper.notifyNow("hidden", tap, false, null, null);
        helper.notifyWithId("hidden", tap, false, null, null, 4);
        // Only id 3 remains: the second post replaced the first, and both hidden calls posted
        // nothing.
        assertEquals(1, manager.size());
        // The message is also the notification's main text, so the replacement's text is the one
        // read back.
        assertEquals("second", manager.getNotification(3).extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
    }
}
