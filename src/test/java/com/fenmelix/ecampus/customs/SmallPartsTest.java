/*
 * Covers several small custom views and helpers in one Robolectric test: the compose screen's
 * subject field and body view, two list layout managers, JobUtils and NamingPolicy. laidOut builds
 * a RecyclerView whose adapter reports more rows than its data holds. It returns how many children
 * survive a full measure and layout. StaleAdapter creates that mismatch. The activity is built
 * directly with Robolectric rather than through a shared base.
 */
package com.fenmelix.ecampus.customs;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmelix.ecampus.R;
import com.fenmelix.ecampus.activities.ComposeMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jobs.JobUtils;
import naming.NamingPolicy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The composer's subject and body fields, the attendance lists' layout managers, JobUtils, NamingPolicy. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void composerFieldsListsAndHostParts() {
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class).setup().get();
        // The subject asks the keyboard for "next" even when set to "done", and keeps the enter key.
        EnterSubject subject = compose.findViewById(R.id.compose_subject);
        // onCreateInputConnection fills the EditorInfo, and IME_MASK_ACTION separates the action
        // bits from the flags.
        EditorInfo info = new EditorInfo();
        subject.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_NEXT, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        // Even after DONE with NO_ENTER_ACTION is requested, the reported action stays NEXT and
        // the flag is cleared.
        subject.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        info = new EditorInfo();
        subject.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_NEXT, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        assertEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        // A listener that handles a selection change stops the body's own handling of it.
        BodyView body = compose.findViewById(R.id.compose_body);
        body.setText("Dear all");
        final List<Integer> events = new ArrayList<>();
        // The delegate records only selection-change events, which appear when the body's own
        // handling runs.
        body.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) events.add(eventType);
            }
        });
        final List<Integer> seen = new ArrayList<>();
        // Records each start and returns true only for start 2, so that change is claimed and
        // others pass through.
        body.setSelectionChangedListener((start, end) -> seen.add(start) && start == 2);
        // The listener claims position 2, so no event reaches the delegate.
        body.setSelection(2);
        assertEquals(0, events.size());
        // At 4 the listener returns false, the body handles it and one event is sent.
        body.setSelection(4);
        assertEquals(Arrays.asList(2, 4), seen);
        assertEquals(1, events.size());

        // A list whose rows went missing under its adapter lays out the rows it still has (a grid,
        // the full rows) instead of failing.
        assertEquals(5, laidOut(new WrapContentLinearLayoutManager(compose, LinearLayoutManager.VERTICAL, false)));
        assertEquals(4, laidOut(new WrapContentGridLayout(compose, 4)));

        Bundle transientExtras = new Bundle();
        // Only the two bundles matter here; every other argument is null, zero or false.
        JobParameters params = new JobParameters(null, null, 1, new PersistableBundle(), transientExtras,
                null, 0, false, false, false, null, null, null);
        // assertSame requires the very Bundle passed in.
        assertSame(transientExtras, JobUtils.getTransientBundle(params));
        // Compares both the set and the order of constants, so adding or reordering one fails
        // here.
        assertArrayEquals(new NamingPolicy[]{NamingPolicy.NO_POLICY, NamingPolicy.IDENTITY, NamingPolicy.CAMEL_CASE,
                NamingPolicy.PASCAL_CASE, NamingPolicy.LOWER_CASE_WITH_UNDERSCORES}, NamingPolicy.values());
    }

    private static int laidOut(RecyclerView.LayoutManager manager) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(manager);
        list.setAdapter(new StaleAdapter(Arrays.asList("Asha", "Ravi", "Meera", "John", "Lena"), 6));
        // An exact 1080 × 1920 size with 100-pixel rows means six rows need only 600 pixels, so
        // the height never cuts a row off.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The child count after layout is the number of rows actually placed.
        return list.getChildCount();
    }

    /** An adapter that still reports count rows after its list shrank. */
    private static class StaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * count may exceed names.size(); binding a position at or past that size throws from
         * names.get.
         */
        private final List<String> names;
        private final int count;

        StaleAdapter(List<String> names, int count) {
            this.names = names;
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // Each row is a fixed 100 pixels high.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(names.get(position));
        }

        @Override
        public int getItemCount() {
            // Returns the reported count rather than names.size(), which puts the list out of step
            // with its data.
            return count;
        }
    }
}
