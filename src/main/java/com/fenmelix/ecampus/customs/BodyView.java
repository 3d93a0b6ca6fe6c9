/*
 * Gives every selection change to an optional listener first. The platform's own handling in
 * super.onSelectionChanged runs only when no listener is set or the listener returns false.
 */
package com.fenmelix.ecampus.customs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that lets a listener consume selection changes.
 */
@SuppressLint("AppCompatCustomView")
public class BodyView extends EditText {

    /**
     * Return true to mark the selection change as consumed, which skips the default EditText
     * handling.
     */
    public interface SelectionChangedListener {
        boolean handleSelectionChange(int selStart, int selEnd);
    }

    private SelectionChangedListener selectionListener;

    public BodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selectionListener == null || !selectionListener.handleSelectionChange(selStart, selEnd)) {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    public void setSelectionChangedListener(SelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

}
