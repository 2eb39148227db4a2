/*
 * Shows a single-choice list of labels in an alert dialog with only a cancel button, preselecting
 * the row whose entry in the parallel values array equals "value". Picking a row stores that row's
 * value into "value", runs the positive-click handling and dismisses the dialog. With no values
 * array, only the row index is stored and the dialog stays open.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;

import app.dialog.BaseDialog;

public class ListDialog extends BaseDialog {
    public static BaseDialog newInstance(int title, String[] labels, String[] values, String value) {
        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();

        args.putInt("title_id", title);
        args.putStringArray("labels", labels);
        args.putStringArray("values", values);
        args.putString("value", value);
        args.putInt("negative", R.string.dialog_button_label_cancel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        Bundle args = getArguments();
        String[] labels = args.getStringArray("labels");
        // Read untyped, so the match below uses equals on whatever objects the array holds.
        Object[] values = (Object[])args.get("values");
        Object value = args.get("value");
        int selected = -1;

        // Stops at the first equal entry; stays -1, meaning no row is checked, when value or
        // values is absent or when nothing matches.
        if (values != null && value != null) {
            int size = values.length;

            for (int i = 0; i < size; i++) {
                if (value.equals(values[i])) {
                    selected = i;
                    break;
                }
            }
        }

        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.dialog_list_item, labels);

        builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (values != null) {
                    // The array's element type decides whether the result is put as a String or as
                    // an int.
                    if (values.getClass().getComponentType() == String.class) {
                        args.putString("value", (String)values[which]);
                    } else {
                        args.putInt("value", (int)values[which]);
                    }

                    onPositiveClick();
                    dismiss();
                } else {
                    // No confirmation or dismissal happens here; the index simply waits in the
                    // arguments.
                    args.putInt("value", which);
                }
            }
        });
    }
}
