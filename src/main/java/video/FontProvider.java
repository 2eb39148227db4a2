package video;

import android.content.Context;
import android.graphics.Typeface;

import app.video.FontLoader;

/** The typefaces of animations' texts, by family and style name ("Bold", "Italic", "Bold Italic"...). */
public class FontProvider {
    private static FontProvider instance;
    private final Context context;

    private FontProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new FontProvider(context);
        }
    }

    /** Null until {@link #init(Context)} is called. */
    public static synchronized FontProvider getInstance() {
        return instance;
    }

    public Typeface getTypeface(String family, String style) {
        String name = style == null ? "" : style.toLowerCase();
        int typefaceStyle = Typeface.NORMAL;
        if (name.contains("bold")) {
            typefaceStyle |= Typeface.BOLD;
        }
        if (name.contains("italic")) {
            typefaceStyle |= Typeface.ITALIC;
        }
        return Typeface.create(FontLoader.loadTypeface(context, family), typefaceStyle);
    }
}
