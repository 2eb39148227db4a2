/*
 * Extends the library seek-bar preference so the bar moves in increment-sized steps. When bound,
 * the bar's progress and maximum are rescaled into step units. This listener then converts step
 * counts back into real values, showing them while the user drags and saving one when the drag
 * ends.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

public class PreferenceSeekBar extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {
    private TextView valueText;
    private SeekBar seekBar;
    /**
     * Increment read at bind time; the bar's progress counts these steps rather than raw values.
     */
    private int step;

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setShowSeekBarValue(true);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setShowSeekBarValue(true);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSeekBarValue(true);
    }

    public PreferenceSeekBar(Context context) {
        super(context);
        setShowSeekBarValue(true);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        seekBar = (SeekBar) holder.findViewById(com.feelmatic.trial.R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) holder.findViewById(com.feelmatic.trial.R.id.seekbar_value);
        step = getSeekBarIncrement();
        // Rescales progress and maximum into step units; with min 0, max 100 and increment 10, the
        // bar's max becomes 10.
        seekBar.setProgress(seekBar.getProgress() / step);
        seekBar.setMax((getMax() - getMin()) / step);
        // Raises the right padding to at least 36 pixels and leaves larger values as they are.
        int favRight = seekBar.getPaddingRight();
        if (favRight < 36) {
            favRight = 36;
        }
        seekBar.setPadding(seekBar.getPaddingLeft(), seekBar.getPaddingTop(), favRight, seekBar.getPaddingBottom());

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label, which shows progress times step plus min.
        if (fromUser) {
            int value = (progress * step) + getMin();
            valueText.setText(String.valueOf(value));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Stores the value only when the drag ends; progress 3 with step 10 and min 0 stores 30.
        final int value = (seekBar.getProgress() * step) + getMin();
        setValue(value);
    }
}
