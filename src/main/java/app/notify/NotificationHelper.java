/*
 * Posts app notifications on one high-importance channel, with the app name as the title, the
 * default notification sound and a tap action, and builds the back-stack pending intents those
 * taps launch. notify does the building and posting. notifyNow and notifyWithId both wrap the
 * message in a big-text style and differ only in how the notification id is chosen. cancelAll
 * removes every notification this app is showing.
 */
package app.notify;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.fenmelix.ecampus.R;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private final String tag = NotificationHelper.class.getSimpleName();
    private Context context;
    /**
     * This is the user-visible channel name. The channel id is the separate literal "All" that
     * notify passes to both the builder and the channel, and those two must match.
     */
    String channelName = "All";

    public NotificationHelper(Context context) {
        this.context = context;
    }

    private Uri defaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Each class becomes one explicit intent, added in order, so the last class is the screen
     * opened on tap and the earlier ones form its back stack. TaskStackBuilder needs at least one
     * intent to build a pending intent. Request code 0 with FLAG_UPDATE_CURRENT makes repeated
     * calls reuse a matching pending intent.
     */
    public PendingIntent pendingIntent(Class... klasses) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        for (Class klass : klasses) {
            Intent intent = new Intent(context, klass);
            stackBuilder.addNextIntent(intent);
        }

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelAll() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private final String groupKey = "<1>";
    private final int appIcon = R.mipmap.app_icon;
    private final int statusIcon = R.mipmap.ic_status_icon;

    @TargetApi(24)
    public void notify(String message, PendingIntent pendingIntent, String richDetail, NotificationCompat.Style style, String subTitle, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "All");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0, and below that the builder's channel id is
        // ignored. Creating a channel whose id already exists does not reset its sound or
        // vibration settings, so later edits here won't reach devices that already have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("All", channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Channel description");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // The pattern alternates off and on durations in milliseconds: wait 0, vibrate 1000,
            // pause 500, vibrate 1000.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Posting with an id that is already showing replaces that notification instead of adding
        // a new one.
        notificationManager.notify(id /* ID of notification */, builder

                // Status Icon
                .setSmallIcon(statusIcon)

                // Title
                .setContentTitle(context.getResources().getString(R.string.app_name).toUpperCase())

                // Timestamp
                .setWhen(System.currentTimeMillis())

                // Clear the notification once opened
                .setAutoCancel(true)

                // Message
                .setContentText(message)

                // Sound
                .setSound(defaultSoundUri())

                // Rich / long text
                .setStyle(style)

                // Action on tap
                .setContentIntent(pendingIntent)

                .setSubText(richDetail)
                .build());
    }


    public void notifyNow(String message, PendingIntent pendingIntent, boolean showNotif, String richDetail, String subTitle) {
        if (showNotif) {
            // Get large text
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            // The id is the current time in whole seconds cast to int. For example, 5,432,100 ms
            // becomes 5,432, so two calls in the same second share an id and the second replaces
            // the first.
            this.notify(message, pendingIntent, richDetail, style, subTitle, (int) (System.currentTimeMillis() / 1000));
        }
    }

    public void notifyWithId(String message, PendingIntent pendingIntent, boolean showNotif, String richDetail, String subTitle, int notificationId) {
        if (showNotif) {
            // Get large text
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            // The caller chooses the id, so reusing one updates that notification in place.
            this.notify(message, pendingIntent, richDetail, style, subTitle, notificationId);
        }
    }
}
