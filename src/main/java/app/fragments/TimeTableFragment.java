/*
 * Shows a timetable screen: a horizontal strip of six days, Monday to Saturday, for one week of
 * the current year, and below it the lectures stored in Realm for the logged-in user on the
 * selected day. The strip and every lecture query share the string currentStamp, normally the
 * selected day's midnight stamp in seconds from weekStampMillis, which loadLectures parses and
 * matches against the stored lecture_date. Lectures are reloaded when the view is created, on each
 * resume, when onDateChanged receives a stamp, after an async Realm insert completes, and when the
 * cancel view resets to today. A faculty-weekly-lectures network response instead replaces the
 * list with in-memory lectures flagged as server data. The inner adapter shows a single
 * empty-message row when the shared list is empty.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.StudentAttendanceActivity;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.UpdateLecture;
import com.fenmelix.ecampus.models.Weeks;
import com.fenmelix.ecampus.models.realm.DataInsertingAsync;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.fenmelix.ecampus.models.realm.TimeTablesRealm;

import app.network.ApiClient;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import adapters.WeekAdapter;
import com.android.volley.VolleyError;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

public class TimeTableFragment extends Fragment implements ApiClient.ResponseListener, DataInsertingAsync.RealmAsyncCompletedListener {

    public RecyclerView weekRecycler;
    private Context context;
    /**
     * selectedDay holds the id (1 to 6) of the highlighted day; on a Sunday it becomes 0 and no
     * day in the strip is selected. currentWeek is the week of year the strip shows, taken from
     * AppUtils in onCreate.
     */
    private int selectedDay, currentWeek;
    /**
     * currentStamp is kept as a string and parsed back with Integer.parseInt for the Realm query
     * and Long.parseLong for the date label, so each caller of loadLectures catches
     * NumberFormatException.
     */
    private String currentStamp, fromDateText, toDateText;
    /**
     * The same list object is handed to LectureAdapter, so clearing or filling it here changes
     * what the adapter shows once it is notified.
     */
    private List<LecturesRealm> lectures = new ArrayList<>();
    /**
     * Backing list for WeekAdapter, rebuilt in place by buildWeeks.
     */
    private ArrayList<Weeks> weeks = new ArrayList<>();
    private LinearLayoutManager weekLayoutManager, lectureLayoutManager;
    private WeekAdapter weekAdapter;
    private LectureAdapter lectureAdapter;
    private TextView filterDatesView, currentDateView, cancelView;
    private DataInsertingAsync dataInserter = new DataInsertingAsync();
    private ApiClient requestManager = new ApiClient();
    /**
     * Shared, mutable calendar: buildWeeks and weekStampMillis both set fields on it, so after a
     * build it is left on the Saturday of currentWeek at midnight. buildWeeks reads today's
     * weekday from it only while it is fresh, which is why the cancel handler recreates it.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"), Locale.ENGLISH);
    private long weekStartMillis, weekEndMillis;
    /**
     * When true, the next buildWeeks takes the unshifted DAY_OF_WEEK as selectedDay and then
     * clears the flag, so it affects a single build.
     */
    private boolean skipSelectionReset = false;

    //This method builds the days of the selected week and displays them in the week view
    private void buildWeeks() {
        // Cleared first so a repeated build does not append a second set of days.
        weeks.clear();

        int year = AppUtils.currentYear();
        calendar.set(Calendar.WEEK_OF_YEAR, currentWeek);
        calendar.set(Calendar.YEAR, year);

        if (!skipSelectionReset) {
            //Calendar.DAY_OF_WEEK is shifted down by one so that it matches the ids of the displayed days
            selectedDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        } else {
            // Here the unshifted value is used, so a calendar on Monday (DAY_OF_WEEK 2) selects
            // the day with id 2.
            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            skipSelectionReset = false;
        }

        // Six entries with ids 1 to 6; Sunday gets no entry in the strip.
        for (int i = 1; i < 7; i++) {
            // weekStampMillis below sets DAY_OF_WEEK again, to i + 1, so the calendar ends each
            // pass on the day that was stamped.
            calendar.set(Calendar.DAY_OF_WEEK, i);

            Weeks week = new Weeks();
            week.setId(i);
            //ids 1-6 stand for Calendar.MONDAY-SATURDAY, hence the incremented i for the stamp
            //the week stamp is used to fetch the respective lectures
            week.setCurrentWeek(currentWeek);
            week.setDayName(AppUtils.getDayName(i));
            // For id 1 this asks weekStampMillis for DAY_OF_WEEK 2 (Calendar.MONDAY) of
            // currentWeek, giving that Monday's 00:00 in Asia/Calcutta as epoch seconds.
            week.setWeekStamp(weekStampMillis(i + 1, currentWeek));

            // The selected day's stamp overwrites currentStamp; when selectedDay is 0 no id
            // matches and currentStamp keeps its previous value.
            if (i == selectedDay) {
                week.setSelect(true);
                currentStamp = String.valueOf(week.getWeekStamp());
            } else {
                week.setSelect(false);
            }

            weeks.add(week);
        }

        // Requires weekAdapter to exist, which is why onCreate creates the adapter before the
        // first build.
        weekAdapter.notifyDataSetChanged();
    }

    /*********************************************** DATE = [START] ***********************************************/

    /*
     * This method shows the given date in the current date view
     * @param dateStamp current date to display
     * */
    private void showCurrentDate(long dateStamp) {
        String currentDate = DateUtils.format(dateStamp, DateUtils.DateFormat.DD_MMM);
        currentDateView.setText(currentDate);
    }

    /*
     * This method is used to display the filter dates
     * */
    private void updateFilterDates() {
        // The bounds are set only in onCreateView from DateUtils and are not derived from
        // currentWeek or the selected day.
        fromDateText = DateUtils.format(weekStartMillis, DateUtils.DateFormat.DD_MMM);
        toDateText = DateUtils.format(weekEndMillis, DateUtils.DateFormat.DD_MMM);

        filterDatesView.setText(getString(R.string.from_date_to_date, fromDateText, toDateText));
    }

    /**
     * This method gives the stamp of the given day of the given week of the current year at midnight
     * @param dayOfWeek day of the week as a Calendar.DAY_OF_WEEK value<br>
     * @param assumedWeekNum tells on which week of year we want the data to set<br>
     * @return returns the stamp in seconds<br>
     */
    private long weekStampMillis(int dayOfWeek, int assumedWeekNum) {
        // Week and year are set before the weekday so the day resolves inside that week of the
        // current year.
        calendar.set(Calendar.WEEK_OF_YEAR, assumedWeekNum);
        calendar.set(Calendar.YEAR, AppUtils.currentYear());

        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek); //which day we want to calculate the stamp for
        // HOUR is the 12-hour field, so AM_PM is set as well to pin the time to 00:00; a calendar
        // still on PM would otherwise give noon.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // MILLISECOND is not reset, but integer division by 1000 drops it, e.g. 1234567890123 ms
        // becomes 1234567890, so the result is the exact second of midnight.
        return calendar.getTimeInMillis() / 1000;
    }
    /*********************************************** DATE = [END] ***********************************************/

    /***********************************************
     * API & DATABASE [START]
     *******/
    //called when the async realm insert has completed and the data is ready to be filtered and fetched
    @Override
    public void completedAsyncRealm(boolean isInserted) {
        // Runs whether or not the insert succeeded, so the progress shown for the insert is
        // dismissed in both cases.
        AppUtils.hideProgress();

        // On success the newly stored rows are read back for currentStamp; on failure the list
        // keeps its contents and a fetch_again toast is shown.
        if (isInserted)
            try {
                loadLectures();
            } catch (NumberFormatException nfe) {
                Logger.log("exception: ", nfe.getMessage());
            }
        else
            AppUtils.showToast(context, R.string.fetch_again);
    }

    public void loadLectures() {
        // Queries the default Realm on the calling thread; the session user's id scopes every
        // timetable lookup below.
        Realm realm = Realm.getDefaultInstance();
        int loggedInUserId = ECampusAppController.getUserSession().getUser().getId();

        TimeTablesRealm realmTimeTable;
        RealmResults<LecturesRealm> realmLectures;
        // The list is cleared only when this user has stored timetables; otherwise its previous
        // contents stay on screen.
        if (realm.where(TimeTablesRealm.class).findAll().size() != 0 && realm.where(TimeTablesRealm.class)
                .equalTo("user_id", loggedInUserId).findAll().size() != 0) {
            lectures.clear();

            // lecture_date is matched as an int, so currentStamp must fit in an int; a longer or
            // non-numeric value makes parseInt throw NumberFormatException, which the callers
            // catch.
            if (realm.where(TimeTablesRealm.class).equalTo("user_id", loggedInUserId).and()
                    .equalTo("lecture_date", Integer.parseInt(currentStamp)).findAll().size() != 0) {
                // Only the first timetable matching the user and date is used; lectures of any
                // other timetable with the same date are not loaded.
                realmTimeTable = realm.where(TimeTablesRealm.class).equalTo("user_id", loggedInUserId).and()
                        .equalTo("lecture_date", Integer.parseInt(currentStamp)).findFirst();

                // Lectures are linked to their timetable through time_table_id, compared with the
                // timetable's own id.
                realmLectures = realm.where(LecturesRealm.class).equalTo("time_table_id", realmTimeTable.getId()).findAll();
                lectures.addAll(realmLectures);
            }

            // Guards calls that arrive before onCreate has created the adapter.
            if (lectureAdapter != null)
                lectureAdapter.notifyDataSetChanged();
        }

        // The date label is refreshed only once it already holds text, so an empty label is left
        // alone and onCreateView sets it explicitly after its first load.
        if (currentDateView != null && !currentDateView.getText().toString().equals(""))
            showCurrentDate(Long.parseLong(currentStamp));
    }

    /**
     * Lets other code select a day by stamp and reload; it does not rebuild the week strip, so the
     * highlighted day stays the same.
     */
    public void onDateChanged(long stamp) {
        currentStamp = String.valueOf(stamp);

        try {
            loadLectures();
        } catch (NumberFormatException nfe) {
            Logger.log("exception: ", nfe.getMessage());
        }
    }
    /***********************************************
     * API & DATABASE [END]
     *******/

    /***********************************************
     * LIFECYCLE AND UI [START]
     *******/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here so responses to requests made through requestManager arrive in
        // onResponseReceived.
        requestManager.setResponseListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for both adapters, toasts and the attendance intents.
        context = getActivity();
        currentWeek = AppUtils.getCurrentWeek();
        // Completion of an async insert is reported to completedAsyncRealm.
        dataInserter.setAsyncCompletedListenerRealm(this);

        weekAdapter = new WeekAdapter(context, weeks, 1);
        weekLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        //Today's date as the initial stamp
        currentStamp = String.valueOf(DateUtils.now());
        // buildWeeks runs after the initial stamp, so a selected weekday replaces it with that
        // day's midnight stamp. If no day is selected (Sunday), today's stamp stays, which matches
        // no stored lecture date.
        buildWeeks();
        weekAdapter.notifyDataSetChanged();

        // Receives the shared lectures list, so later loads only need notifyDataSetChanged.
        lectureAdapter = new LectureAdapter(context, lectures);
        lectureLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_table_fragment, container, false);
        RecyclerView lectureRecycler = view.findViewById(R.id.lectureRecycler);
        weekRecycler = view.findViewById(R.id.weekRecycler);
        filterDatesView = view.findViewById(R.id.filterDates);
        currentDateView = view.findViewById(R.id.currentDate);
        cancelView = view.findViewById(R.id.textCancel);

        weekRecycler.setLayoutManager(weekLayoutManager);
        weekRecycler.setAdapter(weekAdapter);
        weekStartMillis = DateUtils.getWeekStart();
        weekEndMillis = DateUtils.getWeekEnd();
        updateFilterDates();

        lectureRecycler.setLayoutManager(lectureLayoutManager);
        lectureRecycler.setAdapter(lectureAdapter);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelView.setVisibility(View.GONE);

                //changing date to today
                currentStamp = String.valueOf(DateUtils.now());
                // buildWeeks reads today's weekday from the calendar, so it starts again from now
                calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"), Locale.ENGLISH);
                // The adapter's items are cleared before the rebuild, which also clears weeks
                // itself.
                weekAdapter.items.clear();
                buildWeeks();
                try {
                    loadLectures();
                } catch (NumberFormatException nfe) {
                    Logger.log("exception: ", nfe.getMessage());
                }
                // Rewrites the filter label from the same bounds read when the view was created.
                updateFilterDates();
                try {
                    showCurrentDate(Long.parseLong(currentStamp));
                } catch (NumberFormatException nfe) {
                    Logger.log("exception: ", nfe.getMessage());
                }
            }
        });

        //Loading the initial lectures with the today's stamp
        try {
            // Both calls share one try, so a stamp that fails to parse in loadLectures also skips
            // setting the date label.
            loadLectures();
            showCurrentDate(Long.parseLong(currentStamp));
        } catch (NumberFormatException nfe) {
            Logger.log("exception: ", nfe.getMessage());
        }

        return view;
    }

    @Override
    public void onResponseReceived(Object result, String requestTag, VolleyError error) {
        AppUtils.hideProgress();

        // Only an UpdateLecture result with this tag replaces the list; the rows are built in
        // memory and not written to Realm here.
        if (result instanceof UpdateLecture && requestTag.equals("faculty-weekly-lectures")) {
            lectures.clear();

            // Flattens the lectures of every response entry into one list, in response order.
            for (UpdateLecture.Response lectureResponse : ((UpdateLecture) result).getResponse()) {
                for (int i = 0; i < lectureResponse.getLectures().size(); i++) {
                    LecturesRealm lecturesRealm = new LecturesRealm();
                    UpdateLecture.Lecture lecture = lectureResponse.getLectures().get(i);

                    lecturesRealm.setStart_time(lecture.getStartTime());
                    lecturesRealm.setEnd_time(lecture.getEndTime());
                    lecturesRealm.setRoom(lecture.getRoom());
                    lecturesRealm.setTime_table_id_record_id(lecture.getTimeTableIdRecordId());
                    lecturesRealm.setSemester(lecture.getSemester());
                    lecturesRealm.setSection(lecture.getSection());
                    lecturesRealm.setSubject_code(lecture.getSubjectCode());
                    lecturesRealm.setSubject_name(lecture.getSubjectName());
                    lecturesRealm.setBranch_code(lecture.getBranchCode());
                    lecturesRealm.setStatus(lecture.getStatus());
                    // Marks the row as server data, which makes the adapter's click handler add
                    // count = 2 to the attendance intent.
                    lecturesRealm.setServer_data(1);

                    lectures.add(lecturesRealm);
                }
            }

            // The next loadLectures, for example on resume, replaces these rows with Realm data if
            // the user has stored timetables.
            lectureAdapter.notifyDataSetChanged();
        } else if (result instanceof ApiClient.ApiResponse) {
            // For a forgot-password request the response body is shown, for any other tag its
            // message.
            AppUtils.showToast(context, requestTag.equals("forgot-password") ? ((ApiClient.ApiResponse) result).getBody()
                    : ((ApiClient.ApiResponse) result).getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads on every resume, including after returning from StudentAttendanceActivity,
            // so the list reflects Realm for currentStamp.
            loadLectures();
        } catch (NumberFormatException nfe) {
            Logger.log("message: ", nfe.getMessage());
        }
    }

    private class LectureAdapter extends RecyclerView.Adapter<LectureAdapter.BaseViewHolder> {
        private List<LecturesRealm> lectures;
        private Context context;
        /**
         * Distinct view-type ids that tell the empty row from a lecture row.
         */
        private final int emptyViewType = 898, lectureViewType = 890;

        LectureAdapter(Context context, List<LecturesRealm> lectures) {
            this.context = context;
            this.lectures = lectures;
        }

        /**
         * This will set the half size of characters to AM and PM of the time string
         *
         * @param time sends full time string
         * @return returns the relatively sized time string
         */
        private Spannable styleTimeText(String time) {
            Spannable span = new SpannableString(time);
            // The last three characters are shrunk to half size, e.g. in "10:30 AM" (length 8) the
            // span covers 5 to 8, " AM"; the text needs at least three characters for a valid
            // range.
            span.setSpan(new RelativeSizeSpan(.5f), time.length() - 3, time.length(), 0);
            return span;
        }

        @Override
        public LectureAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // Unknown view types yield null; getItemViewType only ever returns these two.
            switch (viewType) {
                case lectureViewType:
                    holder = new LectureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_lecture_details, parent, false));
                    break;
                case emptyViewType:
                    holder = new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.empty_view, parent, false));
                    break;
                default:
                    holder = null;
                    break;
            }

            // Both holders extend BaseViewHolder, so the cast holds for the two known types.
            return (LectureAdapter.BaseViewHolder) holder;
        }

        @Override
        public void onBindViewHolder(LectureAdapter.BaseViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case lectureViewType:
                    LectureViewHolder lectureViewHolder = (LectureViewHolder) holder;
                    LecturesRealm lecture = lectures.get(position);

                    // Times are formatted with the 12-hour pattern and then the AM/PM suffix with
                    // its leading space is shrunk.
                    lectureViewHolder.startTime.setText(styleTimeText(DateUtils
                            .format(lecture.getStart_time(), DateUtils.DateFormat.HH_12)));

                    lectureViewHolder.endTime.setText(styleTimeText(DateUtils
                            .format(lecture.getEnd_time(), DateUtils.DateFormat.HH_12)));

                    lectureViewHolder.subjectName.setText(lecture.getSubject_name());
                    lectureViewHolder.subjectCode.setText(lecture.getSubject_code());
                    lectureViewHolder.className.setText(getString(R.string.class_name, lecture.getBranch_code()
                            + lecture.getSection()));

                    lectureViewHolder.roomName.setText(getString(R.string.room_name, lecture.getRoom()));

                    //set the marked section
                    if (lecture.getStatus() == 0)
                        lectureViewHolder.statusIcon.setVisibility(View.GONE);
                    else if (lecture.getStatus() == 1) {
                        // Status 0 hides the icon, 1 shows the blue double tick, 2 the white one;
                        // any other value leaves the icon as it was bound before.
                        lectureViewHolder.statusIcon.setVisibility(View.VISIBLE);
                        lectureViewHolder.statusIcon.setImageResource(R.drawable.ic_double_tick_indicator_blue);
                    } else if (lecture.getStatus() == 2) {
                        lectureViewHolder.statusIcon.setVisibility(View.VISIBLE);
                        lectureViewHolder.statusIcon.setImageResource(R.drawable.ic_double_tick_indicator_white);
                    }

                    lectureViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the list at click time with the position captured at bind
                            // time; server-data rows add count = 2, and both variants pass the
                            // record id, the status and currentStamp as it is when clicked.
                            if (lectures.get(position).getServer_data() == 1) {
                                startActivity(new Intent(context, StudentAttendanceActivity.class)
                                        .putExtra("count", 2)
                                        .putExtra("timeTableId", lectures.get(position).getTime_table_id_record_id())
                                        .putExtra("attendance", lectures.get(position).getStatus())
                                        .putExtra("current_stamp", currentStamp));
                            } else {
                                startActivity(new Intent(context, StudentAttendanceActivity.class)
                                        .putExtra("timeTableId", lectures.get(position).getTime_table_id_record_id())
                                        .putExtra("attendance", lectures.get(position).getStatus())
                                        .putExtra("current_stamp", currentStamp));
                            }
                        }
                    });
                    break;
                case emptyViewType:
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                    // Bound for the single row that getItemCount reports when the list is empty.
                    emptyViewHolder.messageText.setText(AppUtils.getString(context, R.string.no_lecture_found));
                    emptyViewHolder.messageText.setTextColor(AppUtils.getColor(context, android.R.color.white));

                    break;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one item so the empty-view row appears: 0 lectures give
            // 1, 3 lectures give 3.
            return (lectures.size() == 0) ? 1 : lectures.size();
        }

        /**
         * This overriding method helps to indicate the different view type from the current position
         * In our case when list is 0 we will display the empty view with some message, else we will display
         * the other view type with the actual list of items
         *
         * @param position current position or index of the item
         * @return view type {@code lectureViewType} or {@code emptyViewType}
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (lectures.size() == 0)
                viewType = emptyViewType;
            else
                viewType = lectureViewType;

            return viewType;
        }


        /**
         * Common holder type so the adapter's generic parameter covers both the empty row and the
         * lecture row.
         */
        private class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class EmptyViewHolder extends BaseViewHolder {
            TextView messageText;

            EmptyViewHolder(View itemView) {
                super(itemView);
                messageText = itemView.findViewById(R.id.messageText);
            }
        }

        private class LectureViewHolder extends BaseViewHolder {
            /**
             * Views of one lecture row, looked up once per holder and reused on every bind.
             */
            TextView startTime, endTime, subjectName, editText, subjectCode, className, roomName;
            ImageView statusIcon;

            LectureViewHolder(View itemView) {
                super(itemView);
                startTime = itemView.findViewById(R.id.lecture_start_time);
                endTime = itemView.findViewById(R.id.lecture_end_time);
                subjectName = itemView.findViewById(R.id.textSubName);
                editText = itemView.findViewById(R.id.textEdit);
                subjectCode = itemView.findViewById(R.id.textSubCode);
                className = itemView.findViewById(R.id.textClass);
                roomName = itemView.findViewById(R.id.textRoom);
                statusIcon = itemView.findViewById(R.id.statusOfLecture);
            }
        }
    }
    /***********************************************
     * LIFECYCLE AND UI [END]
     *******/
}
