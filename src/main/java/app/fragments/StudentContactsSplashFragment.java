/*
 * Student splash page for contacts. It reuses the first splash layout with the contacts image, and
 * its button moves the SplashStudentActivity pager to page 2.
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
import com.fenmelix.ecampus.activities.SplashStudentActivity;

public class StudentContactsSplashFragment extends Fragment {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity, later cast to SplashStudentActivity to reach its pager. The cast
        // fails if this page is hosted by any other activity.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared splash layout; only the image differs between the splash pages.
        View view = inflater.inflate(R.layout.first_splash_screen, container, false);

        ((ImageView)(view.findViewById(R.id.imageView))).setImageResource(R.drawable.student_contacts_students);

        view.findViewById(R.id.btnSplashFirst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SplashStudentActivity) context).viewPager.setCurrentItem(2);
            }
        });

        return view;
    }
}
