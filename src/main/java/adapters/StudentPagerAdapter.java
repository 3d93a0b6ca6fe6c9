/*
 * Gives a ViewPager the three student introduction pages, time table first, then contacts, then
 * news, creating a fresh fragment for each request.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragments.StudentContactsSplashFragment;
import app.fragments.StudentNewsSplashFragment;
import app.fragments.StudentTimetableSplashFragment;

/**
 * The student splash pages, in the order the pages move on to each other.
 */
public class StudentPagerAdapter extends FragmentPagerAdapter {

    public StudentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 and anything outside 1 and 2 return the time table page.
        switch (position) {
            case 1:
                return new StudentContactsSplashFragment();
            case 2:
                return new StudentNewsSplashFragment();
            default:
                return new StudentTimetableSplashFragment();
        }
    }

    @Override
    public int getCount() {
        // Keep equal to the three pages getItem can return.
        return 3;
    }
}
