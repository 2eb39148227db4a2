/*
 * LottieDrawable subclass that resolves fonts through the shared FontProvider and falls back to
 * Typeface.DEFAULT when no provider instance exists. It also has a helper that forces Lottie's
 * static dpScale to 1.
 */
package app.gadget;

import android.graphics.Typeface;

import java.lang.reflect.Field;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.utils.Utils;

import app.log.Log2;
import video.FontProvider;

public class LottieDrawableWrapper extends LottieDrawable {

    private static String TAG = "McLottieDrawable";

    public static void overrideDpScale() {

        // Sets Lottie's static dp scale field to 1 through reflection
        try {

            Field field = Utils.class.getDeclaredField("dpScale");
            field.setAccessible(true);
            // setAccessible lets the write reach a non-public field; any failure is only logged at
            // info level, and the field keeps its value.
            field.set(null, 1);

        } catch (Exception e) {
            Log2.info(TAG, "Failed overriding Lottie dpScale "+e.getMessage());
        }
    }

    @Override
    public Typeface getTypeface(String fontFamily, String style) {

        FontProvider fontProvider = FontProvider.getInstance();

        if (fontProvider != null) {
            Typeface fontTypeface = fontProvider.getTypeface(fontFamily, style);
            return fontTypeface;
        }

        Log2.info(TAG, "c.createInstance(android.content.Context) not called");

        return Typeface.DEFAULT;
    }

}
