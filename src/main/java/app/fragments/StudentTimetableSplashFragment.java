/*
 * First student splash page. It shows the timetable image in the shared splash layout, and its
 * button moves the SplashStudentActivity pager to page 1, but only while a connection is
 * available; offline it shows a toast.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.SplashStudentActivity;

import app.network.ApiClient;
import utils.AppUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class StudentTimetableSplashFragment extends Fragment {

    /**
     * The image view of the current view, replaced each time onCreateView runs.
     */
    ImageView imageView;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity, later cast to SplashStudentActivity to reach its pager.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.first_splash_screen, container, false);
        imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.student_timetable);

        Button startButton = view.findViewById(R.id.btnSplashFirst);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ApiClient is built on each press only to check the connection; no request
                // is sent from here.
                ApiClient api = new ApiClient();
                // Online moves the pager on to page 1; offline leaves the user on this page with a
                // toast.
                if (api.isOnline()) {
                    ((SplashStudentActivity)context).viewPager.setCurrentItem(1);
                } else {
                    AppUtils.showToast(context, R.string.internet_connection);
                }
            }
        });

        return view;
    }
}
