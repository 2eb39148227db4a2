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

    @Override
    protected boolean k0(boolean defaultValue) {
        return super.l0(defaultValue ? 1 : 0);
    }

    @Override
    protected boolean A(boolean defaultReturnValue) {
        return super.B(defaultReturnValue ? 1 : 0) == 1;
    }
}
