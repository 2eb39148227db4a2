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
    private int step;

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Q0(true);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Q0(true);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Q0(true);
    }

    public PreferenceSeekBar(Context context) {
        super(context);
        Q0(true);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        seekBar = (SeekBar) holder.findViewById(com.feelmatic.trial.R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) holder.findViewById(com.feelmatic.trial.R.id.seekbar_value);
        step = N0();
        seekBar.setProgress(seekBar.getProgress() / step);
        seekBar.setMax((L0() - M0()) / step);
        int favRight = seekBar.getPaddingRight();
        if (favRight < 36) {
            favRight = 36;
        }
        seekBar.setPadding(seekBar.getPaddingLeft(), seekBar.getPaddingTop(), favRight, seekBar.getPaddingBottom());

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int value = (progress * step) + M0();
            valueText.setText(String.valueOf(value));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final int value = (seekBar.getProgress() * step) + M0();
        l0(value);
    }
}
