/*
 * Pages through a news feed item's attached files. It makes a new ImageFragment for a position
 * whenever the fragment manager holds none for it, passing the file and the shared path prefix.
 */
package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fenmelix.ecampus.models.NewsFeeds;

import java.util.List;

import app.fragments.ImageFragment;

/**
 * One image page per file; path is the prefix each file's path is joined to.
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {

    private List<NewsFeeds.File> files;
    private String path;

    public ImagePagerAdapter(FragmentManager fragmentManager, List<NewsFeeds.File> files, String path) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.files = files;
        this.path = path;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(files.get(position), path);
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager rather than an exception.
        return files == null ? 0 : files.size();
    }
}
