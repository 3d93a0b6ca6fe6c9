// Stand-in for a skeleton-loading library: shows the placeholder rows in the RecyclerView, or
// gives the list its own adapter back.
package loading;

import androidx.recyclerview.widget.RecyclerView;

public class LoadingIndicator {

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter<?> adapter;
    private final SkeletonAdapter skeletonAdapter;

    LoadingIndicator(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter, SkeletonAdapter skeletonAdapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.skeletonAdapter = skeletonAdapter;
    }

    public void show() {
        if (recyclerView.getAdapter() != skeletonAdapter) {
            recyclerView.setAdapter(skeletonAdapter);
        }
    }

    public void hide() {
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
    }
}
