/*
 * Mostly stateless helpers, except for the one progress dialog slot that showProgress and
 * hideProgress share. Status checks work on small int arrays that are handed out as copies. The
 * week helpers read the same fixed zone and English rules, so a week number and its year agree.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.fenmelix.ecampus.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens: messages, dialogs, resources, sign-in statuses and the
 * current week.
 */
public class AppUtils {

    /** Staff accounts: they take attendance and open the staff splash. */
    private static final int[] STAFF_STATUSES = {1};
    /** Every status that may sign in: the staff ones and 2, students. */
    private static final int[] ALLOWED_STATUSES = {1, 2};

    /**
     * This is the same zone name DateUtils uses, so week numbers here and week bounds there come
     * from one clock reading.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Calcutta");

    /**
     * Holds at most one dialog, and with it the Context given to showProgress, until hideProgress
     * runs.
     */
    private static ProgressDialog progressDialog;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlertDialog(Context context, int messageRes) {
        // Resolves the resource first and then reuses the String overload, so both overloads show
        // the same dialog.
        showAlertDialog(context, context.getString(messageRes));
    }

    /**
     * Shows a spinner that cannot be cancelled until hideProgress; only one is shown at a time.
     */
    public static void showProgress(Context context) {
        // Dismisses any dialog still showing, so a second call never leaves an earlier one on
        // screen with no reference to close it.
        hideProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.wait));
        // Back presses and outside taps cannot close it, so callers must reach hideProgress on
        // every path, success or failure.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgress() {
        // The isShowing check skips a dialog that is already closed; the field is reset either
        // way, so repeated calls do nothing more.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Tells the user that a permission was refused for good and offers the app's settings page.
     */
    public static void showSettingsDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Need Permissions")
                .setMessage("This app needs permission to use this feature. You can grant it in app settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The "package" scheme with this app's package name opens this app's own
                        // details page, where the refused permission can be granted.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public static String getString(Context context, int stringRes) {
        return context.getString(stringRes);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static boolean isValidEmail(String email) {
        // A null email gives false instead of reaching the matcher, and matches() requires the
        // whole string to fit the platform's email pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The reset token is the last path segment of the reset link.
     */
    public static String getTokenFromUrl(String url) {
        // For example, a link ending in "/reset/abc123" gives "abc123", and a URL with no path
        // gives null.
        return Uri.parse(url).getLastPathSegment();
    }

    public static int[] getAllowedStatuses() {
        // Returns a copy, so a caller that writes into the array cannot change the list every
        // other caller gets.
        return ALLOWED_STATUSES.clone();
    }

    public static int[] getStaffStatuses() {
        return STAFF_STATUSES.clone();
    }

    public static boolean containsStatus(int[] statuses, int status) {
        // This is a linear scan over a tiny list: an empty array gives false and a null array
        // throws.
        for (int item : statuses) {
            if (item == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the status is one of the given ones; with getStaffStatuses(), true for staff.
     */
    public static boolean isEnrolled(int[] statuses, int status) {
        // For example, isEnrolled(getStaffStatuses(), 2) is false, while
        // isEnrolled(getAllowedStatuses(), 2) is true.
        return containsStatus(statuses, status);
    }

    public static boolean isEqual(String first, String second) {
        // Equality that accepts null: two nulls are equal, but null and "" are not.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * No user is recorded as the last one, so every signed-in user differs from it.
     */
    public static String getLastUserName() {
        return "";
    }

    /**
     * Week of the year now, in the app's zone with English week rules (weeks start on Sunday), as
     * the screens' calendars count it.
     */
    public static int getCurrentWeek() {
        // A new Calendar is built on each call, so the value follows the clock.
        return Calendar.getInstance(ZONE, Locale.ENGLISH).get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * The year that the current week belongs to (the callers pair it with the week of the year), so
     * the last days of December that fall in week 1 give the next year.
     */
    public static int currentYear() {
        return Calendar.getInstance(ZONE, Locale.ENGLISH).getWeekYear();
    }

    /**
     * Short English name of the day after Calendar day {@code day}: 1 gives "Mon", 6 "Sat".
     */
    public static String getDayName(int day) {
        // getShortWeekdays is indexed by the Calendar constants, 1 for Sunday through 7 for
        // Saturday. Adding 1 after % 7 moves one day on and wraps, so 7 gives index 1, "Sun".
        return new DateFormatSymbols(Locale.ENGLISH).getShortWeekdays()[day % 7 + 1];
    }
}
