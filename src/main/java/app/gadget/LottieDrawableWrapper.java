package app.gadget;

import android.graphics.Typeface;

import java.lang.reflect.Field;

import util.AppLog;
import video.FontProvider;

public class LottieDrawableWrapper extends m1.e_2 {

    private static String TAG = "McLottieDrawable";

    public static void overrideDpScale() {

        // Sets Lottie's static dp scale field to 1 through reflection
        try {

            Field field = x1.j_2.class.getDeclaredField("f");
            field.setAccessible(true);
            field.set(null, 1);

        } catch (Exception e) {
            AppLog.info(TAG, "Failed overriding Lottie dpScale "+e.getMessage());
        }
    }

    @Override
    public Typeface u(String fontFamily, String style) {

        FontProvider fontProvider = FontProvider.getInstance();

        if (fontProvider != null) {
            Typeface fontTypeface = fontProvider.getTypeface(fontFamily, style);
            return fontTypeface;
        }

        AppLog.info(TAG, "c.createInstance(android.content.Context) not called");

        return Typeface.DEFAULT;
    }

}
