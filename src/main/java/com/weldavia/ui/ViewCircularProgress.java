/*
 * Circular percentage indicator that inflates a progress bar and a label and keeps the label in
 * step with the progress.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.feelmatic.trial.R;

public class ViewCircularProgress extends FrameLayout {
    private ProgressBar progressBar;
    private TextView progressText;

    public ViewCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View view = View.inflate(context, R.layout.view_circular_progress, this);

        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);

        // Rotates the bar by -90 degrees about its own centre, and fillAfter keeps that rotation
        // after the animation ends.
        RotateAnimation animation = new RotateAnimation(0f, -90f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        progressBar.startAnimation(animation);

        // A maximum of 100 makes progress a percentage, and the full secondary progress draws the
        // complete ring behind it.
        progressBar.setMax(100);
        progressBar.setSecondaryProgress(100);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    /**
     * The label shows the number with a percent sign, for example 42 becomes 42%; the value is not
     * clamped here.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(String.valueOf(progress).concat("%"));
    }
}
