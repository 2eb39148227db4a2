/*
 * Compound control that inflates a button, a progress bar and an image, and shows exactly one of
 * them according to an integer state. Styled attributes supply the text, text tint, icons and
 * initial state. Click and enabled handling are forwarded to the inner button only.
 */
package com.weldavia.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.resources.ResourceStyleables;

import com.feelmatic.trial.R;

public class ButtonAction extends RelativeLayout {
    /**
     * Starts at 0, which matches the button-visible state that init sets up by hand.
     */
    private int state;
    private Button actionButton;
    private ProgressBar progressBar;
    private Drawable startIcon;
    private Drawable stopIcon;
    private ImageView actionImage;

    public ButtonAction(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ButtonAction(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads the ButtonAction styleable by index: 0 is a style icon, 1 the stop icon, 2 the start
     * icon, 3 the initial state, 4 the text and 5 the text tint.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_button_action, this, true);
        actionButton = view.findViewById(R.id.action_button);
        progressBar = view.findViewById(R.id.action_progress);
        actionImage = view.findViewById(R.id.action_image);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.ButtonAction, defStyleAttr, defStyleRes);
        Drawable styleIcon = null;
        // A local copy, so the field still holds its old value when setActionState compares the
        // two.
        int state = 0;
        try {
            if (a.hasValue(4)) {
                this.setText(a.getString(4));
            }
            styleIcon = a.getDrawable(0);

            if (a.hasValue(5)) {
                setTextTintList(a.getColorStateList(5));
            }

            startIcon = a.getDrawable(2);
            if (a.hasValue(1)) {
                stopIcon = a.getDrawable(1);
            }
            state = a.getInt(3, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Recycled only after all values are copied out, since the TypedArray must not be used
        // after this.
        a.recycle();
        // Shown explicitly because setActionState(0) is a no-op while the field is already 0, so
        // it would not set visibility for the default state.
        actionButton.setVisibility(View.VISIBLE);
        // The style icon goes on the button's left side and also fills whichever of the start and
        // stop icons was not given.
        if (styleIcon != null) {
            setDrawable(styleIcon);
            if (startIcon == null) {
                startIcon = styleIcon;
            }
            if (stopIcon == null) {
                stopIcon = styleIcon;
            }
        }
        setActionState(state);

    }

    // 0 shows the button, 1 the progress, 2 and 3 the image with the start or stop icon
    public void setActionState(final int state) {
        // Setting the current state again does nothing. States 2 and 3 swap the image's icon; any
        // state above 1 shows the image, so a state of 4 shows it with whatever icon it last had.
        if (this.state != state) {
            this.state = state;
            switch (this.state) {
                case 2:
                    actionImage.setImageDrawable(startIcon);
                    break;
                case 3:
                    actionImage.setImageDrawable(stopIcon);
                    break;

            }
            actionButton.setVisibility(
                    this.state == 0 ? View.VISIBLE : View.INVISIBLE);
            progressBar.setVisibility(
                    this.state == 1 ? View.VISIBLE : View.INVISIBLE);
            actionImage.setVisibility(
                    this.state > 1 ? View.VISIBLE : View.INVISIBLE);
            invalidate();
        }
    }

    /**
     * Forwarded because the inner button, not this layout, receives the clicks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        actionButton.setEnabled(enabled);
    }

    public void setText(String text) {
        actionButton.setText(text);
    }

    /**
     * The listener goes on the inner button, so taps on the progress bar or image do not trigger
     * it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        actionButton.setOnClickListener(clickListener);
    }

    public void setTextTintList(ColorStateList colors) {
        actionButton.setTextColor(colors);
        // Icon tinting needs API 23 or later; below that only the text color follows the tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionButton.setCompoundDrawableTintList(colors);
        }
    }

    /**
     * A resource id of 0 clears the icon.
     */
    public void setDrawable(int resDrawable) {
        Drawable drawable = resDrawable != 0 ?
                ContextCompat.getDrawable(getContext(), resDrawable) :
                null;
        setDrawable(drawable);
    }

    private void setDrawable(Drawable drawable) {
        actionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
