package app.util2;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public abstract class DateTimeUtils {

    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // Midnight starting today, local time.
    public static long todayMillis() {
        Calendar today = Calendar.getInstance();
        clearTime(today);
        return today.getTimeInMillis();
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    // In the user's date format.
    public static String formatDate(Calendar calendar, Context context) {
        return DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    // In the user's 12/24-hour time format.
    public static String formatTime(Calendar calendar, Context context) {
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public static String formatTimeOfDay(int hour, int minute, Context context) {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(calendar, context);
    }
}
