package app.video;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Typefaces by family name: a font of the app's assets (fonts/name.ttf or .otf), else the system family. */
public final class FontLoader {
    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    public static synchronized Typeface loadTypeface(Context context, String name) {
        if (name == null) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            for (String file : new String[]{"fonts/" + name + ".ttf", "fonts/" + name + ".otf"}) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), file);
                    break;
                } catch (RuntimeException e) {
                    // not among the assets
                }
            }
            if (typeface == null) {
                typeface = Typeface.create(name, Typeface.NORMAL);
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
