/*
 * Gives a ViewPager three staff introduction pages, building a new fragment each time the manager
 * asks for a position.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragments.FirstSplashFragment;
import app.fragments.FourthSplashFragment;
import app.fragments.ThirdSplashFragment;

/**
 * The staff splash pages, in the order the pages move on to each other.
 */
public class SplashPagerAdapter extends FragmentPagerAdapter {

    public SplashPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 1 shows ThirdSplashFragment and 2 shows FourthSplashFragment; 0 and any other
        // position fall back to FirstSplashFragment.
        switch (position) {
            case 1:
                return new ThirdSplashFragment();
            case 2:
                return new FourthSplashFragment();
            default:
                return new FirstSplashFragment();
        }
    }

    @Override
    public int getCount() {
        // Keep equal to the number of pages getItem can return.
        return 3;
    }
}
