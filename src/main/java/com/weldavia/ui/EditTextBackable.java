/*
 * Text input that lets a listener see the current text when Back is released while the keyboard
 * has focus.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class EditTextBackable extends TextInputEditText {
    private OnImeBackListener imeBackListener;

    public EditTextBackable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up of Back is reported, so the listener fires once per press.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
                // Returning false leaves the event unconsumed, so the keyboard still handles Back
                // after the listener runs.
                return false;
            }
        }
        // Other keys, and Back with no listener set, go through dispatchKeyEvent and its result is
        // returned.
        return super.dispatchKeyEvent(event);
    }

    public void setOnImeBackListener(OnImeBackListener listener) {
        this.imeBackListener = listener;
    }

    public interface OnImeBackListener {
        void onImeBack(EditTextBackable editTextBackable, String text);
    }
}
