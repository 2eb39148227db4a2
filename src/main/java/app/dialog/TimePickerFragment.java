/*
 * Shows a 24-hour platform time picker whose start comes from the "hour" and "minute" arguments,
 * or else from the millisecond "value", which defaults to when the fragment was created. On set,
 * it keeps the calendar day of that base time, replaces the hour and minute, and zeroes the
 * seconds and milliseconds. It then writes the hour, the minute and the new "value" back into the
 * arguments before the positive-click handling runs.
 */
package app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;

import app.dialog.BaseDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerFragment extends BaseDialog implements TimePickerDialog.OnTimeSetListener {
    /**
     * Base time whose day is kept by onTimeSet; it is replaced by "value" only when hour and
     * minute are not both given.
     */
    private long timeMillis = System.currentTimeMillis();

    public static BaseDialog newInstance(Bundle args) {
        TimePickerFragment fragment = new TimePickerFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour, minute;
        Bundle args = getArguments();

        if (args.containsKey("hour") && args.containsKey("minute")) {
            hour = args.getInt("hour");
            minute = args.getInt("minute");
        } else {
            Calendar c = Calendar.getInstance();

            timeMillis = getArguments().getLong("value", timeMillis);

            c.setTimeInMillis(timeMillis);

            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        // The final true selects 24-hour display.
        return new TimePickerDialog(getActivity(), R.style.Weldavia_Theme_Dialog_Picker, this, hour, minute, true);
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        // this method is intentionally empty
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar c = new GregorianCalendar();

        c.setTimeInMillis(timeMillis);
        // For example, a base of 09:30:15 and a pick of 14:05 gives 14:05:00.000 on the same day.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Bundle args = getArguments();

        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putLong("value", c.getTimeInMillis());
        super.onPositiveClick();
    }
}
