/*
 * Shows a single time value as monospace text inside an inflated layout and keeps that value
 * across state save and restore. setTime stores the value and formats it through
 * FormatUtil.formatTime with one StringBuilder reused on every call. onSaveInstanceState wraps the
 * superclass state under "state" beside the time under "time", and onRestoreInstanceState unwraps
 * the same keys before passing the inner state on.
 */
package com.weldavia.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feelmatic.trial.R;

import app.util2.FormatUtil;

public class ViewThumb extends LinearLayout {

    private StringBuilder m_builder;
    private TextView m_text;

    private int m_time = 0;

    public ViewThumb(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewThumb(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Runs from the constructor, so m_text and m_builder exist before setTime can be called,
     * including the call made during state restore.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.view_editor_thumb, this, true);

        m_text = root.findViewById(R.id.text);
        m_text.setTypeface(Typeface.MONOSPACE);
        m_text.setLetterSpacing(-0.06f);
        m_builder = new StringBuilder();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable p) {
        // A state that is not a Bundle is passed to the superclass unchanged and the shown time
        // stays as it is.
        if(p instanceof Bundle) {
            Bundle bundle = (Bundle)p;
            setTime(bundle.getInt("time"));
            p = bundle.getParcelable("state");
        }
        super.onRestoreInstanceState(p);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", super.onSaveInstanceState());
        bundle.putInt("time", m_time);
        return bundle;
    }

    /**
     * The long is narrowed to int before storing, so only values within int range are shown and
     * saved as given.
     */
    public void setTime(long time) {
        m_time = (int) time;
        m_text.setText(FormatUtil.formatTime(m_time, m_builder));
    }
}
