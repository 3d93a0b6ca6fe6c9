/*
 * Grid layout manager that catches an IndexOutOfBoundsException thrown during child layout and
 * only logs it. That layout pass is then skipped instead of crashing the app.
 */
package com.fenmelix.ecampus.customs;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayout extends GridLayoutManager {
    public WrapContentGridLayout(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("Error", "IndexOutOfBoundsException in RecyclerView happens");
        }
    }
}
