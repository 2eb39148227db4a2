/*
 * Seekbar with discrete steps whose named options appear as up to four labels beside the bar. It
 * supplies its own layout and binds four option views through the superclass hooks. It also reads
 * a '|'-separated option list from attribute index 6, which sets both the labels and the bar's
 * maximum.
 */
package com.weldavia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.feelmatic.trial.R;

public class ViewSeekbarDiscrete extends ViewSeekbar {
    private TextView optionLabel1;
    private TextView optionLabel2;
    private TextView optionLabel3;
    private TextView optionLabel4;

    // ---------------------------------------------------------------------
    // Constructors

    public ViewSeekbarDiscrete(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewSeekbarDiscrete(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ---------------------------------------------------------------------
    // Public

    public void setOptionLabels(String[] labels) {
        this.optionLabel1.setVisibility(View.GONE);
        this.optionLabel2.setVisibility(View.GONE);
        this.optionLabel3.setVisibility(View.GONE);
        this.optionLabel4.setVisibility(View.GONE);

        // The first and last labels go to the outer views and the second and third to the inner
        // ones. Example: "Low|Mid|High" shows Low, Mid and High with option 3 hidden and max 2;
        // with five labels the fourth is not shown; one label leaves all four views hidden.
        if (labels.length > 1) {
            this.optionLabel1.setText(labels[0]);
            this.optionLabel4.setText(labels[labels.length-1]);
            this.optionLabel1.setVisibility(View.VISIBLE);
            this.optionLabel4.setVisibility(View.VISIBLE);

            if (labels.length > 2) {
                this.optionLabel2.setText(labels[1]);
                this.optionLabel2.setVisibility(View.VISIBLE);

                if (labels.length > 3) {
                    this.optionLabel3.setText(labels[2]);
                    this.optionLabel3.setVisibility(View.VISIBLE);
                }
            }
        }

        // The step count follows the label count and replaces any maximum set earlier.
        seekBar.setMax(labels.length - 1);
    }

    // ---------------------------------------------------------------------
    // Protected methods

    protected void applyAttributes(TypedArray typedArray) {
        // The superclass runs first, so the maximum from the label list wins over attribute index
        // 5.
        super.applyAttributes(typedArray);
        if (typedArray.hasValue(6)) {
            setOptionLabels(typedArray.getString(6).split("\\|"));
        }
    }

    protected int getLayoutId() {
        return R.layout.view_seekbar_discrete;
    }

    protected void bindViews(View rootView) {
        super.bindViews(rootView);
        this.optionLabel1 = rootView.findViewById(R.id.option_1);
        this.optionLabel2 = rootView.findViewById(R.id.option_2);
        this.optionLabel3 = rootView.findViewById(R.id.option_3);
        this.optionLabel4 = rootView.findViewById(R.id.option_4);
    }
}
