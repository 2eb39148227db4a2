package app.ui;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public abstract class TextLayoutUtils {

    // Moves the error text of the layout by padding px (negative: closer to the field).
    public static void setErrorPadding(TextInputLayout layout, float padding) {
        layout.setErrorEnabled(true);
        View error = layout.findViewById(com.google.android.material.R.id.textinput_error);
        if (error != null) {
            error.setTranslationY(padding);
        }
    }

    public static void setRequiredMessage(TextInputLayout layout, String message) {
        layout.setError(message);
    }
}
