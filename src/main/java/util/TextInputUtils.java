package util;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public abstract class TextInputUtils {

    // Moves the error label of the layout by offset px (negative: closer to the field).
    public static void setLabelOffset(TextInputLayout layout, float offset) {
        layout.setErrorEnabled(true);
        View label = layout.findViewById(com.google.android.material.R.id.textinput_error);
        if (label != null) {
            label.setTranslationY(offset);
        }
    }

    public static void setErrorText(TextInputLayout layout, String text) {
        layout.setError(text);
    }
}
