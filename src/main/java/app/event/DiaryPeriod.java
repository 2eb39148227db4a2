/*
 * Holds an editable event start and end as two calendars in the device zone, with seconds and
 * milliseconds always zero. When endsAtMidnight is set, an end at 00:00 of the next day is shown
 * as the previous day, and getEndMillis rounds any other end time up to the following midnight.
 * setEndMillis turns the flag on when it is given a midnight end time. Date setters and getters
 * use 0-based months as in java.util.Calendar.
 */
package app.event;

import android.content.Context;

import app.util2.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Mutable wrapper for event start date/time and end date/time. Provides methods to get/set the
 * dates and times as separate quantities. Can also receive/present epoc milliseconds.
 */
public class DiaryPeriod
{
    private boolean endsAtMidnight;
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * Two hours, 7,200,000 ms.
     */
    private static long DEFAULT_DURATION_MS = 60 * 60 * 2 * 1000;

    /**
     * Starts at the next half hour after now and ends two hours later: 14:10 gives 14:30–16:30;
     * 14:30 or 14:45 gives 15:00–17:00.
     */
    public DiaryPeriod()
    {
        this.startCalendar = newZeroedCalendar();
        int minutes = this.startCalendar.get(Calendar.MINUTE);
        this.startCalendar.set(Calendar.MINUTE, 30);
        if(minutes >= 30)
            this.startCalendar.add(Calendar.MINUTE, 30);
        long startMillis = this.startCalendar.getTimeInMillis();
        this.endCalendar = newZeroedCalendar();
        this.endCalendar.setTimeInMillis(startMillis + DEFAULT_DURATION_MS);
    }

    /**
     * For date display only: with the flag set, an end at 00:00 on the 11th is reported as the
     * 10th, the last day the period covers. Other end times are returned unchanged, as the stored
     * calendar itself.
     */
    private Calendar adjustedEnd()
    {
        Calendar adjusted = this.endCalendar;
        if(this.endsAtMidnight)
        {
            int hour = this.endCalendar.get(Calendar.HOUR_OF_DAY);
            int mins = this.endCalendar.get(Calendar.MINUTE);
            if(hour == 0 && mins == 0)
            {
                adjusted = (Calendar) this.endCalendar.clone();
                adjusted.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return adjusted;
    }

    /**
     * A calendar for the current instant in the default zone; setTimeInMillis later replaces the
     * time but keeps the zone.
     */
    private Calendar newZeroedCalendar()
    {
        // Ignore sub-minute values.
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public String formatEndDate(Context ctx)
    {
        return DateTimeUtils.formatDate(adjustedEnd(), ctx);
    }

    public int getEndDay()
    {
        return adjustedEnd().get(Calendar.DATE);
    }

    /**
     * Reads the raw end, so a midnight end reports 0:00 even when getEndDay reports the previous
     * day.
     */
    public int getEndHour()
    {
        return this.endCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getEndMinute()
    {
        return this.endCalendar.get(Calendar.MINUTE);
    }

    public int getEndMonth()
    {
        return adjustedEnd().get(Calendar.MONTH);
    }

    public String formatEndTime(Context ctx)
    {
        return DateTimeUtils.formatTime(this.endCalendar, ctx);
    }

    public int getEndYear()
    {
        return adjustedEnd().get(Calendar.YEAR);
    }

    public int getStartHour()
    {
        return this.startCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public String formatStartDate(Context ctx)
    {
        return DateTimeUtils.formatDate(this.startCalendar, ctx);
    }

    public int getStartDay()
    {
        return this.startCalendar.get(Calendar.DATE);
    }

    public int getStartMinute()
    {
        return this.startCalendar.get(Calendar.MINUTE);
    }

    public int getStartMonth()
    {
        return this.startCalendar.get(Calendar.MONTH);
    }

    public String formatStartTime(Context ctx)
    {
        return DateTimeUtils.formatTimeOfDay(this.startCalendar.get(Calendar.HOUR_OF_DAY),
                this.startCalendar.get(Calendar.MINUTE),
                ctx);
    }

    public int getStartYear()
    {
        return this.startCalendar.get(Calendar.YEAR);
    }

    /**
     * With the flag set, 10 Mar 17:30 becomes 11 Mar 00:00; an end already at 00:00 is kept.
     * Without the flag the stored end is returned as is.
     */
    public long getEndMillis()
    {
        Calendar adjusted = this.endCalendar;
        // Round up to the following midnight if the period ends at midnight.
        if(this.endsAtMidnight)
        {
            adjusted = (Calendar) this.endCalendar.clone();
            int hour = this.endCalendar.get(Calendar.HOUR_OF_DAY);
            int mins = this.endCalendar.get(Calendar.MINUTE);
            if(hour > 0 || mins > 0)
            {
                adjusted.set(Calendar.HOUR_OF_DAY, 0);
                adjusted.set(Calendar.MINUTE, 0);
                adjusted.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return adjusted.getTimeInMillis();
    }

    public long getStartMillis()
    {
        return this.startCalendar.getTimeInMillis();
    }

    public boolean isEndsAtMidnight()
    {
        return endsAtMidnight;
    }

    /**
     * Only turns the flag on; a non-midnight end leaves an earlier true value in place.
     */
    public void setEndMillis(long end)
    {
        this.endCalendar = newZeroedCalendar();
        this.endCalendar.setTimeInMillis(end);
        int hour = this.endCalendar.get(Calendar.HOUR_OF_DAY);
        int mins = this.endCalendar.get(Calendar.MINUTE);
        if(hour == 0 && mins == 0)
            this.endsAtMidnight = true;
    }

    public void setStartMillis(long start)
    {
        this.startCalendar = newZeroedCalendar();
        this.startCalendar.setTimeInMillis(start);
    }

    /**
     * With the flag set and a 00:00 end, the stored end moves to midnight after the chosen day:
     * choosing the 10th stores the 11th, which getEndDay reports as 10.
     */
    public void setEndDate(int year, int month, int day)
    {
        this.endCalendar.set(Calendar.YEAR, year);
        this.endCalendar.set(Calendar.MONTH, month);
        this.endCalendar.set(Calendar.DAY_OF_MONTH, day);
        if(this.endsAtMidnight && this.endCalendar.get(Calendar.HOUR_OF_DAY) == 0
                && this.endCalendar.get(Calendar.MINUTE) == 0)
            this.endCalendar.add(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Does not change endsAtMidnight; with the flag set, getEndMillis still rounds a non-zero time
     * up to the next midnight.
     */
    public void setEndTime(int hour, int minute)
    {
        this.endCalendar.set(Calendar.HOUR_OF_DAY, hour);
        this.endCalendar.set(Calendar.MINUTE, minute);
    }

    // End of day will be midnight of following day.
    public void setEndsAtMidnight(boolean endsAtMidnight)
    {
        this.endsAtMidnight = endsAtMidnight;
    }

    public void setStartDate(int year, int month, int day)
    {
        this.startCalendar.set(Calendar.YEAR, year);
        this.startCalendar.set(Calendar.MONTH, month);
        this.startCalendar.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setStartTime(int hour, int minute)
    {
        this.startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        this.startCalendar.set(Calendar.MINUTE, minute);
    }
}
