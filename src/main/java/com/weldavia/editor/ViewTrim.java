/*
 * Draws a trim bar in which values from 0 to maxValue map linearly onto a horizontal track, with
 * triangle handles above it marking a selected start and end. Outside the selection the track area
 * is dimmed, and an optional progress line is drawn. Touch drags of a handle move it within the
 * track and the other handle, report progress through TrimListener, and commit startValue and
 * endValue when the finger lifts. Range mode shows and drags both handles. Otherwise only the
 * start handle acts and a thin bar marks its position. onLayout must set the track before values
 * can be turned into pixels.
 */
package com.weldavia.editor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.feelmatic.trial.R;

import app.resources.ResourceStyleables;

public class ViewTrim extends View {

    /**
     * Mode arguments are 1 for the start handle and 2 for the end handle, matching hitTest.
     */
    public interface TrimListener {
        public void onTap(int progress);

        public void onDragStart();

        void onDragMove(int mode, int value);

        public void onDragEnd(int mode, int minValue, int maxValue);
    }

    protected Rect m_trackRect;
    protected Paint m_trackPaint;
    protected int maxValue;
    private final Paint m_selectedPaint;
    private final Paint m_progressPaint;

    protected Rect m_selectedRect;
    protected Paint m_selectedBorderPaint;
    private int startValue;
    private int endValue;

    /**
     * Left edges of the handle bitmaps. A handle's centre, which points at its value, is this plus
     * handleHalfWidth.
     */
    private int m_startX;
    private int m_endX;

    private int m_dragMode = 0;

    protected int m_dragOffset;
    protected boolean m_dragging;

    protected int borderWidth;

    private final Bitmap handleBitmap;

    private final int handleHeight;

    private final int handleHalfWidth;
    private final int handleWidth;

    private final Rect m_leftDimRect;
    private final Rect m_rightDimRect;
    private final Rect m_leftBarRect;
    private final Rect m_progressRect;
    private final Paint m_dimPaint;
    /**
     * -1 means no progress line is drawn.
     */
    protected int progress = -1;

    protected TrimListener listener;

    private boolean rangeMode = true;

