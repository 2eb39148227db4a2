/*
 * Draws a horizontal time ruler that keeps the current time at the horizontal centre of the view
 * and scrolls the tick marks past it. setPixelForMs sets the zoom and from it picks the labelled
 * tick step, the sub-tick count and both spacings. setTime moves the ruler, and onLayout fixes the
 * vertical positions of the labels and lines from the text metrics. onDraw walks ticks from time 0
 * rightwards, drawing a minute:second label, a long tick and a row of short sub-ticks for each
 * tick that can be seen.
 */
package com.weldavia.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.feelmatic.trial.R;

public class ViewTimes extends View {

    private final float m_density;
    private final Paint m_tickPaint;
    private final Paint m_textPaint;
    private final float m_textSize;
    private final Paint m_subTickPaint;

    /**
     * Defaults stay in effect until setPixelForMs replaces the step, subdivision and spacing
     * fields together.
     */
    private float m_pixelPerMs = 0.05f;        // how many pixels for each ms

    private long m_stepMs = 1000;               // time between ticks in ms
    private long m_subdivisions = 100;           // number of sub tick intervals

    private float m_tickSpacing = 250f;          // pixels between ticks
    private float m_subTickSpacing = 5f;
    private float m_startX;                      // x position of the first tick
    private float m_tickTime;                    // time of the tick being drawn
    private String m_time;

    private int m_x = 0;
    private int m_y = 0;
    private int m_tickTop;
    private int m_bottom = 0;
    private int m_subBottom;
    private int m_subTop;
    private long m_time1 = 0;           // current time

    public ViewTimes(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTimes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        m_density = res.getDisplayMetrics().density;
        m_tickPaint = new Paint();
        m_tickPaint.setColor(res.getColor(R.color.color_white));
        m_tickPaint.setStrokeWidth(2);
        m_tickPaint.setStyle(Paint.Style.STROKE);

        m_textPaint = new Paint();
        m_textPaint.setAntiAlias(true);
        m_textPaint.setColor(res.getColor(R.color.color_white));

        m_textSize = res.getDimension(R.dimen.editor_time_text_size);
        m_textPaint.setTextSize(m_textSize);

        m_subTickPaint = new Paint();
        m_subTickPaint.setAntiAlias(true);
        m_subTickPaint.setColor(res.getColor(R.color.color_white));
    }

    /**
     * Wraps at one hour and shows minutes without padding. Example: 3,725,000 ms leaves 125,000 ms
     * after the hour modulo, which prints as "2:05".
     */
    public static String formatTime(long time) {
        time %= 60 * 60 * 1000;
        int minutes = (int) (time / (60 * 1000));
        time %= 60 * 1000;
        int seconds = (int) (time / 1000);

        return String.format("%01d:%02d", minutes, seconds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();

        if (w <= 0 || m_tickSpacing <= 0)
            return;

        // Places time 0 so that m_time1 falls at the centre. Example: width 1000, time 4000 ms and
        // 0.05 px/ms put the zero tick at 500 - 200 = 300.
        float x = (w / 2.0f) - (m_time1 * m_pixelPerMs);
        m_startX = x;
        m_tickTime = 0;

        // Stops once a tick lies past the right edge, so only ticks up to the visible width are
        // visited.
        while (x <= w) {

            // Ticks more than one spacing left of the view are skipped but still advance the time,
            // so labels stay multiples of m_stepMs. Sub-ticks of the last skipped tick can reach
            // into view.
            if (x >= -m_tickSpacing) {
                m_time = formatTime((long) m_tickTime);
                m_x = (int) (x - m_textPaint.measureText(m_time) / 2);
                canvas.drawText(m_time, m_x, m_y, m_textPaint);
                canvas.drawLine(x, m_tickTop, x, m_bottom, m_tickPaint);
                // Starts at 1 because the long tick already marks offset 0, giving m_subdivisions
                // - 1 short ticks between long ticks.
                for (int i = 1; i < m_subdivisions; i++) {
                    int sub_tick = (int) ((i * m_subTickSpacing) + x);
                    canvas.drawLine(sub_tick, m_subTop, sub_tick + 1, m_subBottom, m_subTickPaint);
                }
            }

            m_tickTime += m_stepMs;
            x += m_tickSpacing;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Ascent is negative, so subtracting descent plus ascent centres the text baseline
        // vertically.
        m_y = (int) ((bottom - top - (m_textPaint.descent() + m_textPaint.ascent())) / 2);

        float ftheight = m_textPaint.descent() + m_textPaint.ascent();
        m_bottom = bottom - 3 - (int) ftheight;
        m_subBottom = m_bottom;
        // Sub-ticks start 12 px lower than main ticks and both end at m_bottom, so sub-ticks are
        // drawn shorter.
        m_tickTop = m_y + 8;
        m_subTop = m_y + 20;
    }

    public void setPixelForMs(float value) {
        m_pixelPerMs = value;
        // s is the zoom in density-independent pixels per second. Each band picks a step that
        // keeps labels spread out as the zoom changes.
        float s = 1000 * m_pixelPerMs / m_density;

        if (s < 0.5) {
            m_stepMs = 240000;
            m_subdivisions = 4;
        } else if (s < 1) {
            m_stepMs = 120000;
            m_subdivisions = 4;
        } else if (s < 2) {
            m_stepMs = 60000;
            m_subdivisions = 6;
        } else if (s < 3) {
            m_stepMs = 30000;
            m_subdivisions = 6;
        } else if (s < 6) {
            m_stepMs = 15000;
            m_subdivisions = 5;
        } else if (s < 12) {
            m_stepMs = 10000;
            m_subdivisions = 5;
        } else if (s < 24) {
            m_stepMs = 5000;
            m_subdivisions = 5;
        } else if (s < 48) {
            m_stepMs = 2000;
            m_subdivisions = 4;
        } else {
            m_stepMs = 1000;
            m_subdivisions = 10;
        }

        // Example: density 2 and 0.05 px/ms give s = 25, which falls in the 2000 ms band with 4
        // subdivisions, so ticks are 100 px apart and sub-ticks 25 px apart.
        m_tickSpacing = m_stepMs * m_pixelPerMs;
        m_subTickSpacing = m_tickSpacing / m_subdivisions;
        invalidate();
    }

    public void setTime(long time) {
        m_time1 = time;
        invalidate();
    }
}
