/*
 * A layer-settings panel where the user picks overlay placement (one of four corners or full
 * frame), overlay size, aspect ratio and a transition switch, and each change is reported through
 * a LayerCallback. The shared click listener and setOverlay both select one placement button and
 * pass the size to updateControls. Full frame forces 16:9, locks ratio and size, and enables the
 * animation switch; corners unlock ratio and size and turn animation off. setViewLayerCallback
 * must be called before the user interacts, because the overlay click and size listeners call the
 * callback without a null check.
 */
package com.weldavia.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.feelmatic.trial.R;
import com.weldavia.ui.ViewSeekbar;

import app.project.LayerCallback;

public class ViewLayer extends LinearLayout {
    private LayerCallback callback;
    private Switch animationSwitch;
    private View ratioContainer;
    private ViewSeekbar sizeSeekbar;
    private RadioButton ratio16x9Button;
    private RadioButton ratio1x1Button;
    private RadioButton ratioFreeButton;
    private RadioGroup ratioGroup;
    private ImageButton overlayFull;
    private ImageButton overlayTopLeft;
    private ImageButton overlayBottomLeft;
    private ImageButton overlayTopRight;
    private ImageButton overlayBottomRight;

    public ViewLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * The checked id is mapped with ratioFromId; events that arrive before a callback is set are
     * dropped.
     */
    private void notifyRatioChanged(int i) {
        if (callback != null)
            callback.onAspectRatioChanged(ratioFromId(i));
    }

    /**
     * Applies the full-frame or corner rules to the dependent controls and moves the size seekbar
     * to size. Checking 16:9 and clearing the switch both go through their listeners, so the
     * callback may also hear a ratio or transition change.
     */
    private void updateControls(int size) {
        boolean is_full = overlayFull.isSelected();

        animationSwitch.setEnabled(is_full);
        if (is_full) {
            ratioGroup.check(R.id.radio_ratio_16_9);
        } else {
            animationSwitch.setChecked(false);
        }

        // The ratio container and the animation switch get opposite alphas: whichever is locked is
        // dimmed to 0.4.
        ratioContainer.setAlpha(!is_full ? 1.0f : 0.4f);
        sizeSeekbar.setEnabled(!is_full);
        ratio16x9Button.setClickable(!is_full);
        ratio1x1Button.setClickable(!is_full);
        ratioFreeButton.setClickable(!is_full);
        sizeSeekbar.setProgress(size);
        animationSwitch.setAlpha(!is_full ? 0.4f : 1.0f);
    }

    /**
     * Any id other than 1:1 or free, including -1 when nothing is checked, maps to 16:9.
     */
    private LayerCallback.AspectRatio ratioFromId(int i) {
        switch (i) {
            case R.id.radio_ratio_1_1:
                return LayerCallback.AspectRatio.RATIO_1_1;
            case R.id.radio_ratio_free:
                return LayerCallback.AspectRatio.RATIO_FREE;
            default:
                // 16x9 assumed by default
                return LayerCallback.AspectRatio.RATIO_16_9;
        }
    }

