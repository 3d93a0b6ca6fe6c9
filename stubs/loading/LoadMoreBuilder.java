// Stand-in for a skeleton-loading library: builds the placeholder list shown in a RecyclerView
// while its data loads (count rows of a placeholder layout, with a moving shimmer band of the
// given colour, angle and duration unless frozen) and shows it at once.
package loading;

import androidx.recyclerview.widget.RecyclerView;

public class LoadMoreBuilder {

    private final RecyclerView recyclerView;
    private RecyclerView.Adapter<?> adapter;
    private int layoutRes;
    private boolean shimmer = true;
    private int angle = 20;
    private int colorRes;
    private boolean frozen;
    private int duration = 1000;
    private int count = 10;

    private LoadMoreBuilder(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static LoadMoreBuilder bind(RecyclerView recyclerView) {
        return new LoadMoreBuilder(recyclerView);
    }

    /** The list's own adapter, given back on hide(). */
    public LoadMoreBuilder adapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    /** The placeholder row layout. */
    public LoadMoreBuilder load(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public LoadMoreBuilder shimmer(boolean shimmer) {
        this.shimmer = shimmer;
        return this;
    }

    /** The shimmer band's tilt, in degrees. */
    public LoadMoreBuilder angle(int angle) {
        this.angle = angle;
        return this;
    }

    /** The shimmer band's colour resource. */
    public LoadMoreBuilder color(int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    /** A frozen shimmer band stays still. */
    public LoadMoreBuilder frozen(boolean frozen) {
        this.frozen = frozen;
        return this;
    }

    /** Milliseconds the shimmer band takes to cross a row. */
    public LoadMoreBuilder duration(int duration) {
        this.duration = duration;
        return this;
    }

    /** Number of placeholder rows. */
    public LoadMoreBuilder count(int count) {
        this.count = count;
        return this;
    }

    public LoadingIndicator show() {
        SkeletonAdapter skeleton = new SkeletonAdapter(layoutRes, count, shimmer, angle, colorRes, frozen, duration);
        LoadingIndicator indicator = new LoadingIndicator(recyclerView, adapter, skeleton);
        indicator.show();
        return indicator;
    }
}
