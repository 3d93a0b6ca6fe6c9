/*
 * Shows a strip of six day entries, Monday to Saturday of the current week, above a list of
 * lectures for one chosen day. onCreate fills the strip through populateWeeks, marking today's
 * entry and storing its midnight in selectedStamp. onCreateView binds both lists, shows a loader
 * and may request lectures for that stamp. fetchLectures posts to the "faculty-weekly-lectures"
 * endpoint through apiClient, and the reply comes back through onResponseReceived because onAttach
 * registered the fragment as listener. The reply is flattened into the lectures list that the
 * inner adapter shows, with one message row and a retry button when it is empty.
 */
package timetable;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.fenmelix.ecampus.models.Weeks;
import com.fenmelix.ecampus.models.realm.LecturesRealm;
import com.google.gson.Gson;

import loading.LoadMoreBuilder;
import loading.LoadingIndicator;
import adapters.WeekAdapter;
import utils.AppUtils;
import utils.DateUtils;
import utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

public class TimeTableFragment extends Fragment implements ApiClient.ResponseListener {

    private TimeTableAdapter lectureAdapter;
    private Context context;
    /**
     * Week of year taken once in onCreate from AppUtils; every strip entry is built for this week.
     */
    private int currentWeek;
    /**
     * populateWeeks clears and refills this list rather than replacing it, and it is the list
     * handed to weekAdapter.
     */
    private ArrayList<Weeks> weeks;
    public RecyclerView weekRecycler;
    private WeekAdapter weekAdapter;
    /**
     * Day stamp kept as text and parsed with Long.parseLong wherever it is used; the Try Again
     * button rereads it, so a retry asks for the last requested day.
     */
    private String selectedStamp;
    private long weekStart;
    private long weekEnd;
    private TextView filterDatesView;
    private String fromDate;
    private String toDate;
    private int selectedDay;
    private boolean firstLoad = false;
    private TextView cancelView,currentDateView;
    private LinearLayoutManager weekLayoutManager;
    /**
     * The same list object the inner adapter stores, so the clear and adds in onResponseReceived
     * are what it counts and binds.
     */
    private ArrayList<LecturesRealm> lectures = new ArrayList<>();
    private LoadingIndicator loader;
    private ApiClient apiClient = new ApiClient();
    /**
     * One calendar shared and mutated by populateWeeks and weekDayStamp; its fixed Asia/Calcutta
     * zone means midnights are computed in that zone whatever the device zone is.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"), Locale.ENGLISH);

    public TimeTableFragment() {
        weeks = new ArrayList<>();
    }

    private void populateWeeks() {
        // Clearing first keeps a repeated call from appending a second set of six entries.
        weeks.clear();

        // Week and year are set before the weekday is read, so the get below resolves inside the
        // current week of the current year.
        calendar.set(Calendar.WEEK_OF_YEAR, currentWeek);
        calendar.set(Calendar.YEAR, AppUtils.currentYear());


        if (!firstLoad) {
            // Calendar counts Sunday as 1, so subtracting one lines the weekday up with loop index
            // i, whose entry is day i + 1: on a Tuesday (3) selectedDay is 2, the entry built from
            // weekDayStamp(3).
            selectedDay = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        } else {
            selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
            firstLoad = false;
        }

        // Six entries, i from 1 to 6, for Calendar days 2 to 7, Monday to Saturday; Sunday gets no
        // entry.
        for (int i = 1; i < 7; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            Weeks week = new Weeks();
            week.setId(i);
            week.setCurrentWeek(currentWeek);
            week.setDayName(AppUtils.getDayName(i));
            // Adding one converts the loop index to Calendar numbering, so i = 1 stamps Monday's
            // midnight.
            week.setWeekStamp(weekDayStamp(i + 1, currentWeek));

            if (i == selectedDay) {
                week.setSelect(true);
                // Replaces today's stamp from onCreate with the day's midnight. On Sunday nothing
                // matches, so today's stamp stays.
                selectedStamp = String.valueOf(week.getWeekStamp());
            } else {
                week.setSelect(false);
            }

            weeks.add(week);

        }
        weekAdapter.notifyDataSetChanged();
    }

    private void showCurrentDate(long dateStamp) {
        String date = DateUtils.format(dateStamp, DateUtils.DateFormat.DD_MMM);
        currentDateView.setText(date);
    }


    /**
     * Formats weekStart and weekEnd, so both must be assigned first; it also stores the formatted
     * values in fromDate and toDate.
     */
    private void showFilterDates() {
        fromDate = DateUtils.format(weekStart, DateUtils.DateFormat.DD_MMM);
        toDate = DateUtils.format(weekEnd, DateUtils.DateFormat.DD_MMM);

        filterDatesView.setText(getString(R.string.from_date_to_date, fromDate, toDate));

    }

