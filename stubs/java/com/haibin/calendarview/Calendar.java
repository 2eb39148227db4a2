package com.haibin.calendarview;

/**
 * Stand-in for com.haibin.calendarview.Calendar (huanghaibin_dev CalendarView library, no artifact served):
 * one calendar day, month 1-based. toString() is the key of the scheme-date map given to CalendarView.setSchemeDate.
 */
public class Calendar {
    private int year;
    private int month;
    private int day;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%04d%02d%02d", year, month, day);
    }
}
