/*
 * Supplies the five home pages to a ViewPager and keeps a reference to each so the hosting screen
 * can call into a page. The constructor makes one instance of each page, and getItem only hands
 * them to the fragment manager, which asks for one when it stores no page for a position.
 * instantiateItem then records whichever fragment the manager actually attached. Until the pager
 * has instantiated a position, its getter returns the constructor's instance rather than the
 * attached page.
 */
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
    private NewsFeedFragment newsFeedPage;
    private MessageListFragment messagesPage;
    private TimeTableFragment timeTablePage;
    /**
     * A different TimeTableFragment class from the one above, named by its full package, shown at
     * position 4.
     */
    private timetable.TimeTableFragment studentTimeTablePage;

    public HomePagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
        homePage = new HomeFragment();
        newsFeedPage = new NewsFeedFragment();
        messagesPage = new MessageListFragment();
        timeTablePage = new TimeTableFragment();
        studentTimeTablePage = new timetable.TimeTableFragment();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position outside 1 to 4, including 0, yields the dashboard.
        switch (position) {
            case 1:
                return newsFeedPage;
            case 2:
                return messagesPage;
            case 3:
                return timeTablePage;
            case 4:
                return studentTimeTablePage;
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
        // Each cast matches the class getItem returns for that position, so both switches must
        // change together or the cast throws ClassCastException.
        switch (position) {
            case 0:
                homePage = (HomeFragment) fragment;
                break;
            case 1:
                newsFeedPage = (NewsFeedFragment) fragment;
                break;
            case 2:
                messagesPage = (MessageListFragment) fragment;
                break;
            case 3:
                timeTablePage = (TimeTableFragment) fragment;
                break;
            case 4:
                studentTimeTablePage = (timetable.TimeTableFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Positions 0 to 4; keep this in step with both switches.
        return 5;
    }

    public TimeTableFragment getTimeTablePage() {
        return timeTablePage;
    }

    public MessageListFragment getMessagesPage() {
        return messagesPage;
    }

    public NewsFeedFragment getNewsFeedPage() {
        return newsFeedPage;
    }

    public timetable.TimeTableFragment getStudentTimeTablePage() {
        return studentTimeTablePage;
    }
}
