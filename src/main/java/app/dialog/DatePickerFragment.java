/*
 * Shows a platform date picker whose starting date comes from explicit year, month and day
 * arguments, or else from a millisecond "value" argument that defaults to the current time. When a
 * date is picked, it writes the day's fields and its local-midnight timestamp back into the same
 * arguments Bundle and then runs the inherited positive-click handling, so callers read the result
 * from the arguments.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;

import app.dialog.BaseDialog;

import java.util.Calendar;

public class DatePickerFragment extends BaseDialog implements DatePickerDialog.OnDateSetListener {
    public static BaseDialog newInstance(Bundle args) {
        DatePickerFragment fragment = new DatePickerFragment();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year, month, day;
        Bundle args = getArguments();

        // All three keys must be present; if any one is missing, the date is derived from "value"
        // instead. The month is zero-based, as in Calendar.
        if (args.containsKey("year") && args.containsKey("month") && args.containsKey("day")) {
            year = args.getInt("year");
            month = args.getInt("month");
            day = args.getInt("day");
        } else {
            Calendar c = Calendar.getInstance();

            c.setTimeInMillis(getArguments().getLong("value", System.currentTimeMillis()));

            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        return new DatePickerDialog(getActivity(), R.style.Weldavia_Theme_Dialog_Picker, this, year, month, day);
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        // this method is intentionally empty
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();

        // Hours, minutes and seconds are zeroed here and milliseconds on the next line, because
        // set() leaves the current milliseconds in place; the stored "value" is local midnight of
        // the picked day.
        c.set(year, month, day, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);

        Bundle args = getArguments();

        // Writing the fields back means a later onCreateDialog opens on the picked date rather
        // than on the original value.
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        args.putLong("value", c.getTimeInMillis());
        super.onPositiveClick();
    }
}
