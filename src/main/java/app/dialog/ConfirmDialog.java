package app.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/** Message dialog with a title and up to two buttons (a res id of 0 leaves that part out) */
public class ConfirmDialog extends BaseDialog {
    public static ConfirmDialog newInstance(int title, int message, int positive, int negative) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();

        args.putInt("title_id", title);
        args.putInt("message_id", message);
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        dialog.setArguments(args);
        return dialog;
    }

    /** Without a title */
    public static ConfirmDialog newInstance(int message, int positive, int negative) {
        return newInstance(0, message, positive, negative);
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view) {
        // title, message and buttons come from the arguments
    }
}
