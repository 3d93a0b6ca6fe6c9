/*
 * Third splash page. It shows its own image in the shared splash layout, and its button moves the
 * SplashActivity pager to page 2.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.SplashActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class ThirdSplashFragment extends Fragment {

    /**
     * The empty public constructor lets the system recreate the fragment.
     */
    public ThirdSplashFragment() {
        // Required empty public constructor
    }

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity, later cast to SplashActivity to reach its pager. The cast fails if
        // this page is hosted elsewhere.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_splash_screen, container, false);
        ((ImageView)(view.findViewById(R.id.imageView))).setImageResource(R.drawable.splash_third);
        // Unlike the first page, this button moves on without any connection check.
        view.findViewById(R.id.btnSplashFirst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashActivity) context).viewPager.setCurrentItem(2);
            }
        });
        return view;
    }
}
