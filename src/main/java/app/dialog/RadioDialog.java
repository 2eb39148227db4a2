/*
 * Presents the radio buttons of a layout resource in an alert dialog and, when the positive button
 * is pressed, reports the checked button's child index in "value". A preset "value" index checks
 * the matching child at setup.
 */
package app.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;

import app.dialog.BaseDialog;

@Deprecated
public class RadioDialog extends BaseDialog {
    private RadioGroup radioGroup;

    /**
     * Maps the checked id to its position among the group's direct children; returns -1 when no
     * child carries that id, including when nothing is checked.
     */
    private int getCheckedIndex() {
        int checkedId = radioGroup.getCheckedRadioButtonId();
        int index = -1;

        int count = radioGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            if (radioGroup.getChildAt(i).getId() == checkedId) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static BaseDialog newInstance(int title, int layout, int positive, int negative) {
        RadioDialog dialog = new RadioDialog();
        Bundle args = new Bundle();

        args.putInt("layout", layout);
        args.putInt("title_id", title);
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPositiveClick() {
        int selected = getCheckedIndex();

        getArguments().putInt("value", selected);
        super.onPositiveClick();
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        radioGroup = view.findViewById(R.id.dialog_options);

        int value = getArguments().getInt("value", -1);

        // For example, value 2 with three buttons checks the third one, while -1 or a value of 3
        // or more leaves the group as the layout sets it.
        if (value != -1 && value < radioGroup.getChildCount()) {
            radioGroup.check(radioGroup.getChildAt(value).getId());
        }
    }
}
