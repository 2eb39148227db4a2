/*
 * Asks for one line of text in an alert dialog, with an optional message and hint taken from
 * string resource ids in the arguments and the starting text taken from "value". The keyboard is
 * raised once the dialog is shown. Both the positive and the negative button copy the current text
 * back into "value" and hide the keyboard before the base handling runs. A back press from the
 * keyboard closes the dialog only when the text is empty or unchanged.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;
import com.weldavia.ui.EditTextBackable;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.BaseDialog;
import app.ui.ViewUtils;

public class InputTextDialog extends BaseDialog {
    private EditTextBackable input;

    /**
     * Passing 0 for the message or the hint leaves that element unset; the negative button always
     * uses the cancel label.
     */
    public static InputTextDialog newInstance(int title, int message, int hint, String value, int positive) {
        InputTextDialog dialog = new InputTextDialog();
        Bundle args = new Bundle();

        args.putInt("title_id", title);
        args.putInt("message_id", message);
        args.putInt("hint_id", hint);
        args.putString("value", value);
        args.putInt("positive", positive);
        args.putInt("negative", R.string.dialog_button_label_cancel);
        args.putInt("layout", R.layout.dialog_input_text);
        dialog.setArguments(args);
        return dialog;
    }

    public static InputTextDialog newInstanceWithHint(int title, int hint, String value, int positive) {
        return newInstance(title, 0, hint, value, positive);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Focus and keyboard are requested on show, when the dialog window exists, rather than
        // during setup.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ViewUtils.showKeyboard(input);
                input.requestFocus();
            }
        });
        return dialog;
    }

    @Override
    protected void onNegativeClick() {
        // The text is saved on cancel as well, so a caller can read what was typed either way.
        getArguments().putString("value", input.getText().toString());
        ViewUtils.hideKeyboard(input);
        super.onNegativeClick();
    }

    @Override
    protected void onPositiveClick() {
        getArguments().putString("value", input.getText().toString());
        ViewUtils.hideKeyboard(input);
        super.onPositiveClick();
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        Context context = getActivity();
        Bundle args = getArguments();

        input = view.findViewById(R.id.dialog_input_text);

        TextView message = view.findViewById(R.id.dialog_input_message);
        int messageId = args.getInt("message_id");

        // With 0, the message view keeps whatever visibility the layout gives it.
        if (messageId != 0) {
            message.setText(messageId);
            message.setVisibility(View.VISIBLE);
        }

        TextInputLayout layout = view.findViewById(R.id.dialog_input_text_layout);
        int hintId = args.getInt("hint_id");

        if (hintId != 0) {
            layout.setHint(context.getString(hintId));
        }

        String value = args.getString("value", "");

        input.setText(value);
        // Selecting all on focus lets typing replace the starting text.
        input.setSelectAllOnFocus(true);

        input.setOnImeBackListener(new EditTextBackable.OnImeBackListener() {
            @Override
            public void onImeBack(EditTextBackable editText, String text) {
                String current = input.getText().toString();

                // Compares against the starting value captured at setup. For example, a start of
                // "abc" edited to "abd" keeps the dialog open on back, while "abc" or "" closes
                // it.
                if (current.equals(value) || current.equals("")) {
                    dismiss();
                }
            }
        });
    }
}
