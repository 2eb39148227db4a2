/*
 * Scroll view that turns two-finger gestures into a pinch zoom factor while leaving other touches
 * to its normal scrolling. Events with exactly two pointers are claimed in onInterceptTouchEvent
 * and fed to a ScaleGestureDetector in onTouchEvent. The inner listener multiplies zoomFactor by
 * each scale step and keeps it at or above minZoom. It reports start, change and end to the
 * optional TimelineMoveCallback, while setZoomFactor and setMinZoom let the owner seed the running
 * factor and its floor.
 */
package com.weldavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.widget.NestedScrollView;

import app.log.Log2;
import timeline.TimelineMoveCallback;

public class ViewNestedScrollZoomable extends NestedScrollView {
    private static String TAG = "ViewScrollableZoomable";

    /**
     * Lower bound applied only inside onScale; setting it does not re-clamp the current
     * zoomFactor.
     */
    private float minZoom = 1f;
    /**
     * Running zoom, multiplied by each scale step, with no upper bound.
     */
    private float zoomFactor = 1f;
    private ScaleGestureDetector scaleDetector;

    private TimelineMoveCallback zoomCallback;

    public ViewNestedScrollZoomable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleDetector(context);
    }

    private void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
    }

    // -------------------------------------------------------------
    // Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of a two-pointer gesture to this view's onTouchEvent
        // instead of its children.
        if (ev.getPointerCount() == 2) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        // Only events with exactly two pointers reach the detector; events with one pointer or
        // three or more go to normal scrolling.
        if (pointerCount == 2) {
            scaleDetector.onTouchEvent(ev);
            return true;
        }
        else {
            return super.onTouchEvent(ev);
        }
    }

    // -------------------------------------------------------------
    // Public

    public void setMinZoom(float minZoom) {
        Log2.debug(TAG, "setMinZoom " + minZoom + " " + zoomFactor);
        this.minZoom = minZoom;
    }

    public void setZoomCallback(TimelineMoveCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
    }

    public void setZoomFactor(float zoomFactor) {
        Log2.debug(TAG, "setZoomFactor " + zoomFactor);
        this.zoomFactor = zoomFactor;
    }
    // -------------------------------------------------------------
    // Pinch Zoom

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (zoomCallback != null) {
                zoomCallback.onZoomStart();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (zoomCallback != null) {
                zoomCallback.onZoomEnd();
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: zoomFactor 1.0, minZoom 1.0 and a pinch step of 0.8 give 0.8, which the
            // floor raises back to 1.0; a step of 1.25 from 1.0 gives 1.25.
            zoomFactor *= detector.getScaleFactor();
            zoomFactor = Math.max(minZoom, zoomFactor);

            if (zoomCallback != null) {
                zoomCallback.onZoomChanged(ViewNestedScrollZoomable.this, zoomFactor);
            }
            return true;
        }
    }
}
