package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.fragments.HomeFragment;
import app.fragments.MessageListFragment;
import app.fragments.NewsFeedFragment;
import app.fragments.TimeTableFragment;

/**
 * The home pager: 0 dashboard, 1 news feed, 2 messages, 3 staff time table, 4 student time table.
 * It keeps the older behaviour, so the pager calls setUserVisibleHint on its pages, which the
 * pages use to load. The getters return the fragments the pager actually shows.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private HomeFragment homePage;
    private NewsFeedFragment tertiaryPage;
    private MessageListFragment secondaryPage;
    private TimeTableFragment timeTablePage;
    private timetable.TimeTableFragment recordPage;

    public HomePagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
        homePage = new HomeFragment();
        tertiaryPage = new NewsFeedFragment();
        secondaryPage = new MessageListFragment();
        timeTablePage = new TimeTableFragment();
        recordPage = new timetable.TimeTableFragment();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return tertiaryPage;
            case 2:
                return secondaryPage;
            case 3:
                return timeTablePage;
            case 4:
                return recordPage;
            default:
                return homePage;
        }
    }

    /**
     * A fragment restored by the fragment manager replaces the one made here, so the getters
     * always hand out the live page.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                homePage = (HomeFragment) fragment;
                break;
            case 1:
                tertiaryPage = (NewsFeedFragment) fragment;
                break;
            case 2:
                secondaryPage = (MessageListFragment) fragment;
                break;
            case 3:
                timeTablePage = (TimeTableFragment) fragment;
                break;
            case 4:
                recordPage = (timetable.TimeTableFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 5;
    }

    public TimeTableFragment getTimeTablePage() {
        return timeTablePage;
    }

    public MessageListFragment getSecondaryPage() {
        return secondaryPage;
    }

    public NewsFeedFragment getTertiaryPage() {
        return tertiaryPage;
    }

    public timetable.TimeTableFragment getRecordPage() {
        return recordPage;
    }
}
