package controls;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Gestures on the camera controls: a pinch moves the zoom slider, a vertical drag the exposure slider (the whole
 * width or height of the view covers every step). The view hears them as SliderListener and CameraRangeListener.
 */
public class ViewTouchHandler implements View.OnTouchListener {

    private final View view;
    private final int touchSlop;
    private int width, height;
    private SliderControl focusSlider, zoomSlider;
    private SliderControl active;
    private float startY, startSpan, startProgress;

    public ViewTouchHandler(View view, int width, int height) {
        this.view = view;
        this.width = width;
        this.height = height;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setFocusSlider(SliderControl slider) {
        focusSlider = slider;
    }

    public void setZoomSlider(SliderControl slider) {
        zoomSlider = slider;
    }

    private float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void begin(SliderControl slider) {
        active = slider;
        startProgress = slider.getProgress();
        ((SliderListener) view).updateSliderDisplay(slider);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                active = null;
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (zoomSlider != null && event.getPointerCount() == 2) {
                    startSpan = span(event);
                    begin(zoomSlider);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active == zoomSlider && active != null && event.getPointerCount() >= 2 && width > 0) {
                    active.setProgress(startProgress + (span(event) - startSpan) / width * active.getSteps());
                } else if (event.getPointerCount() == 1 && focusSlider != null && height > 0) {
                    float dy = startY - event.getY();
                    if (active == null && Math.abs(dy) > touchSlop) {
                        begin(focusSlider);
                    }
                    if (active == focusSlider) {
                        active.setProgress(startProgress + dy / height * active.getSteps());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (active != null) {
                    active = null;
                    ((CameraRangeListener) view).scheduleHideBar();
                }
                break;
        }
        return active != null;
    }
}
