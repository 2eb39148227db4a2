/*
 * A panel for choosing how an image animates. A switch shows or hides the intensity, horizontal,
 * vertical and zoom controls, and turning it off resets them to their first options with intensity
 * 1. The movement getter and setter translate between the two radio groups and one code from 0 to
 * 8. The switch is hidden entirely when the image-animation feature flag is off.
 */
package com.weldavia.editor;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import app.audio.FeatureFlags;

import com.feelmatic.trial.R;
import com.weldavia.ui.ViewRadioGroup;
import com.weldavia.ui.ViewSeekbarDiscrete;

public class ViewImageAnimation extends LinearLayout {

    private ViewSeekbarDiscrete intensitySeekbar;
    private ViewRadioGroup horizontalMovementGroup;
    private ViewRadioGroup verticalMovementGroup;
    private ViewRadioGroup zoomGroup;
    private Switch animationSwitch;
    private View animationContainer;

    public ViewImageAnimation(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layoutView = inflater.inflate(R.layout.view_image_animation, this, true);

        intensitySeekbar = layoutView.findViewById(R.id.seekbar_intensity);
        horizontalMovementGroup = layoutView.findViewById(R.id.radio_movement_horizontal);
        verticalMovementGroup = layoutView.findViewById(R.id.radio_movement_vertical);
        zoomGroup = layoutView.findViewById(R.id.radio_zoom);
        animationSwitch = layoutView.findViewById(R.id.switch_animation);
        animationContainer = layoutView.findViewById(R.id.container_animation);

        // CHANGE_APPEARING animates siblings that shift when the container appears;
        // getLayoutTransition returns null unless the inflated parent declares one, so the layout
        // has to provide it.
        ViewGroup parent = (ViewGroup) animationSwitch.getParent();
        parent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGE_APPEARING);

        animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // INVISIBLE rather than GONE keeps the container's space, so the surrounding
                // layout does not move.
                animationContainer.setVisibility(b ? VISIBLE : INVISIBLE);

                // Logic for default state when disabled.
                if (!b) {
                    horizontalMovementGroup.setCheckedIndex(0);
                    verticalMovementGroup.setCheckedIndex(0);
                    zoomGroup.setCheckedIndex(0);
                    intensitySeekbar.setProgress(1);
                }
            }
        });

        if (!FeatureFlags.GeneralFlags.imageAnimationEnabled) {
            animationSwitch.setVisibility(GONE);
        }
    }

    public int getIntensity() {
        return intensitySeekbar.getProgress();
    }

    // Movement codes: 0 none, 1 top, 2 bottom, 3 left, 4 right,
    // 5 top-left, 6 top-right, 7 bottom-left, 8 bottom-right.
    public int getMovement() {
        // Vertical index 1 or 2 means top or bottom, and horizontal index 1 or 2 means left or
        // right. For example, vertical 2 with horizontal 1 gives 7, bottom-left, and index 0 in
        // both groups gives 0.
        int movement = 0;
        int vGroup = verticalMovementGroup.getCheckedIndex();
        boolean checkTop = (vGroup == 1);
        boolean checkBottom = (vGroup == 2);

        int hGroup = horizontalMovementGroup.getCheckedIndex();
        boolean checkLeft = (hGroup == 1);
        boolean checkRight = (hGroup == 2);

        if (checkTop) {
            if (checkLeft) {
                movement = 5;
            } else if (checkRight) {
                movement = 6;
            } else {
                movement = 1;
            }
        } else if (checkBottom) {
            if (checkLeft) {
                movement = 7;
            } else if (checkRight) {
                movement = 8;
            } else {
                movement = 2;
            }
        } else if (checkLeft) {
            movement = 3;
        } else if (checkRight) {
            movement = 4;
        }

        return movement;
    }

    public int getZoom() {
        return zoomGroup.getCheckedIndex();
    }

    public void setIntensity(int intensity) {
        intensitySeekbar.setProgress(intensity);
    }

    /**
     * Decodes a code into the two group indices, the reverse of getMovement: 6 sets horizontal 2
     * and vertical 1, which getMovement maps back to 6. Any code outside 1 to 8 sets both groups
     * to 0.
     */
    public void setMovement(int movement) {
        boolean checkTop = (movement == 1 ||
                movement == 5 ||
                movement == 6);
        boolean checkBottom = (movement == 2 ||
                movement == 7 ||
                movement == 8);
        boolean checkLeft = (movement == 3 ||
                movement == 5 ||
                movement == 7);
        boolean checkRight = (movement == 4 ||
                movement == 6 ||
                movement == 8);

        // Apply horizontal position first.
        horizontalMovementGroup.setCheckedIndex(checkLeft ? 1 : (checkRight ? 2 : 0));
        verticalMovementGroup.setCheckedIndex(checkTop ? 1 : (checkBottom ? 2 : 0));
    }

    /**
     * setChecked fires the listener only on a change, so visibility is also set directly here.
     * Unchecking a checked switch resets movement, zoom and intensity through the listener, so
     * call this before the other setters when restoring state.
     */
    public void setVisible(boolean visible) {
        animationSwitch.setChecked(visible);
        animationContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setZoom(int zoom) {
        zoomGroup.setCheckedIndex(zoom);
    }

    public ViewImageAnimation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
}
