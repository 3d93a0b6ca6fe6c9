/*
 * Runs the main screen after login: a pager of pages driven by bottom tabs, a side drawer, and a
 * daily step count fed by the device step sensor. For enrolled users it keeps lecture attendance
 * in the local Realm store in step with the server. Lectures at status 2 are posted as one batch,
 * and the update_status of the UpdatedAnything records (1 or 2) decides which prompt appears at
 * launch. The dialog, realm and uploadPending fields are shared by the dialogs, the network
 * callback and the DataInsertingAsync completion callback, so a time table fetch can follow a
 * finished upload. The Realm instance is opened in onCreate and closed in onDestroy.
 */
package com.fenmelix.ecampus.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.DrawerAdapter;
import adapters.HomePagerAdapter;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.DrawerModel;
import com.fenmelix.ecampus.models.SetAttendance;
import com.fenmelix.ecampus.models.UpdatedAnything;
import com.fenmelix.ecampus.models.realm.DataInsertingAsync;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.StudentRealm;
import com.fenmelix.ecampus.models.realm.TimeTablesRealm;
import com.evernote.android.job.JobManager;
import com.google.gson.Gson;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.bumptech.glide.Glide;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import app.network.ApiClient;

import app.notify.NotificationHelper;

import org.json.JSONObject;

import com.bumptech.glide.request.RequestOptions;

import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;
import utils.UpdateChecker;

public class HomeActivity extends AppCompatActivity implements ApiClient.ResponseListener, SensorEventListener, DataInsertingAsync.RealmAsyncCompletedListener, UpdateChecker.UpdateListener {

