/*
 * Horizontal drag-and-resize container whose children are picked by touch and moved by a
 * ViewDragHelper. A GestureDetector routes taps and double taps to focus changes, and a long press
 * on a wide enough child selects and activates it. A later ACTION_DOWN on that selected child
 * starts a capture in onInterceptTouchEvent, and onTouchEvent then feeds moves to the helper. The
 * helper's callback clamps positions through the subclass bounds, reports moves to onMove, and
 * resets state in onDrop on release. Subclasses supply getLeftBound, getRightBound and onMove.
 */
package com.weldavia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

import com.feelmatic.trial.R;

import app.log.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DraggableContainerLayout extends FrameLayout {
    private static boolean debugEnabled = false;
    /**
     * Drag modes held in dragState: idle, plain move of the selected child, or a resize from its
     * left or right edge.
     */
    protected static int STATE_IDLE = 0;
    protected static int STATE_SELECTED = 1;
    protected static int EDGE_LEFT = 2;
    protected static int EDGE_RIGHT = 3;
    protected int dragState = STATE_IDLE;
    protected androidx.customview.widget.ViewDragHelper dragHelper;
    /**
     * Set only by onEdit after a long press; taps move focus without assigning it.
     */
    private DraggableItemView selectedView;
    /**
     * Holds the last event passed to the helper during a drag and is cleared on up, cancel and
     * drop.
     */
    protected MotionEvent lastEvent;
    protected GestureDetector gestureDetector;
    /**
     * Snapshot of children sorted by left edge, refreshed by captureChildren each time a drag or
     * edit starts.
     */
    protected List<View> childViews = new ArrayList<>();
    /**
     * Width in pixels of the touch zone at each edge of the selected child that switches to a
     * resize mode.
     */
    protected int edgeSize;
    /**
     * Children narrower than this cannot be selected by a long press.
     */
    protected int minWidth;

    public DraggableContainerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrag(context);
    }

    /**
     * Aborting the helper first stops any drag in progress before the selection is dropped;
     * dragState is left as it is.
     */
    protected void deselectView() {
        if(debugEnabled)
            Log2.debug("FragmentContainerDraggable", "deselectView " + selectedView);
        dragHelper.abort();
        if (selectedView != null) {
            selectedView.setActivated(false);
            selectedView.clearFocus();
            selectedView = null;
        }
    }

    /**
     * Subclasses return the smallest left coordinate a child may take; clampPosition uses it as
     * the lower limit.
     */
    protected abstract int getLeftBound(View child);

    protected abstract int getRightBound(View child);

    private View findViewAt(MotionEvent event) {
        final View child = dragHelper.findTopChildUnder((int) event.getX(), (int) event.getY());
        return child;
    }

    /**
     * Focus moves to the tapped child, or to the container when the tap missed every child, after
     * any earlier selection is cleared.
     */
    private void selectView(View view) {
        deselectView();
        if (view != null) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
            view.requestFocus();
        }
        else
            requestFocus();
    }

    @Override
    public void addView(View child) {
        // Only this one-argument overload installs the focus listener below.
        super.addView(child);
        // an active child that loses focus gets deselected
        child.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Only the activated (selected) child triggers a deselect, so focus changes on
                    // other children leave the selection alone.
                    if (v.isActivated()) {
                        deselectView();
                    }
                }
            }
        });
    }

    protected abstract void onMove(View changedView, int left, int dx);

    /**
     * Only DraggableItemView children whose canDrag returns true can be captured; all other views
     * return false.
     */
    protected boolean canStartDrag(View view, int id) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "canStartDrag");
        if (view instanceof DraggableItemView) {
            return ((DraggableItemView) view).canDrag();
        }
        return false;
    }

    /**
     * Example with bounds 0 to 500: a requested left of -30 becomes 0, 620 becomes 500, and 250
     * stays 250.
     */
    protected int clampPosition(View view, int pos) {
        int min = getLeftBound(view);
        int max = getRightBound(view);
        return Math.min(Math.max(pos, min), max);
    }

    /**
     * Optional callback to limit maximum bounds of movable view
     */
    protected int limitPosition(View view, int pos) {
        return pos;
    }

    protected void initDrag(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        Resources resources = context.getResources();
        // Sensitivity 1f is the helper's default touch-slop scale.
        dragHelper = androidx.customview.widget.ViewDragHelper.create(this, 1f, new DragCallback());

        float density = resources.getDisplayMetrics().density;
        // Converts 20dp to pixels with rounding; at density 2.625 this gives 20 * 2.625 + 0.5 =
        // 53.
        edgeSize = (int) (20 * density + 0.5f);
        minWidth = (int) resources.getDimension(R.dimen.editor_asset_min_width);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * onClick event performed after gesture recognition
     */
    protected void onTap(View view, MotionEvent event) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "onClick");
        selectView(view);
    }

    /**
     * onDoubleClick event performed after gesture recognition
     */
    protected void onDoubleTapView(View view, MotionEvent event) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "onDoubleClick");
        selectView(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "onInterceptTouchEvent " + ev.getPointerCount());
        // Multi-touch events are ignored here entirely.
        if (ev.getPointerCount() == 1) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (selectedView != null) {
                        View targetView = findViewAt(ev);
                        // A drag starts only when the touch lands on the child that is already
                        // selected; touches elsewhere leave state untouched.
                        if (selectedView == targetView) {
                            captureChildren();
                            dragState = STATE_SELECTED;
                            // test for resize edges
                            if (selectedView.canEdit()) {
                                // Example with edgeSize 53 and the child spanning 100 to 400: x
                                // below 153 picks EDGE_LEFT, x above 347 picks EDGE_RIGHT,
                                // anything between stays STATE_SELECTED.
                                if (ev.getX() < selectedView.getLeft() + edgeSize) {
                                    dragState = EDGE_LEFT;
                                }
                                else if (ev.getX() > selectedView.getRight() - edgeSize) {
                                    dragState = EDGE_RIGHT;
                                }
                            }
                            // Stops ancestors from stealing the gesture while the helper holds the
                            // child.
                            requestDisallowInterceptTouchEvent(true);
                            dragHelper.captureChildView(selectedView, -1);
                        }
                    }
                    else {
                        Log2.debug("FragmentContainerDraggable", "target changed ");
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Cancelling resets the helper's tracking so the next down starts fresh.
                    dragHelper.cancel();
                    lastEvent = null;
                    break;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            // Events the gesture detector consumes do not reach the helper.
            if (!gestureDetector.onTouchEvent(event)) {
		        // if something is selected
                if (dragState != STATE_IDLE) {
                    // helper is dragging
                    if (dragHelper.getViewDragState() == 1) {
                        lastEvent = event;
                        dragHelper.processTouchEvent(event);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Subclasses overriding this should keep the reset so the next drag begins idle.
     */
    protected void onDrop(View view) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "onDrop");
        dragState = STATE_IDLE;
        lastEvent = null;
    }

    protected void onEdit(View view, boolean canEdit, MotionEvent event) {
        if (debugEnabled)
            Log2.debug("FragmentContainerDraggable", "onEdit");
        // Any earlier selection is dropped even when the new view cannot be edited.
        deselectView();
        if ((view != null) && canEdit) {
            selectedView = (DraggableItemView) view;
            selectedView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
            selectedView.requestFocus();
            captureChildren();
            selectedView.setActivated(true);
            dragState = STATE_SELECTED;
            // Passing the long-press event to the helper lets the same finger continue straight
            // into a drag.
            dragHelper.processTouchEvent(event);
        }
    }

    /**
     * Called at the start of every drag or edit so childViews reflects the current layout order by
     * left edge.
     */
    protected void captureChildren() {
        childViews.clear();
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View view = getChildAt(i);
            childViews.add(view);
        }

        Collections.sort(childViews, new Comparator() {
            public int compareLeft(View view1, View view2)
            {
                // Equal left edges compare as -1, so this comparison never reports two views as
                // equal.
                if(view1.getLeft() <= view2.getLeft())
                    return -1;
                else
                    return 1;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareLeft((View) o1, (View) o2);
            }
        });
    }

    /**
     * Bridges ViewDragHelper to the container: horizontal positions go through clampPosition,
     * moves through onMove, and release through onDrop.
     */
    private class DragCallback extends androidx.customview.widget.ViewDragHelper.Callback {
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return clampPosition(child, left);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Example with a 1080-pixel container and a 300-pixel child: range is 780 before
            // limitPosition; a nonzero range lets the helper treat the child as horizontally
            // draggable.
            int maxX = getWidth() - child.getWidth();
            maxX = limitPosition(child, maxX);
            return maxX;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if(debugEnabled)
                Log2.debug("FragmentContainerDraggable", "onViewPositionChanged " + left + " " + dx);
            onMove(changedView, left, dx);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (debugEnabled)
                Log2.debug("FragmentContainerDraggable", "onViewReleased");
            onDrop(releasedChild);
            // Lets ancestors intercept again once the drag ends.
            requestDisallowInterceptTouchEvent(false);
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (canStartDrag(child, pointerId)) {
                // Moving the captured child to the end of the child list draws it above its
                // siblings during the drag.
                child.bringToFront();
                requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return false;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (debugEnabled)
                Log2.debug("FragmentContainerDraggable", "onDoubleTap");
            onDoubleTapView(findViewAt(event), event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (debugEnabled)
                Log2.debug("FragmentContainerDraggable", "onLongPress");
            View view = findViewAt(event);
            // The width check means a long press on a child narrower than minWidth deselects
            // without selecting anything.
            boolean canEdit = view != null && view.getWidth() >= minWidth;
            onEdit(view, canEdit, event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (debugEnabled)
                Log2.debug("FragmentContainerDraggable", "onSingleTapConfirmed");
            onTap(findViewAt(event), event);
            return true;
        }
    }
}
