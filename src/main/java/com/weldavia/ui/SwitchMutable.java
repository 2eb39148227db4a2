/*
 * Switch that can change its checked state without firing its change listener, by keeping its own
 * reference to that listener.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SwitchMutable extends Switch {
    /**
     * Copy of the listener kept so it can be detached and reattached around a silent change.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public SwitchMutable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedQuietly(boolean checked, boolean notifyListener) {
        // Detaches the listener, sets the state, then reattaches the stored listener, so no
        // callback fires for this change.
        if (!notifyListener) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(checkedListener);
        } else {
            super.setChecked(checked);
        }
    }

    /**
     * Storing here is what lets setCheckedQuietly restore the listener later.
     */
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
