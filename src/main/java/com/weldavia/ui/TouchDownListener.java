/*
 * Touch listener that reports only the first finger-down of each gesture to a subclass callback.
 */
package com.weldavia.ui;

import android.view.MotionEvent;
import android.view.View;

public abstract class TouchDownListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // get masked (not specific to a pointer) action
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(view);
                // Returning true claims the gesture, so the view's later touch events for it keep
                // coming to this listener.
                return true;
        }

        // Every other action is left unconsumed for the view's own handling.
        return false;
    }
    public abstract void onTouchDown(View v);
}