    /**
     * Formats the walked distance in the device's default locale, so the decimal separator follows
     * the user's settings.
     */
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.getDefault());
    /**
     * The value is 76.2 (2.5 feet) when the default locale is the same object as Locale.US,
     * otherwise 75. It feeds the distance in updateStepCount.
     */
    static final float STRIDE_LENGTH_CM = (Locale.getDefault() == Locale.US) ? 76.2f : 75f;

    private TextView unitText, infoText, copyRightText;
    private Context context;
    private Realm realm;
    private AHBottomNavigation bottomNavigation;
    private AHBottomNavigationViewPager contentPager;
    public ApiClient apiManager = new ApiClient();
    /**
     * backPressedOnce holds the double-press exit window open. uploadPending makes a successful
     * upload go on to a time table fetch. isEnrolled is set in onCreate before any setup method
     * reads it.
     */
    private boolean backPressedOnce = false, uploadPending = false, isEnrolled = false;
    private int currentWeek, userId, userStatus;
    private HomePagerAdapter pagerAdapter;
    /**
     * Created with the field so onCreate can attach the listener at once. fetchWeekTimeTable
     * replaces it with a fresh task on each fetch.
     */
    private DataInsertingAsync insertTask = new DataInsertingAsync();
    /**
     * Holds the dialog currently built by this activity. Code elsewhere treats a non-null value as
     * "a prompt already exists" so that a second upload prompt is not stacked on top.
     */
    private AlertDialog dialog;
    public DrawerLayout drawerLayout;

    /**
     * Binds the toolbar to the drawer toggle and fills the header from the logged-in user. The
     * drawer list gets a refresh entry (id "1") only for enrolled users, and always gets logout
     * (id "2"). The status value is written into a view that is hidden right away.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawerLayout);
        ImageView userImage = findViewById(R.id.imageProfileImage);
        Toolbar toolbar = findViewById(R.id.mainToolBar);
        TextView name = findViewById(R.id.userName);
        TextView unique = findViewById(R.id.user_unique);
        TextView type = findViewById(R.id.userType);
        RecyclerView drawerRecycler = findViewById(R.id.recyclerDrawer);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The campus logo serves both as the placeholder while loading and as the fallback when
        // the image fails to load.
        Glide.with(context).load(ECampusAppController.getUserSession().getUser().getImage()).apply(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).into(userImage);
        name.setText(ECampusAppController.getUserSession().getUser().getName());
        unique.setVisibility(View.GONE);
        unique.setText(String.valueOf(ECampusAppController.getUserSession().getUser().getStatus()));
        type.setText(String.valueOf(ECampusAppController.getUserSession().getUser().getType()));
        ArrayList<DrawerModel> list = new ArrayList<>();
        if (isEnrolled) list.add(new DrawerModel("1", R.drawable.ic_update_arrows, AppUtils.getString(context, R.string.refresh)));
        list.add(new DrawerModel("2", R.drawable.ic_logout, AppUtils.getString(context, R.string.logout)));
        DrawerAdapter drawerAdapter = new DrawerAdapter(context, list);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        drawerRecycler.setAdapter(drawerAdapter);
    }

    /**
     * Builds the attendance upload prompt. When uploadOnly is set there is only the OK button. The
     * dialog is not cancelable, so it can only close through its buttons or through code that
     * calls dismiss.
     */
    private void showUploadDialog(boolean uploadOnly) {
        // Without uploadOnly the user may postpone the upload with "LATER"
        dialog = ((!uploadOnly)
                ?   new AlertDialog.Builder(context)
                    .setPositiveButton("OK", null)
                    .setNegativeButton("LATER", null)
                : new AlertDialog.Builder(context)
                    .setPositiveButton("OK", null))
                        .setTitle("Upload Attendance")
                        .setMessage(AppUtils.getString(context, R.string.upload_message))
                        .setCancelable(false)
                        .create();
        // Click handlers are attached after the dialog is shown, through getButton. This replaces
        // the builder's null listeners, so pressing OK does not close the dialog on its own; it
        // stays open until the upload code dismisses it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final View button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once OK is pressed the label changes to the wait text, so further taps
                        // fail this check and do not send the upload again.
                        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("OK"))
                        {
                            if (apiManager.isOnline()) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(AppUtils.getString(context, R.string.wait));
                                uploadAttendance();
                            } else {
                                AppUtils.showToast(context, R.string.check_internet_connection);
                            }
                        }
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // LATER only records something when this user still has lectures at status
                        // 2. It sets update_status to 1 on every existing flag record, or creates
                        // record id 1 with status 1. On the next launch, checkPendingUploads reads
                        // that 1 and shows the upload prompt again.
                        if (realm.where(LecturesRealm.class).equalTo("status", 2).and().equalTo("user_id", userId).findAll().size() != 0) {
                            if (realm.where(UpdatedAnything.class).count() != 0) {
                                final RealmResults<UpdatedAnything> updatedAnything = realm.where(UpdatedAnything.class).findAll();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        for (UpdatedAnything updated : updatedAnything) {
                                            updated.setUpdate_status(1);
                                            realm.copyToRealmOrUpdate(updated);
                                        }
                                    }
                                });
                            } else {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        UpdatedAnything updatedAnything = new UpdatedAnything();
                                        updatedAnything.setId(1L);
                                        updatedAnything.setUpdate_status(1);
                                        realm.copyToRealm(updatedAnything);
                                    }
                                });
                            }
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Prompt shown when the flag record's update_status is 2. It uses the same show-time handler
     * technique as showUploadDialog, so the dialog stays open while work runs.
     */
    private void showLectureUpdateDialog() {
        dialog = new AlertDialog.Builder(context)
                .setPositiveButton("Update", null)
                .setTitle("Lecture Update")
                .setMessage(AppUtils.getString(context, R.string.lecture_update_message))
                .setCancelable(false)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final View button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Update"))
                        {
                            if (apiManager.isOnline()) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(AppUtils.getString(context, R.string.wait));
                                // Pending attendance is uploaded first, the time table is fetched afterwards
                                if (realm.where(LecturesRealm.class).equalTo("status", 2).and().equalTo("user_id", userId).findAll().size() == 0) {
                                    fetchWeekTimeTable();
                                } else {
                                    // uploadPending makes onResponseReceived call
                                    // fetchWeekTimeTable after the upload succeeds. That is how
                                    // the upload and then the fetch happen in order.
                                    uploadPending = true;
                                    uploadAttendance();
                                }
                            } else {
                                AppUtils.showToast(context, R.string.check_internet_connection);
                            }
                        }
                    }
                });
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Clears all notifications first. An intent extra "upload" equal to "1" opens the upload-only
     * prompt. After that, for enrolled users, the first flag record decides the prompt: 2 shows
     * the lecture update dialog, 1 shows the postponable upload dialog, and 0 shows nothing.
     */
    private void checkPendingUploads() {
        new NotificationHelper(context).cancelAll();
        if (getIntent() != null) {
            if (getIntent().hasExtra("upload")) {
                if (getIntent().getStringExtra("upload").equals("1")) showUploadDialog(true);
            }
        }

        if (isEnrolled) {
            if (realm.where(UpdatedAnything.class).count() != 0) {
                if ((realm.where(UpdatedAnything.class).findFirst()).getUpdate_status() != 0) {
                    if ((realm.where(UpdatedAnything.class).findFirst()).getUpdate_status() == 2) {
                        showLectureUpdateDialog();
                    } else {
                        if ((realm.where(UpdatedAnything.class).findFirst()).getUpdate_status() == 1) {
                            // The null check keeps a second upload dialog from opening over the
                            // one the intent extra may have just opened.
                            if (dialog == null) showUploadDialog(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads from this activity's private preferences file. A missing key gives 0, which
     * updateStepCount treats as "no entry yet for today".
     */
    private int getPreferenceInt(String key) {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }

    /**
     * Adds four tabs, whose fourth entry depends on enrollment. Paging by swipe is turned off, so
     * only the tabs move the pager.
     */
    private void setupBottomNavigation() {
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(AppUtils.getString(context, R.string.home), R.drawable.ic_home);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(AppUtils.getString(context, R.string.news), R.drawable.ic_newspaper);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(AppUtils.getString(context, R.string.message), R.drawable.ic_mail);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(AppUtils.getString(context, R.string.time_table), R.drawable.ic_small_calendar);

        AHBottomNavigationItem item5 = new AHBottomNavigationItem(AppUtils.getString(context, R.string.time_table), R.drawable.ic_small_calendar);

        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);

        if (isEnrolled) {
            bottomNavigation.addItem(item4);
        } else {
            bottomNavigation.addItem(item5);
        }
        bottomNavigation.setDefaultBackgroundColor(AppUtils.getColor(context, R.color.colorPrimaryDark));
        bottomNavigation.setInactiveColor(AppUtils.getColor(context, android.R.color.white));
        bottomNavigation.setAccentColor(AppUtils.getColor(context, android.R.color.white));
        contentPager.setPagingEnabled(false);
        // Both cases select tab 3. Enrolled users see page 3, and others see page 4, the alternate
        // time table page.
        if (isEnrolled) {
            bottomNavigation.setCurrentItem(3);
            contentPager.setCurrentItem(3);
        } else {
            bottomNavigation.setCurrentItem(3);
            contentPager.setCurrentItem(4);
        }
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (isEnrolled) {
                    contentPager.setCurrentItem(position, false);
                } else {
                    // Without enrollment the fourth tab shows the fifth page
                    if (position == 3) {
                        contentPager.setCurrentItem(position+1, false);
                    } else {
                        contentPager.setCurrentItem(position, false);
                    }
                }
                return true;
            }
        });
    }

    /**
     * The large-text spans assume the layout of the you_walked string. The steps value starts at
     * character 14, and the distance ends four characters before the end of the text. For example,
     * with steps "1234" the first span covers characters 14 to 18.
     */
    private void showStepSummary(String steps, String distance) {
        String totalStepText = getString(R.string.you_walked, steps, distance);
        SpannableString spannableStr = new SpannableString(totalStepText);
        spannableStr.setSpan(new RelativeSizeSpan(2.5f), 14, 14 + steps.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStr.setSpan(new RelativeSizeSpan(2.5f), totalStepText.length()- (distance.length()+4), totalStepText.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitText.setText(spannableStr);
        unitText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * NEW_TASK lets the view intent open in a separate task, such as a browser or store app.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * apply writes in the background, but later getPreferenceInt calls on this object already see
     * the new value. updateStepCount relies on this when it reads its own writes.
     */
    private void savePreferenceInt(String key, int value) {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor preferences = sharedPreferences.edit();
        preferences.putInt(key, value);
        preferences.apply();
    }

    /**
     * The last nine characters of the copy_right string become a white, non-underlined link that
     * opens the qualwebs_link string resource in a browser.
     */
    private void setupCopyRight() {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((getString(R.string.qualwebs_link))));
                startActivity(browseIntent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        String copy = AppUtils.getString(context, R.string.copy_right);
        SpannableString spannableString = new SpannableString(copy);
        spannableString.setSpan(clickableSpan, copy.length()-9, copy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), copy.length()-9, copy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyRightText.setText(spannableString);
        copyRightText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * The step sensor gives a running total, so the day's count is built from differences. Each
     * date key holds the day's steps, and milestone_steps holds the sensor total last counted. On
     * the first event of a day, the day key is set to 1 and the milestone is set to the current
     * total. Later events add total minus milestone. For example, day value 1, milestone 4980 and
     * total 5000 give 21, and the milestone moves to 5000.
     */
    private void updateStepCount() {
        int previousTotal = getPreferenceInt(getTodayDate());
        if (previousTotal == 0) {
            savePreferenceInt(getTodayDate(), 1);
            savePreferenceInt("milestone_steps", getPreferenceInt("total_steps"));
        } else {
            if (getPreferenceInt("milestone_steps") != 0) {
                int diff = getPreferenceInt("total_steps") - getPreferenceInt("milestone_steps");
                savePreferenceInt(getTodayDate(), (previousTotal + diff));
                savePreferenceInt("milestone_steps", getPreferenceInt("total_steps"));
                Logger.debug("TAG", "Your today step now is "+String.valueOf(getPreferenceInt(getTodayDate())));
            }
        }
        int todayStep = getPreferenceInt(getTodayDate());
        // Centimetres become kilometres by dividing by 100000. For example, 1000 steps at 75 cm
        // give 75000 cm, or 0.75 km.
        float distanceKm = todayStep * STRIDE_LENGTH_CM / 100000;
        showStepSummary(String.valueOf(todayStep), NUMBER_FORMAT.format(distanceKm));
    }

    /**
     * Builds one entry per lecture of this user at status 2. Each entry holds that lecture's time
     * table id and the students stored under it, copied out of Realm so Gson can serialise them.
     * The entries are posted as {"data": [...]}, and the reply arrives in onResponseReceived under
     * the same tag. When nothing is pending, the flag records are deleted instead. Any exception
     * is only logged.
     */
    private void uploadAttendance() {
        try {
            final RealmResults<LecturesRealm> pendingLectures = realm.where(LecturesRealm.class).equalTo("status", 2).and().equalTo("user_id", userId).findAll();
            Map<String, Object> data = new HashMap<>();
            List<SetAttendance.AttendanceModel> attendancePayload = new ArrayList<>();
            for (LecturesRealm record : pendingLectures) {
                long timeTableId = record.getTime_table_id_record_id();
                RealmResults<StudentRealm> studentRealmList = realm.where(StudentRealm.class).equalTo("time_table_id", timeTableId).findAll();
                SetAttendance.AttendanceModel attendanceModel = new SetAttendance.AttendanceModel();
                attendanceModel.setTimeTableId(String.valueOf(timeTableId));
                attendanceModel.setAttendanceList(realm.copyFromRealm(studentRealmList));
                attendancePayload.add(attendanceModel);
            }
            if (attendancePayload.size() != 0) {
                AppUtils.showProgress(context);
                data.put("data", attendancePayload);
                apiManager.postObject(Request.Method.POST, new Gson().toJson(data), "set-student-attendance-multi", JSONObject.class);
            } else {
                if (realm.where(UpdatedAnything.class).count() != 0) {
                    final RealmResults<UpdatedAnything> updatedAnything = realm.where(UpdatedAnything.class).findAll();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            updatedAnything.deleteAllFromRealm();
                        }
                    });
                }
            }
            dialog.dismiss();
        } catch (Exception e) {
            Logger.error("Exception, ", e.getMessage());
        }

    }

    /**
     * Called when DataInsertingAsync finishes. On success it sets the flag record (id 1 or 0) to
     * update_status 0, or creates one with 0 if none exists. It then reloads the time table page
     * and clears uploadPending. On failure it only hides the progress indicator.
     */
    @Override
    public void completedAsyncRealm(boolean successful) {
        AppUtils.hideProgress();
        if (successful) {
            if (dialog != null) dialog.dismiss();
            if (realm.where(UpdatedAnything.class).count() != 0) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        UpdatedAnything updatedAnything = realm.where(UpdatedAnything.class).equalTo("id", 1).or().equalTo("id", 0).findFirst();
                        updatedAnything.setUpdate_status(0);
                        realm.copyToRealm(updatedAnything);
                    }
                });
            } else {
                final UpdatedAnything anything = new UpdatedAnything();
                anything.setUpdate_status(0);
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealm(anything);
                    }
                });
            }
            try {
                pagerAdapter.getTimeTablePage().loadLectures();
            } catch (NumberFormatException e) {
                Logger.error("exception: ", e.getMessage());
            }

            uploadPending = false;
        }
    }

    public void refreshTimeTable(long stamp) {
        pagerAdapter.getTimeTablePage().onDateChanged(stamp);
    }

    /**
     * The dialog is skipped if the activity is already finishing. Update opens the given url, and
     * the other button closes the activity.
     */
    @Override
    public void onUpdateAvailable(final String url) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(AppUtils.getString(context, R.string.new_version_available))
                    .setMessage(AppUtils.getString(context, R.string.update_application))
                    .setPositiveButton(AppUtils.getString(context, R.string.update), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openUrl(url);
                        }
                    })
                    .setNegativeButton(AppUtils.getString(context, R.string.no_thanks), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.create().show();
        }
    }

    public void setMessageCategory(int category) {
        pagerAdapter.getMessagesPage().setCategory(category);
    }

    public void filterNewsFeeds(int filter) {
        pagerAdapter.getNewsFeedPage().filterFeeds(filter);
    }

    public void fetchStudentLectures(long stamp) {
        pagerAdapter.getStudentTimeTablePage().fetchLectures(stamp);
    }

    /**
     * Today's date in YYYY_MM_DD format. It is the preference key that holds the day's step count,
     * so steps start from a new key at each date change.
     */
    public String getTodayDate() {
        return DateUtils.format(Calendar.getInstance().getTimeInMillis() / 1000, DateUtils.DateFormat.YYYY_MM_DD);
    }

    /**
     * Builds Monday at 00:00:00 of the current week in a fixed Asia/Calcutta time zone. The
     * request parameters are that date in Date.toString form, a count of 7 days and the current
     * week.
     */
    public void fetchWeekTimeTable() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"), Locale.ENGLISH);
        calendar.set(Calendar.WEEK_OF_YEAR, AppUtils.getCurrentWeek());
        calendar.set(Calendar.YEAR, AppUtils.currentYear());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        AppUtils.showProgress(context);
        Map<String, String> params = new HashMap<>();
        params.put("startDate", String.valueOf(calendar.getTime()));
        params.put("count", String.valueOf(7));
        params.put("current_week", String.valueOf(currentWeek));
        // Cancels any task already running and starts a new one with this activity as its
        // listener. Its completion arrives in completedAsyncRealm.
        if (insertTask != null) {
            insertTask.cancel(true);
            insertTask = new DataInsertingAsync();
            insertTask.setAsyncCompletedListenerRealm(this);
            insertTask.execute(new JSONObject(params));
        }else {
            insertTask.execute(new JSONObject(params));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the page currently shown: page 1 to the news feed and page 2 to the
        // message list. Other pages get nothing.
        switch (contentPager.getCurrentItem()) {
            case 1:
                pagerAdapter.getNewsFeedPage().onActivityResult(requestCode, resultCode, data);
                break;
            case 2:
                pagerAdapter.getMessagesPage().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A first press shows a toast and opens a three-second window. A second press inside that
     * window closes the activity, and after it the flag resets.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
        } else {
            AppUtils.showToast(context, R.string.press_again);
            backPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        context = this;
        realm = Realm.getDefaultInstance();
        currentWeek = AppUtils.getCurrentWeek();
        apiManager.setResponseListener(this);
        insertTask.setAsyncCompletedListenerRealm(this);
        userId = ECampusAppController.getUserSession().getUser().getId();
        userStatus = ECampusAppController.getUserSession().getUser().getStatus();
        isEnrolled = AppUtils.isEnrolled(AppUtils.getStaffStatuses(), userStatus);
        bottomNavigation = findViewById(R.id.bottom_bar);
        copyRightText = findViewById(R.id.textCopyRight);
        contentPager = findViewById(R.id.no_scroller_view);
        unitText = findViewById(R.id.unit);
        infoText = findViewById(R.id.info);
        ImageView userImage = findViewById(R.id.userImage);
        pagerAdapter = new HomePagerAdapter(context, getSupportFragmentManager());
        // A limit of 5 keeps all pages alive, so the page getters on pagerAdapter can reach pages
        // that are not on screen.
        contentPager.setOffscreenPageLimit(5);
        contentPager.setAdapter(pagerAdapter);
        setupBottomNavigation();
        Glide.with(context).load(ECampusAppController.getUserSession().getUser().getImage()).apply(new RequestOptions().placeholder(R.drawable.campus_logo).error(R.drawable.campus_logo)).into(userImage);
        setupDrawer();
        // The week's time table is fetched only when this user has no stored time table for the
        // current week.
        if (isEnrolled && realm.where(TimeTablesRealm.class).equalTo("user_id", userId).and().equalTo("current_week", currentWeek).count() == 0) fetchWeekTimeTable();
        checkPendingUploads();
        // Enrolled users with lectures still at status 2 are prompted to upload.
        // checkPendingUploads above may already have shown a dialog; then that one stays alone.
        if (isEnrolled && dialog == null && realm.where(LecturesRealm.class).equalTo("user_id", userId).and().equalTo("status", 2).count() != 0) {
            showUploadDialog(false);
        }
        // setupCopyRight runs last among the setup steps. The offline check after it only shows a
        // toast and does not block anything.
        setupCopyRight();
        if (!apiManager.isOnline()) AppUtils.showToast(context, R.string.check_your_internet_connection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onPause() {
        // Stops step events while the screen is not in the foreground. onResume registers the
        // listener again.
        super.onPause();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The update check runs five seconds after each resume. A result arrives in
        // onUpdateAvailable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.with(context).setListener(HomeActivity.this).check();
            }
        }, 5000);

    }

    @Override
    public void onResponseReceived(Object responseBody, String tag, VolleyError error) {
        AppUtils.hideProgress();
        // On a successful upload, every lecture of this user with status 2 becomes status 1 and
        // every flag record goes back to 0, in one transaction. After that, all scheduled jobs
        // are cancelled.
        if (responseBody instanceof JSONObject && tag.equals("set-student-attendance-multi")) {
            if (dialog != null) dialog.dismiss();
            final RealmResults<UpdatedAnything> updatedAnything = realm.where(UpdatedAnything.class).findAll();
            final RealmResults<LecturesRealm> pendingLectures = realm.where(LecturesRealm.class).equalTo("status", 2).and().equalTo("user_id", userId).findAll();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (LecturesRealm record : pendingLectures) {
                        record.setStatus(1);
                        realm.copyToRealmOrUpdate(record);
                    }

                    for (UpdatedAnything updated : updatedAnything) {
                        updated.setUpdate_status(0);
                        realm.copyToRealmOrUpdate(updated);
                    }
                }
            });
            // Every job scheduled through JobManager is cancelled once the upload has gone
            // through.
            JobManager.instance().cancelAll();
            AppUtils.showLongToast(context, R.string.attendance_uploaded_to_server);
            // Set by the lecture update dialog, so the time table fetch starts only after the
            // pending attendance is on the server.
            if (uploadPending) fetchWeekTimeTable();
        } else if (responseBody instanceof ApiClient.ApiResponse) {
            // Other replies are shown as a toast: the body for the "forgot-password" tag, and the
            // message for any other tag.
            AppUtils.showToast(context, tag.equals("forgot-password") ? ((ApiClient.ApiResponse) responseBody).getBody() :
                    ((ApiClient.ApiResponse) responseBody).getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Devices without a step counter hide both step views and never register, so
        // onSensorChanged is never called on them.
        Sensor mStepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (mStepCounterSensor == null) {
            unitText.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        } else {
            // A report latency of 0 asks for events without batching.
            sensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_UI, 0);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A value of zero, or one too large to fit in an int, is dropped before it is cast to int
        // and stored as total_steps.
        boolean ignorableValues = (sensorEvent.values[0] > Integer.MAX_VALUE || sensorEvent.values[0] == 0);
        if (ignorableValues) return;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            savePreferenceInt("total_steps", (int) sensorEvent.values[0]);
            updateStepCount();
        }
    }

}
