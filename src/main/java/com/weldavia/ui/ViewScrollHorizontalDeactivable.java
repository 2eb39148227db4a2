/*
 * Horizontal scroll view that takes no focus, keeps its left offset within a range, and reports
 * in-range scroll changes to a listener only while marked active. The three focus overrides
 * swallow focus requests, onScrollChanged clamps the offset and notifies, and setSilentScrollX
 * turns reporting off around a programmatic scroll. While the view is disabled, touches are not
 * intercepted and scroll changes are neither clamped nor reported.
 */
package com.weldavia.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class ViewScrollHorizontalDeactivable extends HorizontalScrollView {
    /**
     * No setter exists, so the lower bound stays 0.
     */
    private int minScrollX = 0;
    private int maxScrollX = Integer.MAX_VALUE;

    private ScrollListener scrollListener;

    /**
     * Starts false, so no scroll is reported until setActive(true) or setSilentScrollX runs.
     */
    private boolean active;

    public ViewScrollHorizontalDeactivable(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewScrollHorizontalDeactivable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * An empty focusables list, together with the ignored child focus requests, keeps this view
     * and its children out of focus navigation.
     */
    public ArrayList getFocusables(int p1) {
        return new ArrayList();
    }

    public void requestChildFocus(View child, View focused) {
    }

    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int lPix, int tPix, int oldlPix, int oldtPix) {
        super.onScrollChanged(lPix, tPix, oldlPix, oldtPix);
        if (!isEnabled()) {
            return;
        }
        // Example: with maxScrollX 500, an offset of 620 is set back to 500, and the out-of-range
        // offset itself is never passed to the listener.
        if (lPix < minScrollX || lPix > maxScrollX) {
            int scrollX = lPix < minScrollX ? minScrollX : maxScrollX;
            setScrollX(scrollX);
        }
        else if (active) {
            if (scrollListener != null) {
                scrollListener.onScrolled(this, lPix, oldtPix);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMaxScroll(int max) {
        maxScrollX = max;
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setSilentScrollX(int scrollX) {
        // Afterwards active is true, whatever it was before the call.
        setActive(false);
        setScrollX(scrollX);
        setActive(true);
    }

    //-----------------------------------------------------
    // Interface definitions

    public interface ScrollListener {
        public void onScrolled(View scrollviewTimeline, int lPix, int oldtPix);
    }
}
