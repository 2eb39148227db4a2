package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.haibin.calendarview.CalendarView (huanghaibin_dev CalendarView library, no artifact served):
 * a month grid that holds the selected day, marks the scheme days it was given, selects a day on tap and
 * moves between months, reporting both to its listeners. Months are 1-based as in the library.
 */
public class CalendarView extends View {
    private final java.util.Calendar selected = java.util.Calendar.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private Map<String, Calendar> schemeDates = new HashMap<>();
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthListener;

    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 40 * density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
    }

    public Calendar getSelectedCalendar() {
        return toCalendar(selected.get(java.util.Calendar.DAY_OF_MONTH));
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        this.schemeDates = schemeDates != null ? schemeDates : new HashMap<>();
        invalidate();
    }

    public void scrollToCalendar(int year, int month, int day) {
        boolean monthChanged = year != selected.get(java.util.Calendar.YEAR) || month - 1 != selected.get(java.util.Calendar.MONTH);
        selected.clear();
        selected.set(year, month - 1, day);
        onSelectionMoved(monthChanged, false);
    }

    public void scrollToPre(boolean smoothScroll) {
        moveMonth(-1);
    }

    public void scrollToNext(boolean smoothScroll) {
        moveMonth(1);
    }

    // a month change selects the first day of the new month
    private void moveMonth(int months) {
        selected.set(java.util.Calendar.DAY_OF_MONTH, 1);
        selected.add(java.util.Calendar.MONTH, months);
        onSelectionMoved(true, false);
    }

    private void onSelectionMoved(boolean monthChanged, boolean isClick) {
        invalidate();
        if (monthChanged && monthListener != null)
            monthListener.onMonthChange(selected.get(java.util.Calendar.YEAR), selected.get(java.util.Calendar.MONTH) + 1);
        if (selectListener != null)
            selectListener.onCalendarSelect(getSelectedCalendar(), isClick);
    }

    private Calendar toCalendar(int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(selected.get(java.util.Calendar.YEAR));
        calendar.setMonth(selected.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(day);
        return calendar;
    }

    // grid cell of day 1 in the displayed month
    private int firstCell() {
        java.util.Calendar first = (java.util.Calendar) selected.clone();
        first.set(java.util.Calendar.DAY_OF_MONTH, 1);
        return (first.get(java.util.Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (6 * rowHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        int offset = firstCell();
        int selectedDay = selected.get(java.util.Calendar.DAY_OF_MONTH);
        int days = selected.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = offset + day - 1;
            float cx = (cell % 7 + 0.5f) * cellWidth;
            float cy = (cell / 7 + 0.5f) * rowHeight;
            if (day == selectedDay) {
                paint.setColor(0xFF2196F3);
                canvas.drawCircle(cx, cy, rowHeight * 0.4f, paint);
            }
            if (schemeDates.containsKey(toCalendar(day).toString())) {
                paint.setColor(day == selectedDay ? Color.WHITE : 0xFFFF5722);
                canvas.drawCircle(cx, cy + rowHeight * 0.3f, rowHeight * 0.05f, paint);
            }
            paint.setColor(day == selectedDay ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(day), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int cell = (int) (event.getY() / rowHeight) * 7 + (int) (event.getX() * 7 / Math.max(1, getWidth()));
            int day = cell - firstCell() + 1;
            if (day >= 1 && day <= selected.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) {
                selected.set(java.util.Calendar.DAY_OF_MONTH, day);
                onSelectionMoved(false, true);
            }
            performClick();
        }
        return true;
    }
}
