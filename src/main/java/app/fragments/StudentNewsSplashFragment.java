/*
 * Final student splash page. It shows the news-feeds image in the shared splash layout, and its
 * button opens HomeActivity as a new task with the previous task cleared, then finishes the
 * hosting activity.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.HomeActivity;

import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 */
public class StudentNewsSplashFragment extends Fragment {

    /**
     * The empty public constructor lets the system recreate the fragment.
     */
    public StudentNewsSplashFragment() {
        // Required empty public constructor
    }

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for building the HomeActivity intent in the click handler.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.first_splash_screen, container, false);

        ((ImageView)(view.findViewById(R.id.imageView))).setImageResource(R.drawable.student_news_feeds);

        view.findViewById(R.id.btnSplashFirst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TASK together with NEW_TASK drops the splash screens from the back stack,
                // so Back does not return to them.
                startActivity(new Intent(context, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
                // requireNonNull throws if the fragment is no longer attached when the button is
                // pressed.
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        return view;
    }
}
