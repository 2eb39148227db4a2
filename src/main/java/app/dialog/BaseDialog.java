package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Alert dialog built from its arguments: "title_id", "message_id" or "message_text", "layout" (a view inflated into
 * the dialog), the button labels "positive", "negative", "neutral", and "disable_dismiss" (buttons don't close it).
 * A button click sends the arguments to the target fragment's onActivityResult (positive RESULT_OK, negative or
 * cancel RESULT_CANCELED, neutral RESULT_FIRST_USER) and calls the listener set for it.
 */
public abstract class BaseDialog extends DialogFragment {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener cancelListener;
    private View.OnClickListener dismissListener;

    private Bundle arguments() {
        if (getArguments() == null)
            setArguments(new Bundle());
        return getArguments();
    }

    private void sendResult(int resultCode) {
        Fragment target = getTargetFragment();

        if (target != null) {
            Intent data = new Intent().putExtras(arguments());
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    private View button(int which) {
        Dialog dialog = getDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
    }

    public void putArgument(String key, int value) {
        arguments().putInt(key, value);
    }

    public void putArgument(String key, String value) {
        arguments().putString(key, value);
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(View.OnClickListener listener) {
        dismissListener = listener;
    }

    /** Shows the dialog over the target; its result comes back to target.onActivityResult(requestCode, ...) */
    public void showForResult(Fragment target, int requestCode) {
        setTargetFragment(target, requestCode);
        show(target.getParentFragmentManager(), getClass().getSimpleName());
    }

    /** Shows the dialog over the fragment; only the listeners hear about its buttons */
    public void showFor(Fragment host) {
        show(host.getParentFragmentManager(), getClass().getSimpleName());
    }

    protected abstract void setupDialog(AlertDialog.Builder builder, View view);

    protected void onPositiveClick() {
        sendResult(Activity.RESULT_OK);
        if (positiveListener != null)
            positiveListener.onClick(button(DialogInterface.BUTTON_POSITIVE));
    }

    protected void onNegativeClick() {
        sendResult(Activity.RESULT_CANCELED);
        if (negativeListener != null)
            negativeListener.onClick(button(DialogInterface.BUTTON_NEGATIVE));
    }

    protected void onNeutralClick() {
        sendResult(Activity.RESULT_FIRST_USER);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = arguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View view = null;

        int titleId = args.getInt("title_id");
        if (titleId != 0)
            builder.setTitle(titleId);

        int layout = args.getInt("layout");
        if (layout != 0) {
            view = LayoutInflater.from(builder.getContext()).inflate(layout, null);
            builder.setView(view);
        } else if (args.getString("message_text") != null) {
            builder.setMessage(args.getString("message_text"));
        } else if (args.getInt("message_id") != 0) {
            builder.setMessage(args.getInt("message_id"));
        }

        if (args.getInt("positive") != 0)
            builder.setPositiveButton(args.getInt("positive"), (dialog, which) -> onPositiveClick());
        if (args.getInt("negative") != 0)
            builder.setNegativeButton(args.getInt("negative"), (dialog, which) -> onNegativeClick());
        if (args.getInt("neutral") != 0)
            builder.setNeutralButton(args.getInt("neutral"), (dialog, which) -> onNeutralClick());

        setupDialog(builder, view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (arguments().getBoolean("disable_dismiss")) {
            // the click handlers decide when to dismiss
            View positive = button(DialogInterface.BUTTON_POSITIVE);
            View negative = button(DialogInterface.BUTTON_NEGATIVE);
            View neutral = button(DialogInterface.BUTTON_NEUTRAL);

            if (positive != null)
                positive.setOnClickListener(v -> onPositiveClick());
            if (negative != null)
                negative.setOnClickListener(v -> onNegativeClick());
            if (neutral != null)
                neutral.setOnClickListener(v -> onNeutralClick());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(Activity.RESULT_CANCELED);
        if (cancelListener != null)
            cancelListener.onClick(null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onClick(null);
    }
}
