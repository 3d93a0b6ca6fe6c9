/*
 * Shows the first splash page and, when its button is pressed while online, fetches the current
 * week's data through a DataInsertingAsync task. fetchData builds the request for Monday of the
 * current week, shows a progress indicator and starts the task. The task reports back through
 * completedAsyncRealm, which hides the progress and then either moves the SplashActivity pager to
 * page 1 or shows a toast asking to fetch again. The fragment holds one task in dataInserter, and
 * onDestroy detaches the listener so a late result is not delivered here.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.SplashActivity;
import com.fenmelix.ecampus.models.realm.DataInsertingAsync;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import app.network.ApiClient;
import utils.AppUtils;

public class FirstSplashFragment extends Fragment implements DataInsertingAsync.RealmAsyncCompletedListener {

    private Context context;
    private Button startButton;
    /**
     * The task currently in use. It is replaced on each fetch, so the fragment must register
     * itself as the listener on every new instance, as onCreate and fetchData both do.
     */
    private DataInsertingAsync dataInserter = new DataInsertingAsync();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity. completedAsyncRealm later casts it to SplashActivity to reach its
        // pager.
        context = getActivity();
        // The listener is set here for the initial task, before any fetch can start it.
        dataInserter.setAsyncCompletedListenerRealm(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.first_splash_screen, container, false);

        startButton = view.findViewById(R.id.btnSplashFirst);
        // An offline press only shows a toast, and no progress or task is started.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiClient api = new ApiClient();
                if (api.isOnline())
                    fetchData();
                else
                    AppUtils.showToast(context, R.string.internet_connection);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fetch still running no longer reports to this fragment once it is gone.
        dataInserter.setAsyncCompletedListenerRealm(null);
    }

    @Override
    public void completedAsyncRealm(boolean successful) {
        // The progress shown in fetchData is hidden here on success and failure alike.
        AppUtils.hideProgress();
        // On success the pager moves from this page (0) to the next one (1); on failure the user
        // stays here and can press again.
        if (successful) {
            ((SplashActivity) context).viewPager.setCurrentItem(1);
        } else {
            AppUtils.showToast(context, R.string.fetch_again);
        }
    }

    public void fetchData() {
        // Builds midnight on Monday of the current week in the Asia/Calcutta zone. The week number
        // and year come from AppUtils, and the day and time fields are set after them.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"), Locale.ENGLISH);
        calendar.set(Calendar.WEEK_OF_YEAR, AppUtils.getCurrentWeek());
        calendar.set(Calendar.YEAR, AppUtils.currentYear());
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Shown before the task starts; completedAsyncRealm is where it is hidden.
        AppUtils.showProgress(context);

        Map<String, String> params = new HashMap<>();
        // String.valueOf on a Date uses Date.toString, which formats in the device's default time
        // zone rather than the calendar's zone.
        params.put("startDate", String.valueOf(calendar.getTime()));
        params.put("count", String.valueOf(7));
        params.put("current_week", String.valueOf(AppUtils.getCurrentWeek()));

        // Cancel any running insert and start a fresh one
        if(dataInserter != null){
            // The held task is cancelled first so that two fetches do not run together when the
            // button is pressed again.
            dataInserter.cancel(true);

            // A new instance is created because the cancelled one is not reused. The listener has
            // to be set again on it before execute.
            dataInserter = new DataInsertingAsync();
            dataInserter.setAsyncCompletedListenerRealm(this);
            dataInserter.execute(new JSONObject(params));
        }else {
            dataInserter.execute(new JSONObject(params));
        }
    }
}
