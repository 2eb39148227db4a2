/*
 * Wraps a SeekBar with a label and a numeric value text, configured from styled XML attributes.
 * The constructor inflates the layout, binds the child views, then applies the attributes. Setting
 * a ViewSeekbarListener attaches the change callback. That callback clamps user drags to the
 * minimum, refreshes the colored value text and forwards changes and commits to the listener.
 * Until that setter runs, user drags neither update the value text nor enforce the minimum.
 */
package com.weldavia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.feelmatic.trial.R;

import app.resources.ResourceStyleables;

public class ViewSeekbar extends LinearLayout {
    protected SeekBar seekBar;

    private TextView labelView;
    private TextView valueView;

    /**
     * Progress at or below this value shows the secondary color, and anything above shows red; it
     * is filled in by applyAttributes.
     */
    private Integer highlightThreshold;

    /**
     * A no-op default, so callbacks can be forwarded before a caller supplies its own listener.
     */
    private ViewSeekbarListener listener = new ViewSeekbarListener();

    /**
     * Lower bound enforced only on user drags; setProgress and the XML progress bypass it.
     */
    private int minimum = 0;

    // ---------------------------------------------------------------------
    // Constructors

    public ViewSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewSeekbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    // ---------------------------------------------------------------------
    // Public

    public void setViewSeekbarListener(ViewSeekbarListener listener) {
        this.listener = listener;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (progress < minimum) {
                        progress = minimum;
                        // This programmatic setProgress reports fromUser as false, so it does not
                        // re-enter this branch. Example: with minimum 10, a drag to 4 snaps to 10,
                        // and the text and listener both receive 10.
                        ViewSeekbar.this.seekBar.setProgress(minimum);
                    }
                    updateValueText(progress);
                    ViewSeekbar.this.listener.onValueChanged(progress);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the bar itself, so the committed value is the clamped progress.
                ViewSeekbar.this.listener.onValueCommitted(seekBar.getProgress());
            }
        });
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        // Dims the whole row while disabled, in addition to disabling the bar.
        setAlpha(enabled ? 1f : 0.4f);
    }

    public void setLabelText(String text) {
        this.labelView.setText(text);
    }

    public void setMaximum(int max) {
        seekBar.setMax(max);
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    /**
     * Updates the text directly, since the change callback ignores non-user changes; no minimum is
     * applied and the listener is not notified.
     */
    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        updateValueText(progress);
    }

    // ---------------------------------------------------------------------
    // Private

    private void updateValueText(int progress) {
        valueView.setText(String.valueOf(progress));

        // Example: with the default maximum of 100 and no threshold attribute, the threshold is
        // 101, so every reachable value uses the secondary color.
        if (progress <= highlightThreshold) {
            valueView.setTextColor(getResources().getColor(R.color.color_secondary_light));
        }
        else {
            valueView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    // ---------------------------------------------------------------------
    // View methods

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int layoutId = getLayoutId();
        LayoutInflater.from(context).inflate(layoutId, this, true);
        // Must run before applyAttributes, which writes to the bound label and seek bar.
        bindViews(this);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.viewSeekbarAttrs, defStyleAttr, defStyleRes);
        try {
            applyAttributes(typedArray);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the catch so the array is recycled even when applying attributes fails.
        typedArray.recycle();
    }

    protected void applyAttributes(TypedArray typedArray) {
        if (typedArray.hasValue(2)) {
            this.labelView.setText(typedArray.getString(2));
        }
        if (typedArray.hasValue(3)) {
            // Mutates the existing layout params in place, in pixels.
            labelView.getLayoutParams().width = typedArray.getDimensionPixelSize(3, 0);
        }
        if (typedArray.hasValue(0)) {
            this.labelView.setTextColor(typedArray.getColor(0, 0));
        }
        if (typedArray.hasValue(1)) {
            int textSize = typedArray.getDimensionPixelSize(1, 12);
            // Pixel units keep the resolved dimension from being scaled again.
            this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        int progress = typedArray.getInt(7, 0);
        int maximum = typedArray.getInt(5, 100);
        // Defaults to one past the maximum, so no value is highlighted in red unless a threshold
        // is set.
        this.highlightThreshold = typedArray.getInt(4, maximum+1);

        seekBar.setMax(maximum);
        seekBar.setProgress(progress);
    }

    protected int getLayoutId() {
        return R.layout.view_seekbar;
    }

    /**
     * Overridable together with getLayoutId; these ids must exist in whatever layout is inflated.
     */
    protected void bindViews(View rootView) {
        this.seekBar = rootView.findViewById(R.id.seekbar);

        this.labelView = rootView.findViewById(R.id.label);

        this.valueView = rootView.findViewById(R.id.text);
    }

    // ---------------------------------------------------------------------
    // Interface definition

    public static class ViewSeekbarListener {
        public void onValueCommitted(int progress) {}
        public void onValueChanged(int progress) {}
    }
}
