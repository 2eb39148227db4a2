package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

// A radio group whose selection is the position of the checked child
public class ViewRadioGroup extends RadioGroup {

    public interface Listener {
        void onCheckedChanged(View radioButton, int position);
    }

    private Listener listener;

    public ViewRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = findViewById(checkedId);
                if (listener != null && radioButton != null)
                    listener.onCheckedChanged(radioButton, indexOfChild(radioButton));
            }
        });
    }

    public int getCheckedIndex() {
        return indexOfChild(findViewById(getCheckedRadioButtonId()));
    }

    public void setCheckedIndex(int index) {
        check(getChildAt(index).getId());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