    public ViewTrim(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ViewTrim(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Resources resources = getResources();
        m_trackRect = new Rect();
        m_trackPaint = new Paint();
        m_trackPaint.setColor(0xFFFFFFFF);

        m_selectedPaint = new Paint();
        m_progressPaint = new Paint();
        m_progressPaint.setColor(-16711681);

        m_selectedRect = new Rect();
        m_selectedBorderPaint = new Paint();

        startValue = 0;
        endValue = 0;
        m_startX = 0;
        m_endX = 0;

        handleBitmap = BitmapFactory.decodeResource(resources, R.drawable.triangle_trim);
        handleHeight = handleBitmap.getHeight();
        handleWidth = handleBitmap.getWidth();
        handleHalfWidth = handleWidth / 2;

        m_leftDimRect = new Rect();
        m_rightDimRect = new Rect();
        m_leftBarRect = new Rect();
        m_progressRect = new Rect();
        m_dimPaint = new Paint();
        m_dimPaint.setColor(0x80000000);
        // Styleable index 0 gives the selection colour, with red as the default. Index 1 gives the
        // border thickness, with 4 px as the default. The selected fill reuses the border colour.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.RangeSeekBar, defStyleAttr, defStyleRes);
        try {
            m_selectedBorderPaint.setColor(a.getColor(0, Color.RED));
            m_selectedPaint.setColor(m_selectedBorderPaint.getColor());
            borderWidth = a.getDimensionPixelSize(1, 4);
        } catch (Exception localException1) {
            localException1.printStackTrace();
        }
        a.recycle();
    }

    /**
     * Limits a bitmap left edge so that its centre (x + quant) stays within [min, max]. Example:
     * min 10, max 410 and quant 8 give left edges from 2 to 402.
     */
    private int clamp(int x, int quant, int min, int max) {
        return Math.min(max - quant, Math.max(min - quant, x));
    }

    /**
     * Turns a handle's left edge into a value through its centre, using long arithmetic so the
     * product cannot overflow int. Example: track left 10, width 400, maxValue 60000 and edge 202
     * with quant 8 give a centre of 210 and a value of 200 * 60000 / 400 = 30000.
     */
    private int pixelToValue(int x, int quant) {
        return (int) (((long) (x + quant - m_trackRect.left) * maxValue / m_trackRect.width()));
    }

    /**
     * An end of 0 with a known maximum is treated as unset and becomes the full length.
     */
    private void init() {
        if (maxValue > 0 && endValue == 0)
            endValue = maxValue;
    }

    /**
     * Only the horizontal span of the bitmap is tested, with open bounds.
     */
    private boolean hitHandle(float x, float y, int a_offset, Bitmap a_bmp) {

        final int x2 = a_bmp.getWidth() + a_offset;

        return a_offset < x && x < x2;
    }

    private void updateLayout() {
        init();
        updatePositions();
        invalidate();
    }

    /**
     * While dragging, the handle positions come from the finger, so they are not overwritten from
     * the stored values. With no maximum the handles sit at the track ends.
     */
    private void updatePositions() {
        if (maxValue > 0) {
            final int s = valueToPixel(startValue);
            if (!m_dragging) {
                m_startX = s - handleHalfWidth;
                m_endX = valueToPixel(endValue) - handleHalfWidth;
            }
        } else {
            m_startX = m_trackRect.left - handleHalfWidth;
            m_endX = m_trackRect.right - handleHalfWidth;
        }
    }

    /**
     * The start handle is tested first, so when the handles overlap a touch picks the start
     * handle.
     */
    private int hitTest(float x, float y) {
        if (hitHandle(x, y, m_startX, handleBitmap))
            return 1;
        else if (hitHandle(x, y, m_endX, handleBitmap))
            return 2;
        else return 0;
    }


    /**
     * Inverse of pixelToValue without the half-width offset. Example: value 30000 on the track
     * above gives pixel 10 + 400 * 30000 / 60000 = 210.
     */
    public int valueToPixel(int value) {
        return m_trackRect.left + (int) (m_trackRect.width() * (long) value / maxValue);
    }

    /**
     * Layout and redraw happen only when a value actually changes.
     */
    public void setRange(int mStartValue, int mEndValue) {
        if ((startValue != mStartValue) || (endValue != mEndValue)) {
            startValue = mStartValue;
            endValue = mEndValue;
            updateLayout();
        }
    }

    public void setMaxAndRange(int m_max,int mStartValue, int mEndValue) {
        if(maxValue != m_max || startValue != mStartValue || endValue != mEndValue)
        {
            maxValue = m_max;
            startValue = mStartValue;
            endValue = mEndValue;
            updateLayout();
        }
    }



    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(m_trackRect, m_trackPaint);
        // Handles are drawn from the top edge. The track starts at handleHeight, just below them.
        canvas.drawBitmap(handleBitmap, m_startX, 0, null);
        if (rangeMode) {
            canvas.drawBitmap(handleBitmap, m_endX, 0, null);
        }
        int xStart = m_startX + handleHalfWidth;

        // A start centre at pixel 0 sets the selection's left to the track's right end and skips
        // the dim and bar.
        if (xStart != 0) {
            m_selectedRect.left = xStart;
            if (rangeMode) {
                m_leftDimRect.right = xStart;
                canvas.drawRect(m_leftDimRect, m_dimPaint);
            } else {
                // In single mode a 4 px bar in the selection colour marks the start instead of
                // dimming.
                m_leftBarRect.left = xStart;
                m_leftBarRect.right = m_selectedRect.left + 4;
                canvas.drawRect(m_leftBarRect, m_selectedPaint);
            }
        } else
            m_selectedRect.left = m_trackRect.right;

        // The end handle sits at the track's right end when its left edge equals width minus
        // handle width. In that case the selection runs to the track end and no right dim is
        // drawn.
        if (m_endX != (getWidth() - handleWidth)) {
            int xEnd = m_endX + handleHalfWidth;
            m_selectedRect.right = xEnd;
            if (rangeMode) {
                m_rightDimRect.left = xEnd;
                canvas.drawRect(m_rightDimRect, m_dimPaint);
            }
        } else
            m_selectedRect.right = m_trackRect.right;

        if (progress != -1) {
            // Draws a 2 px line centred on the progress value's pixel, scaled the same way as
            // valueToPixel.
            int progX = (m_trackRect.left + progress * m_trackRect.width() / maxValue);
            m_progressRect.left = progX - 1;
            m_progressRect.right = progX + 1;
            canvas.drawRect(m_progressRect, m_progressPaint);
        }
        // Drawn last, so the selected strip covers the track between the handle centres.
        canvas.drawRect(m_selectedRect, m_selectedBorderPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int handleOffset = (handleWidth / 2);
        // The track is inset by half a handle on each side, so a handle at either extreme is still
        // fully inside the view. Its thickness is borderWidth.
        m_trackRect.set(handleOffset, handleHeight, (right - left) - handleOffset, handleHeight + borderWidth);
        int xBorder = handleHeight + borderWidth;
        m_leftDimRect.top = xBorder;
        m_rightDimRect.top = xBorder;

        m_leftDimRect.left = handleOffset;
        m_leftDimRect.bottom = bottom;
        m_rightDimRect.right = (right - left) - handleOffset;
        m_rightDimRect.bottom = bottom;
        m_leftBarRect.top = xBorder;
        m_leftBarRect.bottom = bottom;
        m_progressRect.top = xBorder;
        m_progressRect.bottom = bottom;

        m_selectedRect.top = m_trackRect.top;
        m_selectedRect.bottom = m_trackRect.bottom;
        updateLayout();

    }

    /**
     * Touches outside both handles never start a drag. Such a touch reports a tap only when it is
     * released.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int leftMin;
        final int leftMax;
        final int rightMin;
        final int rightMax;

        int x = (int) event.getX();
        int y = (int) event.getY();
        int value;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // mouse+finger down
                m_dragMode = hitTest(x, y);
                switch (m_dragMode) {
                    case 1:
                        m_dragging = true;
                        // Keeps the finger's offset from the handle edge so the handle does not
                        // jump to the finger on the first move.
                        m_dragOffset = x - m_startX;
                        break;
                    case 2:
                        // In single mode the end handle cannot be grabbed.
                        if (rangeMode) {
                            m_dragging = true;
                            m_dragOffset = x - m_endX;
                        }
                        break;
                }
                if (m_dragging) {
                    // Stops the parent from taking over the gesture while a handle is held. This
                    // is released again on up or cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    listener.onDragStart();
                }
                // Returning true for every down keeps the later events of the gesture coming to
                // this view.
                return true;
            case MotionEvent.ACTION_CANCEL:

            // Cancel falls through to here, so an interrupted drag still commits its values. The
            // tap path checks for a real up, so a cancel never reports a tap.
            case MotionEvent.ACTION_UP: // mouse+finger up

                if (m_dragging) {
                    m_dragging = false;
                    // Values are committed only when the drag ends. During the drag, only the
                    // pixel positions change.
                    startValue = pixelToValue(m_startX, handleHalfWidth);
                    endValue = pixelToValue(m_endX, handleHalfWidth);
                    listener.onDragEnd(m_dragMode, startValue, endValue);
                    m_dragMode = 0;
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap value comes from the raw x, scaled like pixelToValue without a
                    // handle offset and without clamping.
                    listener.onTap((int) (((long) (x - m_trackRect.left) * maxValue) / m_trackRect.width()));
                }
                return true;
            case MotionEvent.ACTION_MOVE: // mouse/finger moved

                if (m_dragging) {
                    leftMin = m_trackRect.left;

                    // The start centre may not pass the end centre, and the end centre may not
                    // pass the start centre, so the two handles never cross.
                    leftMax = m_endX + handleHalfWidth;
                    rightMin = m_startX + handleHalfWidth;

                    rightMax = m_trackRect.right;
                    value = -1;
                    switch (m_dragMode) {
                        case 1:
                            m_startX = x - m_dragOffset;
                            // Limits the start edge to the end edge before the clamp, which also
                            // bounds its centre by the end centre.
                            if (m_startX > m_endX)
                                m_startX = m_endX;
                            m_startX = clamp(m_startX, handleHalfWidth, leftMin, leftMax);
                            value = pixelToValue(m_startX, handleHalfWidth);
                            break;
                        case 2: {
                            m_endX = x - m_dragOffset;

                            m_endX = clamp(m_endX, handleHalfWidth, rightMin, rightMax);
                            value = pixelToValue(m_endX, handleHalfWidth);
                        }
                    }

                    updatePositions();
                    // No callback is sent for a move that changed no handle position.
                    if (value != -1) listener.onDragMove(m_dragMode, value);
                    invalidate();

                    return true;
                }
                break;
        }
        return false;
    }



    public void setListener(TrimListener iTrimListener) {
        listener = iTrimListener;
    }

    public void setProgress(int prog) {
        progress = prog;
        invalidate();
    }

    public void setRangeMode(boolean aRange) {
        rangeMode = aRange;
        invalidate();
    }

    // split mode: the one marker at value, the end at max
    public void setSplitMarker(int value, int max) {
        setMaxAndRange(max, value, max);
    }
}
