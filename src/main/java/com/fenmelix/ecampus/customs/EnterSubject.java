/*
 * Rewrites the IME options each time a keyboard connects, so whatever action the layout asked for
 * is replaced with Next. It also clears the no-enter-action flag, so the action key is not
 * suppressed.
 */
package com.fenmelix.ecampus.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that forces the "next" keyboard action and allows the enter action.
 */
public class EnterSubject extends AppCompatEditText {

    public EnterSubject(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        int imeActions = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        // XOR with the masked bits clears exactly the current action; for example IME_ACTION_DONE
        // (6) masks to 6, and 6 ^ 6 leaves 0 before IME_ACTION_NEXT (5) is ORed in.
        if(imeActions != EditorInfo.IME_ACTION_NEXT) {
            /* clear action */
            editorInfo.imeOptions ^= imeActions;
            /* set action next */
            editorInfo.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Multi-line fields usually carry this flag; clearing it lets the keyboard offer the
        // action key instead of a plain newline.
        if ((editorInfo.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return ic;
    }
}