    /**
     * @param dayOfWeek - Calendar day of week, Sunday being 1
     * @return epoch seconds of that day's midnight in the given week of the current year
     */
    private long weekDayStamp(int dayOfWeek, int weekOfYear) {

        // Week, year and weekday are all set on every call, so earlier uses of the shared calendar
        // cannot shift the date.
        calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        calendar.set(Calendar.YEAR, AppUtils.currentYear());
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // AM together with HOUR 0 gives midnight.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Milliseconds are never zeroed, but integer division drops them: 123456789 ms becomes
        // 123456 s.
        return calendar.getTimeInMillis() / 1000;
    }

    public void fetchLectures(long stamp) {
        try {
            // Offline, nothing is sent and only a toast appears; selectedStamp and the date label
            // keep their previous values.
            if (apiClient.isOnline()) {
                if (loader != null) loader.show();

                // Stored before sending so the empty-list Try Again button retries this same day.
                selectedStamp = String.valueOf(stamp);

                Map<String, String> requestMap = new HashMap<>();
                requestMap.put("startDate", DateUtils.format(stamp, DateUtils.DateFormat.E_MMM_DD_HH_SS_Z_YYYY));
                requestMap.put("count", String.valueOf(1));
                // current_week comes from AppUtils, not from the stamp, so it stays the same
                // whatever day is requested.
                requestMap.put("current_week", String.valueOf(AppUtils.getCurrentWeek()));

                // No reply is returned here; apiClient delivers it later to onResponseReceived
                // through the listener set in onAttach.
                apiClient.postObject(Request.Method.POST, new JSONObject(requestMap), "faculty-weekly-lectures", JSONObject.class);


                // The guard covers calls made before onCreateView has found the date view.
                if (currentDateView != null) showCurrentDate(Long.parseLong(selectedStamp));

            } else {
                AppUtils.showToast(ECampusAppController.getInstance(), R.string.turn_on_internet_and_refresh);
            }
        } catch (Exception e) {
            // Any failure while building or sending the request is only logged.
            Logger.log("Exception, ", e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here, before onCreateView can start a fetch, so replies reach
        // onResponseReceived.
        apiClient.setResponseListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.currentWeek = AppUtils.getCurrentWeek();

        this.weekAdapter = new WeekAdapter(context, weeks, 5);
        this.weekLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        // Today's stamp, replaced by the selected day's midnight only on Monday to Saturday.
        selectedStamp = String.valueOf(DateUtils.now());

        // weekAdapter is created above because populateWeeks calls notifyDataSetChanged on it and
        // would throw a NullPointerException without it.
        populateWeeks();
        weekAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.time_table_fragment, container, false);

        RecyclerView lectureRecycler = root.findViewById(R.id.lectureRecycler);

        weekRecycler = root.findViewById(R.id.weekRecycler);
        filterDatesView = root.findViewById(R.id.filterDates);
        currentDateView = root.findViewById(R.id.currentDate);
        cancelView = root.findViewById(R.id.textCancel);

        weekRecycler.setLayoutManager(weekLayoutManager);
        weekRecycler.setAdapter(weekAdapter);

        // Both bounds are set before showFilterDates, which formats them into the date range
        // label.
        weekStart = DateUtils.getWeekStart();
        weekEnd = DateUtils.getWeekEnd();
        showFilterDates();

        // The adapter receives the fragment's own lectures list, so replies added to that list
        // appear after notifyDataSetChanged.
        lectureAdapter = new TimeTableAdapter(context, lectures);

        LinearLayoutManager lectureLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Builds the lecture-list loader and shows it immediately; only onResponseReceived hides
        // it.
        loader = LoadMoreBuilder.bind(lectureRecycler)
                .adapter(lectureAdapter)
                .load(R.layout.item_dammy_student_lecture)
                .shimmer(true)
                .angle(20)
                .color(R.color.color_white_transparent)
                .frozen(false)
                .duration(1200)
                .count(5).show();

        lectureRecycler.setLayoutManager(lectureLayoutManager);
        lectureRecycler.setAdapter(lectureAdapter);

        try {
            // Lectures are requested only when AppUtils.isEqual reports that the last user name
            // and the session's user name differ.
            if (!AppUtils.isEqual(AppUtils.getLastUserName(), (ECampusAppController.getUserSession().getUser().getUserName()))) {
                fetchLectures(Long.parseLong(selectedStamp));
                // fetchLectures already shows the date when online; this call also covers the
                // offline case, where fetchLectures only shows a toast.
                showCurrentDate(Long.parseLong(selectedStamp));
            }

        } catch (NumberFormatException e) {
            // Thrown by Long.parseLong if selectedStamp is not a number; the view is still
            // returned.
            Logger.log("exception: ", e.getMessage());
        }

        return root;

    }

    @Override
    public void onResponseReceived(Object response, String endPoint, VolleyError error) {

        // Hidden for every reply, whatever its endpoint or error.
        loader.hide();

        // A null response, or any type other than JSONObject or ApiClient.ApiResponse, fails both
        // tests and only hides the loader.
        if (endPoint.equals("faculty-weekly-lectures") && response instanceof JSONObject) {
            try {
                {
                    //clear list before insert
                    lectures.clear();

                    // Expected shape is a "response" array of objects that each hold a "lectures"
                    // array; inner entries form one flat list, so 3 and 2 lectures give 5 rows.
                    JSONArray LecturesArray = ((JSONObject) response).getJSONArray("response");
                    int size = LecturesArray.length();
                    int user_id = ECampusAppController.getUserSession().getUser().getId();


                    JSONObject object;
                    JSONObject jsonSubObject;
                    for (int j = 0; j < size; j++) {
                        object = LecturesArray.getJSONObject(j);

                        object.put("user_id", user_id);

                        JSONArray jsonArray = object.getJSONArray("lectures");
                        int subSize = jsonArray.length();
                        for (int k = 0; k < subSize; k++) {
                            jsonSubObject = jsonArray.getJSONObject(k);
                            // The current user's id is added to each lecture's JSON before Gson
                            // converts it.
                            jsonSubObject.put("user_id", user_id);

                            LecturesRealm lecturesRealm = new Gson()
                                    .fromJson(jsonSubObject.toString(), LecturesRealm.class);

                            lectures.add(lecturesRealm);


                        }//inner loop
                    }//main loop

                    // Reached only if every element parses; a JSONException skips this, leaving
                    // the cleared and partly refilled list without a change notice.
                    lectureAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (response instanceof ApiClient.ApiResponse) {
            // "forgot-password" replies show their body; any other ApiResponse shows its message.
            if (endPoint.equals("forgot-password")) {

                AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getBody());
            } else {
                AppUtils.showToast(context, ((ApiClient.ApiResponse) response).getMessage());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    /**
     * Shows the lectures for the chosen day, or a single message row when there are none.
     */
    private class TimeTableAdapter extends RecyclerView.Adapter<TimeTableAdapter.BaseViewHolder> {
        private Context context;
        private List<LecturesRealm> lectures;
        /**
         * Two view type ids; any two distinct ints work as long as getItemViewType and
         * onCreateViewHolder agree.
         */
        private final int lectureType = 890;
        private final int emptyType = 898;

        TimeTableAdapter(Context context, List<LecturesRealm> lectures) {
            this.context = context;
            this.lectures = lectures;
        }

        // shrinks the last three characters (the AM/PM suffix) to half size
        private Spannable withSmallSuffix(String formattedTime) {
            Spannable spannable = new SpannableString(formattedTime);
            // For a text such as "09:30 AM" of length 8 the span covers 5 to 8, the space and
            // "AM"; under three characters the start is negative and setSpan throws.
            spannable.setSpan(new RelativeSizeSpan(0.5f), formattedTime.length() - 3, formattedTime.length(), 0);
            return spannable;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {

            int type = holder.getItemViewType();

            switch (type) {
                case emptyType:
                    MessageViewHolder viewHolder = (MessageViewHolder) holder;

                    // Connectivity is checked when the row is bound, not when the request was
                    // made.
                    if (apiClient.isOnline()) {
                        viewHolder.messageView.setText(AppUtils.getString(context, R.string.no_lecture_found));
                        viewHolder.tryAgainView.setVisibility(View.GONE);

                    } else {
                        viewHolder.messageView.setText(AppUtils.getString(context, R.string.internet_connection));
                        viewHolder.tryAgainView.setVisibility(View.VISIBLE);
                        // The retry reuses selectedStamp, the day last requested.
                        viewHolder.tryAgainView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    fetchLectures(Long.parseLong(selectedStamp));
                                } catch (NumberFormatException e) {
                                    Logger.log("exception: ", e.getMessage());
                                }
                            }
                        });

                    }
                    // Applies to both the empty and the offline message.
                    viewHolder.messageView.setTextColor(AppUtils.getColor(context, android.R.color.white));

                    break;

                case lectureType:
                    LectureViewHolder lectureViewHolder = (LectureViewHolder) holder;

                    // Indexes lectures by position directly; this branch runs only when the list
                    // is not empty.
                    LecturesRealm realm = lectures.get(position);

                    lectureViewHolder.startTimeView.setText(withSmallSuffix(DateUtils.format(realm.getStart_time(), DateUtils.DateFormat.HH_12)));
                    lectureViewHolder.endTimeView.setText(withSmallSuffix(DateUtils.format(realm.getEnd_time(), DateUtils.DateFormat.HH_12)));
                    lectureViewHolder.subjectNameView.setText(realm.getSubject_name());
                    lectureViewHolder.subjectCodeView.setText(realm.getSubject_code());
                    // Branch code and section are joined with no separator, so "CS" and "B" give
                    // "CSB".
                    lectureViewHolder.classView.setText(getString(R.string.class_name, realm.getBranch_code() + realm.getSection()));
                    lectureViewHolder.roomView.setText(getString(R.string.room_name, realm.getRoom()));
                    lectureViewHolder.facultyView.setText(realm.getFacultyName());

                    // 0 shows an empty white circle, 1 a green "P", 2 a red "A". Any other value
                    // leaves the recycled status view unchanged.
                    if (realm.getPresent() == 0) {
                        lectureViewHolder.statusView.setText("");
                        lectureViewHolder.statusView.setBackgroundResource(R.drawable.ic_circle_white);
                    } else if (realm.getPresent() == 1) {
                        lectureViewHolder.statusView.setText("P");
                        lectureViewHolder.statusView.setBackgroundResource(R.drawable.ic_circle_green);
                    } else if (realm.getPresent() == 2) {
                        lectureViewHolder.statusView.setText("A");
                        lectureViewHolder.statusView.setBackgroundResource(R.drawable.ic_circle_red);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {

                case emptyType:
                    return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.refresh_layout, parent, false));
                case lectureType:
                    return new LectureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_lecture_details_student, parent, false));

                default:
                    // getItemViewType returns only the two types above, so this null is not
                    // reached.
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one item, the message row: 0 lectures give 1, 4 give 4.
            return lectures.size() == 0 ? 1 : lectures.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty, never on position.
            return lectures.size() == 0 ? emptyType : lectureType;
        }

        /**
         * Common supertype so one adapter can hold both kinds of row.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {
            BaseViewHolder(View itemView) {
                super(itemView);
            }
        }

        class MessageViewHolder extends BaseViewHolder {
            TextView tryAgainView, messageView;

            MessageViewHolder(View itemView) {
                super(itemView);
                messageView = itemView.findViewById(R.id.messageText);
                tryAgainView = itemView.findViewById(R.id.textTryAgain);

            }
        }

        class LectureViewHolder extends BaseViewHolder {
            TextView startTimeView, endTimeView, subjectNameView, editView, subjectCodeView, classView, roomView, statusView,facultyView;

            LectureViewHolder(View itemView) {
                super(itemView);
                // Views are looked up once per inflated row and reused when the row is recycled.
                startTimeView = itemView.findViewById(R.id.lecture_start_time);
                endTimeView = itemView.findViewById(R.id.lecture_end_time);
                subjectNameView = itemView.findViewById(R.id.textSubName);
                editView = itemView.findViewById(R.id.textEdit);
                subjectCodeView = itemView.findViewById(R.id.textSubCode);
                classView = itemView.findViewById(R.id.textClass);
                roomView = itemView.findViewById(R.id.textRoom);
                statusView = itemView.findViewById(R.id.statusOfAttendance);
                facultyView = itemView.findViewById(R.id.textLectureBy);

            }
        }
    }


}
