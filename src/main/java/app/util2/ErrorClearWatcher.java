package app.util2;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

/** Clears the error of the field's layout as soon as its text changes. */
public class ErrorClearWatcher implements TextWatcher {
    private final TextInputLayout layout;

    public ErrorClearWatcher(TextInputLayout layout) {
        this.layout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (layout.getError() != null) {
            layout.setError(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