    private void initViews() {
        LayoutInflater from = LayoutInflater.from(getContext());
        View layoutView = from.inflate(R.layout.view_layer, this, true);
        overlayTopLeft = layoutView.findViewById(R.id.overlay_top_left);
        overlayTopRight = layoutView.findViewById(R.id.overlay_top_right);
        overlayBottomLeft = layoutView.findViewById(R.id.overlay_bottom_left);
        overlayBottomRight = layoutView.findViewById(R.id.overlay_bottom_right);
        overlayFull = layoutView.findViewById(R.id.overlay_full);
        ratioGroup = layoutView.findViewById(R.id.radio_ratio);
        ratio16x9Button = layoutView.findViewById(R.id.radio_ratio_16_9);
        ratio1x1Button = layoutView.findViewById(R.id.radio_ratio_1_1);
        ratioFreeButton = layoutView.findViewById(R.id.radio_ratio_free);
        sizeSeekbar = layoutView.findViewById(R.id.seekbar_size);
        ratioContainer = layoutView.findViewById(R.id.container_ratio);
        animationSwitch = layoutView.findViewById(R.id.switch_animation);
        // Clears every placement button, selects the tapped one and reports it. Corners report
        // size 50, with position 0 for top-left, 1 for top-right, 2 for bottom-left and 3 for
        // bottom-right; any other view is the full button, with size 100 and position 4.
        OnClickListener colourListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int size;
                int position;
                overlayFull.setSelected(false);
                overlayTopLeft.setSelected(false);
                overlayBottomLeft.setSelected(false);
                overlayTopRight.setSelected(false);
                overlayBottomRight.setSelected(false);

                if (view == overlayTopLeft || view == overlayTopRight ||
                        view == overlayBottomLeft || view == overlayBottomRight) {
                    size = 50;
                    position = 0;

                    if (view == overlayTopLeft) {
                        overlayTopLeft.setSelected(true);
                    } else if (view == overlayTopRight) {
                        overlayTopRight.setSelected(true);
                        position = 1;
                    } else if (view == overlayBottomLeft) {
                        overlayBottomLeft.setSelected(true);
                        position = 2;
                    } else {
                        overlayBottomRight.setSelected(true);
                        position = 3;
                    }
                } else {
                    size = 100;
                    position = 4;
                    overlayFull.setSelected(true);
                }

                callback.onOverlayChanged(new Size(size, size), position);
                updateControls(size);
            }
        };

        overlayTopLeft.setOnClickListener(colourListener);
        overlayTopRight.setOnClickListener(colourListener);
        overlayBottomLeft.setOnClickListener(colourListener);
        overlayBottomRight.setOnClickListener(colourListener);
        overlayFull.setOnClickListener(colourListener);
        // Size goes to the callback both while dragging and on commit, so intermediate values
        // reach it too.
        sizeSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {
            @Override
            public void onValueCommitted(int i) {
                super.onValueCommitted(i);
                callback.onSizeChanged(i);
            }

            @Override
            public void onValueChanged(int i) {
                super.onValueChanged(i);
                callback.onSizeChanged(i);
            }
        });

        ratioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                notifyRatioChanged(i);
            }
        });

        animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                if (callback != null)
                    callback.onTransitionChanged(z);
            }
        });
    }

    public LayerCallback.AspectRatio getAspectRatio() {
        return ratioFromId(ratioGroup.getCheckedRadioButtonId());
    }

    /**
     * Restores the placement from a stored position and size without calling onOverlayChanged,
     * after first setting the seekbar minimum to 1.
     */
    public void setOverlay(int i, Size size) {
        sizeSeekbar.setMinimum(1);
        overlayFull.setSelected(false);
        overlayTopLeft.setSelected(false);
        overlayBottomLeft.setSelected(false);
        overlayTopRight.setSelected(false);
        overlayBottomRight.setSelected(false);

        switch (i) {
            // Positions 0 and 4 share this case: a 100 by 100 size selects the full button and any
            // other size selects top-left, so position 4 with 50 by 50 shows as top-left.
            case 0:
            case 4:
                int width = size.getWidth();
                if (width == 100 && size.getHeight() == 100)
                    overlayFull.setSelected(true);
                else
                    overlayTopLeft.setSelected(true);

                updateControls(width);
                break;
            case 1:
                overlayTopRight.setSelected(true);
                updateControls(size.getWidth());
                break;
            case 2:
                overlayBottomLeft.setSelected(true);
                updateControls(size.getWidth());
                break;
            case 3:
                overlayBottomRight.setSelected(true);
                updateControls(size.getWidth());
                break;
            // Unknown positions leave every button unselected, so updateControls treats them as
            // corners.
            default:
                updateControls(size.getWidth());
                break;
        }
    }

    public void setAreaVisible(boolean z) {
        sizeSeekbar.setVisibility(z ? VISIBLE : GONE);
    }

    /**
     * Checking a radio button fires the group listener when the choice changes, so the callback
     * also hears the new ratio.
     */
    public void setAspectRatio(LayerCallback.AspectRatio ratio) {
        switch (ratio) {
            case RATIO_1_1:
                ratioGroup.check(R.id.radio_ratio_1_1);
                break;
            case RATIO_FREE:
                ratioGroup.check(R.id.radio_ratio_free);
                break;
            default:
            case RATIO_16_9:
                ratioGroup.check(R.id.radio_ratio_16_9);
                break;
        }
    }

    public void setAspectRatioVisible(boolean z) {
        ratioContainer.setVisibility(z ? VISIBLE : GONE);
    }

    /**
     * If this changes the switch, its listener reports onTransitionChanged.
     */
    public void setTransition(boolean z) {
        animationSwitch.setChecked(z);
    }

    public void setViewLayerCallback(LayerCallback layerCallback) {
        callback = layerCallback;
    }

    /**
     * Both constructors end here, and the layout and listeners exist before any setter is called.
     */
    public ViewLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
}
