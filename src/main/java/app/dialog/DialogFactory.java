package app.dialog;

import com.feelmatic.trial.R;

/** The plain message dialogs of the app */
public class DialogFactory {
    /** A rationale: the message, a button to go on and a cancel button */
    public static BaseDialog newInstance(int message, int positive) {
        return ConfirmDialog.newInstance(0, message, positive, R.string.cancel);
    }

    /** An information with an OK button */
    public static BaseDialog create(String message) {
        BaseDialog dialog = ConfirmDialog.newInstance(0, 0, android.R.string.ok, 0);

        dialog.putArgument("message_text", message);
        return dialog;
    }
}
