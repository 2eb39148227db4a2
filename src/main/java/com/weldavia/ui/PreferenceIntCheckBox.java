/*
 * Checkbox preference that stores its checked state as the int 1 or 0 instead of a boolean, so the
 * same key can be read as an int.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class PreferenceIntCheckBox extends CheckBoxPreference {

    public PreferenceIntCheckBox(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceIntCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceIntCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceIntCheckBox(Context context) {
        super(context);
    }

    /**
     * The parameter is the value to store: true is written as 1 and false as 0.
     */
    @Override
    protected boolean persistBoolean(boolean defaultValue) {
        return super.persistInt(defaultValue ? 1 : 0);
    }

    /**
     * The default is turned into 1 or 0 in the same way, and only a stored 1 reads as checked, so
     * a stored 2 reads as unchecked.
     */
    @Override
    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return super.getPersistedInt(defaultReturnValue ? 1 : 0) == 1;
    }
}
