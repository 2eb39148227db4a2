/*
 * Abstract camera control layer that inflates a subclass-chosen layout and turns taps, gestures
 * and button clicks into calls on a CameraController, while showing feedback: a focus ring, one
 * seek bar with a text label shared by exposure and zoom, and an elapsed-time counter. The
 * exposure and zoom sliders are built only when setFpsRange and applyZoom receive usable ranges;
 * they are handed to the touch handler, and their callbacks update both the camera and the shared
 * bar. One Handler schedules the delayed hiding of the bar and ring, and the counter reposts its
 * own refresh on the label. setCameraController and setOverlay must be called before any click or
 * tap, since the listeners use both without null checks.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Range;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import app.log.Log2;
import app.res2.DrawableIds;
import app.res2.IdRes;
import app.res2.MiscResourceIds;
import app.res2.StringIds;
import controls.CameraRangeListener;
import controls.SliderControl;
import controls.SliderListener;
import controls.ViewTouchHandler;
import util.DisplayUtil;

public abstract class CameraControlsView extends FrameLayout implements CameraView, SliderListener, CameraRangeListener {

    /**
     * Exposure and zoom share this bar, its label and its seek bar; whichever of showExposure or
     * showZoom ran last sets the seek bar's max and progress.
     */
    protected View exposureBar;
    protected TextView exposureText;
    protected SeekBar seekBar;

    protected View topBar;
    protected TextView elapsedText;

    protected View bottomBar;
    protected ImageButton toggleButton;
    protected ImageButton captureButton;
    protected ImageButton resetButton;
    protected ImageButton switchButton;

    protected ImageView focusRing;
    protected Drawable focusDrawable;
    protected Drawable focusSuccessDrawable;
    protected Drawable focusFailDrawable;

    protected ViewTouchHandler touchHandler;
    protected GestureDetectorCompat gestureDetector;

    /**
     * Set only by setRecordingEnabled; while false, focusAt ignores every tap.
     */
    protected boolean focusAllowed;

    protected CameraController cameraController;

    /**
     * True only when the last setFpsRange or applyZoom call received a range that allowed a slider
     * to be built.
     */
    protected boolean hasExposureRange;
    protected boolean hasZoomRange;

    /**
     * Null until setFpsRange or applyZoom builds them; slider callbacks match the incoming control
     * against these by reference.
     */
    protected SliderControl focusSlider;
    protected SliderControl zoomSlider;

    protected Handler handler;
    protected Runnable hideBarTask;
    protected Runnable hideFocusTask;
    protected Runnable elapsedTimeTask;

    /**
     * Buffer passed to DateUtils.formatElapsedTime on every counter refresh.
     */
    protected StringBuilder timeBuilder;

    protected CameraDrawerOverlay overlay;

    protected Point screenSize;
    /**
     * Time of the last accepted capture press; starting at 0 lets the first press through.
     */
    private long lastActionMillis = 0;

    /**
     * Wall-clock start of the elapsed counter, set by reset.
     */
    protected long recordingStartMillis;
    /**
     * Flipped by resetLevels each time the controller reports focus support.
     */
    protected boolean exposureToggled;

    /**
     * Called from the constructor through initViews, before subclass fields are initialised, so it
     * must not depend on them.
     */
    protected abstract int getLayoutId();

    public CameraControlsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Debounces capture presses, then starts the preview if the controller reports flash support
     * and releases the camera otherwise. Only accepted presses move lastActionMillis: after an
     * accepted press at 0 ms, presses at 1000, 2500 and 3100 ms are ignored, accepted and ignored,
     * since 3100 is within 2000 ms of 2500.
     */
    private void toggleRecording() {
        long millis = System.currentTimeMillis();
        // ignore repeated presses within two seconds
        if (millis <= lastActionMillis + 2000) {
            return;
        }

        lastActionMillis = millis;
        if (cameraController.isFlashSupported()) {
            cameraController.startPreview();
        } else {
            cameraController.releaseCamera();
        }
    }

    /**
     * Cancels any pending hide so the bar stays up until scheduleHideBar runs again; the max is
     * set before the progress so a value above the old max is not clamped by the seek bar.
     */
    protected void showExposure(int exposureRange, int offsetValue, int minAbs) {
        handler.removeCallbacks(hideBarTask);
        seekBar.setMax(exposureRange);
        updateExposureText(offsetValue, minAbs);
        seekBar.setProgress(offsetValue);
        exposureBar.setVisibility(View.VISIBLE);
    }

    /**
     * Works like showExposure for zoom; the label shows the slider offset converted by
     * updateZoomText.
     */
    protected void showZoom(int zoomMax, int offsetValue) {
        handler.removeCallbacks(hideBarTask);
        seekBar.setMax(zoomMax);
        seekBar.setProgress(offsetValue);
        updateZoomText(offsetValue);
        exposureBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the focus ring, then, only if the controller supports focus, flips exposureToggled,
     * puts the focus slider at its middle step (integer division, so 7 steps gives 3), the zoom
     * slider at 1 and the seek bar at 0; sliders not yet built are skipped.
     */
    protected void resetLevels() {
        clearOverlay();
        if (cameraController.isFocusSupported()) {
            exposureToggled = exposureToggled ^ true;
            if (focusSlider != null) {
                focusSlider.setProgress(focusSlider.getSteps() / 2);
            }
            if (zoomSlider != null) {
                zoomSlider.setProgress(1);
            }

            seekBar.setProgress(0);
        }
    }

    /**
     * Passes the toggle button's new selected state to the controller as the auto-exposure lock.
     */
    protected void setToggleState(boolean selected) {
        cameraController.setAutoExposureLock(selected);
    }

    /**
     * Shows the offset relative to the slider's lower bound: offsetInt 5 with minAbs -3 gives 5 -
     * 3 = 2; a level of 0 uses the dedicated zero string. Because of the absolute value, minAbs 3
     * gives the same result.
     */
    protected void updateExposureText(int offsetInt, int minAbs) {
        int exposureLevel = offsetInt - Math.abs(minAbs);
        if (exposureLevel == 0) {
            exposureText.setText(StringIds.exposure_zero);
        } else {
            exposureText.setText(getResources().getString(StringIds.exposure_value, exposureLevel));
        }
    }

    /**
     * Offset 0 shows the default label; otherwise the value is the zoom range's lower bound plus
     * (offset + 20) / 20 times the slider scale, e.g. lower 1, scale 0.5 and offset 20 give 1 + 2
     * * 0.5 = 2. Any non-zero offset needs zoomSlider to exist.
     */
    protected void updateZoomText(float offsetFloat) {
        if (offsetFloat == 0) {
            exposureText.setText(StringIds.zoom_default);
        } else {
            float displayedZoom = ((Float) zoomSlider.getRange().getLower()) + ((offsetFloat + 20.0f) / 20.0f * zoomSlider.getScale());
            exposureText.setText(getResources().getString(StringIds.zoom_value, displayedZoom));
        }
    }

    /**
     * Restarts the counter from now, shows zero seconds in bold with the highlight colour, and
     * runs the refresh task after 250 ms; that task then reposts itself.
     */
    @Override
    public void reset() {
        recordingStartMillis = System.currentTimeMillis();
        elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, 0));
        elapsedText.setTextColor(getResources().getColor(MiscResourceIds.miscIdFirst));
        elapsedText.setTypeface(null, Typeface.BOLD);

        elapsedText.postDelayed(elapsedTimeTask, 250);
    }

    /**
     * Clears the toggle button's selection and enables it only when the argument is true; the
     * controller's exposure lock is not touched.
     */
    @Override
    public void setFocusLocked(boolean locked) {
        toggleButton.setSelected(false);
        toggleButton.setEnabled(locked);
    }

    /**
     * Zoom slider: progress p becomes zoom (p + 20) / 20, so 0 gives 1.0 and 20 gives 2.0. Focus
     * slider: setFlashMode gets the rounded progress minus the absolute rounded lower bound, so
     * progress 5 with lower -3 sends 2. Any other control is ignored.
     */
    @Override
    public void onSliderProgress(SliderControl slideControl, float progress) {
        if (slideControl == zoomSlider) {
            seekBar.setProgress(Math.round(progress));
            clearOverlay();
            cameraController.setZoom((progress + 20) / 20f);
            updateZoomText(progress);
        } else if (slideControl == focusSlider) {
            seekBar.setProgress(Math.round(progress));
            int flashIndex =  Math.round(progress) - Math.abs(Math.round((Float) slideControl.getRange().getLower()));

            clearOverlay();

            cameraController.setFlashMode(flashIndex);
            showExposure(slideControl.getSteps(), Math.round(progress), Math.round((Float) slideControl.getRange().getLower()));
        }
    }

    /**
     * Removing first keeps a single pending hide, so each call pushes the hide back to 2 s from
     * now.
     */
    @Override
    public void scheduleHideBar() {
        handler.removeCallbacks(hideBarTask);
        handler.postDelayed(hideBarTask, 2000);
    }

    /**
     * Returns the elapsed label to white, normal weight; the refresh task is not stopped here.
     */
    @Override
    public void onPause() {
        elapsedText.setTextColor(getResources().getColor(android.R.color.white));
        elapsedText.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void setRecordingEnabled(boolean enable) {
        focusAllowed = enable;
    }

    /**
     * Hides the ring at once and also queues another hide 750 ms later; hides queued earlier are
     * not removed.
     */
    @Override
    public void clearOverlay() {
        focusRing.setVisibility(View.INVISIBLE);
        handler.postDelayed(hideFocusTask, 750);
    }

    /**
     * Shows the plain focus ring at 1.5x scale and animates it down to normal size over 250 ms.
     */
    @Override
    public void showHint() {
        Log2.debug("ViewCameraControls", "startFocusing");
        focusRing.setBackground(focusDrawable);
        focusRing.setScaleX(1.5f);
        focusRing.setScaleY(1.5f);
        focusRing.animate().scaleX(1).scaleY(1).setDuration(250);
        focusRing.setVisibility(View.VISIBLE);
    }

    @Override
    public WindowInsets onApplyWindowInsets(@androidx.annotation.NonNull WindowInsets insets) {
        // fall back to match-parent params and keep the view below the system bar
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        layoutParams = layoutParams == null ? new ViewGroup.MarginLayoutParams(-1, -1) : layoutParams;
        // A 24 px top inset gives a 24 px top margin; the other margins are kept.
        layoutParams.topMargin = insets.getSystemWindowInsetTop();
        setLayoutParams(layoutParams);
        return super.onApplyWindowInsets(insets);
    }

    /**
     * The touch handler was created before layout, when the size is 0 by 0, so it gets the real
     * size after every layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        touchHandler.setViewSize(getWidth(), getHeight());
    }

    /**
     * While enabled, each event reaches both the gesture detector and the touch handler; the
     * return value is always FrameLayout's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            gestureDetector.onTouchEvent(event);
            touchHandler.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows the ring with the success or failure drawable, then hides it after 750 ms.
     */
    @Override
    public void setMirrored(boolean success) {
        Log2.debug("ViewCameraControls", "endFocusing " + success);
        focusRing.setVisibility(View.VISIBLE);
        focusRing.setBackground(success ? focusSuccessDrawable : focusFailDrawable);
        handler.postDelayed(hideFocusTask, 750);
    }

    /**
     * Enables the capture button only when the argument is true.
     */
    @Override
    public void setMuted(boolean muted) {
        captureButton.setEnabled(muted);
    }

    /**
     * A null range counts as 0..0. A slider is built only when upper exceeds lower: -3..3 gives
     * offset 3, upper 3 and 6 steps, and it is handed to the touch handler. Otherwise any existing
     * focusSlider stays in place.
     */
    @Override
    public void setFpsRange(Range fpsRange) {
        int lower = 0;
        int upper = 0;
        if (fpsRange != null) {
            lower = (Integer) fpsRange.getLower();
            upper = (Integer) fpsRange.getUpper();
        }

        Range<Float> floatRange = new Range<Float>((float) lower, (float) upper);
        int range = upper - lower;
        int offsetInt = Math.abs(lower);
        hasExposureRange = upper > lower;
        if (hasExposureRange) {
            focusSlider = new SliderControl(this, offsetInt, upper, range, floatRange);
            touchHandler.setFocusSlider(focusSlider);
        }
    }

    /**
     * Redraws the shared bar for whichever slider changed, from its current progress; for the
     * exposure slider the rounded lower bound serves as minAbs.
     */
    @Override
    public void updateSliderDisplay(SliderControl slideControl) {
        if (slideControl == zoomSlider) {
            showZoom(slideControl.getSteps(), Math.round(slideControl.getProgress()));
        } else if (slideControl == focusSlider) {
            showExposure(slideControl.getSteps(), Math.round(slideControl.getProgress()), Math.round((Float) slideControl.getRange().getLower()));
        }
    }

    @Override
    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    @Override
    public void setOverlay(CameraDrawerOverlay overlay) {
        this.overlay = overlay;
    }

    /**
     * The slider gets 20 steps per unit of zoom above 1x, truncated: maxZoom 4 gives 60 steps and
     * 2.57 gives 31. A maxZoom of 1 or less builds no slider.
     */
    @Override
    public void applyZoom(float maxZoom, Range range) {
        float floatRange = maxZoom - 1;
        int range1 = (int) (floatRange * 20);
        hasZoomRange = maxZoom > 1.0;
        if (hasZoomRange) {
            Log2.debug("ViewCameraControls", "configureZoom 0 " + maxZoom + " -> " + range1 + " " + range);
            zoomSlider = new SliderControl(this, 0, maxZoom, range1, range);
            touchHandler.setZoomSlider(zoomSlider);
        }
    }

    /**
     * Needs focusAllowed and a hidden ring. With a 1080 x 1920 screen and a 200 px wide bottom
     * bar, x must be 51 to 879 and y above the top bar's bottom and at most 1869.
     */
    protected void focusAt(int xCoordinate, int yCoordinate, boolean isDoubleTap) {
        Log2.debug("ViewCameraControls", "setFocus " + isDoubleTap);

        // only taps inside the preview area, clear of the bars and screen edges, set the focus
        if (!focusAllowed
                || focusRing.getVisibility() != View.INVISIBLE
                || xCoordinate <= 50
                || xCoordinate >= screenSize.x - bottomBar.getWidth()
                || yCoordinate <= topBar.getBottom()
                || yCoordinate >= screenSize.y - 50) {
            return;
        }

        // Centres the ring on the tap by setting its left and top margins to the tap point minus
        // half its size: a 100 px ring at x 500 gets a left margin of 450.
        ViewGroup.MarginLayoutParams focusLayoutParams = (ViewGroup.MarginLayoutParams) focusRing.getLayoutParams();
        focusLayoutParams.setMargins(xCoordinate - (focusRing.getWidth() / 2),
                yCoordinate - (focusRing.getHeight() / 2),
                focusLayoutParams.rightMargin, focusLayoutParams.bottomMargin);
        focusRing.requestLayout();

        // The ring is moved here but not made visible.
        cameraController.focusAt(new Point(xCoordinate, yCoordinate), 200, isDoubleTap);
    }

    /**
     * Runs from the constructor while width and height are still 0. The layout must contain every
     * looked-up id, since the views are used without null checks; the exposure text and seek bar
     * are looked up inside the exposure bar, and the elapsed text inside the top bar.
     */
    protected void initViews() {
        Context context = getContext();
        gestureDetector = new GestureDetectorCompat(context, new CameraGestureListener());
        touchHandler = new ViewTouchHandler(this, getWidth(), getHeight());
        timeBuilder = new StringBuilder();
        screenSize = DisplayUtil.getScreenSize(context);

        // With attachToRoot true, inflate returns this view itself, so setClickable applies to it.
        View rootView = LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        rootView.setClickable(true);

        exposureBar = rootView.findViewById(IdRes.exposure_bar);
        exposureText = exposureBar.findViewById(IdRes.exposure_text);

        topBar = rootView.findViewById(IdRes.top_bar);
        elapsedText = topBar.findViewById(IdRes.elapsed_text);

        seekBar = exposureBar.findViewById(IdRes.seek_bar);

        focusRing = rootView.findViewById(IdRes.focus_ring);

        bottomBar = rootView.findViewById(IdRes.bottom_bar);
        toggleButton = rootView.findViewById(IdRes.toggle_button);
        captureButton = rootView.findViewById(IdRes.capture_button);
        resetButton = rootView.findViewById(IdRes.reset_button);
        switchButton = rootView.findViewById(IdRes.switch_button);

        focusDrawable = context.getDrawable(DrawableIds.focus);
        focusSuccessDrawable = context.getDrawable(DrawableIds.focus_success);
        focusFailDrawable = context.getDrawable(DrawableIds.focus_fail);

        // The no-argument Handler posts to the looper of the thread that builds the view.
        handler = new Handler();
        hideBarTask = new Runnable() {
            @Override
            public void run() {
                exposureBar.setVisibility(View.GONE);
            }
        };

        hideFocusTask = new Runnable() {
            @Override
            public void run() {
                focusRing.setVisibility(View.INVISIBLE);
            }
        };

        // Shows whole seconds, e.g. 75 s as 01:15, and reposts every 250 ms only while the
        // controller reports flash support; once it reports false the counter stops.
        elapsedTimeTask = new Runnable() {
            @Override
            public void run() {
                long current = System.currentTimeMillis();
                elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, (current - recordingStartMillis) / 1000));

                if (cameraController.isFlashSupported()) {
                    elapsedText.postDelayed(elapsedTimeTask, 250);
                }
            }
        };

        // Each button first closes the drawer unless the user is dragging it, then performs its
        // own action.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!overlay.isDrawerDragging()) {
                    overlay.closeDrawer();
                }
                toggleRecording();
            }
        });

        // Flips the button's selected state and passes the new state on.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                if (!overlay.isDrawerDragging()) {
                    overlay.closeDrawer();
                }
                setToggleState(selected);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!overlay.isDrawerDragging()) {
                    overlay.closeDrawer();
                }
                resetLevels();
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!overlay.isDrawerDragging()) {
                    overlay.closeDrawer();
                }
                // The switch button only cancels focus on the controller.
                cameraController.cancelFocus();
            }
        });
    }

    /**
     * A tap while the drawer is enabled and open only closes it; otherwise it focuses, with double
     * taps flagged.
     */
    protected class CameraGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(@NonNull MotionEvent event) {
            if (overlay.isDrawerEnabled() && overlay.isOverlayVisible()) {
                overlay.closeDrawer();
            } else {
                focusAt((int) event.getX(), (int) event.getY(), true);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
            if (overlay.isDrawerEnabled() && overlay.isOverlayVisible()) {
                overlay.closeDrawer();
            } else {
                focusAt((int) event.getX(), (int) event.getY(), false);
            }
            return true;
        }

        /**
         * Returning true from onDown lets the detector go on to report single and double taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }
}
