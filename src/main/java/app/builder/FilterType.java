/*
 * Holds a fixed catalogue of video filters, each with an internal name, a display label, an
 * adjustable flag, a value range and an icon resource. findByName looks entries up by internal
 * name. getValue converts a 0–100 slider percentage into a value within the filter's range.
 */
package app.builder;

import com.feelmatic.trial.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterType {

    private String name;
    private String label;
    /**
     * Stored as an int, but only checked against zero. Vignette's 2 therefore counts as adjustable
     * just like 1.
     */
    private int adjustable;
    private int iconRes;
    /**
     * Entries that are not adjustable use 0 for both min and max, so getValue always returns 0 for
     * them.
     */
    private float minValue;
    private float maxValue;
    /**
     * Public and mutable, and filled once in the static block in the order below.
     */
    public static List<FilterType> values;
    /**
     * Matches the name of the first catalogue entry.
     */
    public static String defaultName = "NullEffect";

    static {
        values = new ArrayList();
        values.add(new FilterType("NullEffect", "None", 0, 0.0f, 0.0f, R.drawable.filter_none));
        values.add(new FilterType("AutoFix", "AutoFix", 1, 0.0f, 1.0f, R.drawable.filter_autofix));
        values.add(new FilterType("BlackAndWhite", "B/N", 0, 0.0f, 0.0f, R.drawable.filter_bn));
        values.add(new FilterType("Brightness", "Brightness", 1, 0.1f, 2.0f, R.drawable.filter_brightness));
        values.add(new FilterType("Contrast", "Contrast", 1, 0.1f, 2.0f, R.drawable.filter_contrast));
        values.add(new FilterType("CrossProcess", "CrossProcess", 0, 0.0f, 0.0f, R.drawable.filter_cross_process));
        values.add(new FilterType("Documentary", "Documentary", 0, 0.0f, 0.0f, R.drawable.filter_documentary));
        values.add(new FilterType("FillLight", "FillLight", 1, 0.0f, 1.0f, R.drawable.filter_fill_light));
        values.add(new FilterType("Gamma", "Gamma", 1, 0.0f, 2.0f, R.drawable.filter_gamma));
        values.add(new FilterType("Grain", "Grain", 1, 0.0f, 1.0f, R.drawable.filter_grain));
        values.add(new FilterType("GreyScale", "GreyScale", 0, 0.0f, 0.0f, R.drawable.filter_grey_scale));
        values.add(new FilterType("Hue", "Hue", 1, 0.0f, 360.0f, R.drawable.filter_hue));
        values.add(new FilterType("InvertColors", "InvertColors", 0, 0.0f, 0.0f, R.drawable.filter_invert_colors));
        values.add(new FilterType("Lamoish", "Lamoish", 0, 0.0f, 0.0f, R.drawable.filter_lamoish));
        values.add(new FilterType("Pixelate", "Pixelate", 1, 0.001f, 0.05f, R.drawable.filter_pixelate));
        values.add(new FilterType("Posterize", "Posterize", 0, 0.0f, 0.0f, R.drawable.filter_posterize));
        values.add(new FilterType("Saturation", "Saturation", 1, -1.0f, 1.0f, R.drawable.filter_saturation));
        values.add(new FilterType("Sepia", "Sepia", 0, 0.0f, 0.0f, R.drawable.filter_sepia));
        values.add(new FilterType("Sharpness", "Sharpness", 1, 0.0f, 1.0f, R.drawable.filter_saturation));
        values.add(new FilterType("Temperature", "Temperature", 1, 0.0f, 2.0f, R.drawable.filter_temperature));
        values.add(new FilterType("Vignette", "Vignette", 2, 0.0f, 1.0f, R.drawable.filter_vignette));
    }

    /**
     * The icon resource is the last argument, after the range, not in the order the fields are
     * declared.
     */
    public FilterType(String name, String label, int adjustable, float minValue, float maxValue, int iconRes) {
        this.name = name;
        this.label = label;
        this.adjustable = adjustable;
        this.iconRes = iconRes;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * A linear scan that returns the first match, or null if nothing matches. A null name also
     * gives null, because equals(null) is false.
     */
    public static FilterType findByName(String name) {
        Iterator it = values.iterator();
        while (it.hasNext()) {
            FilterType type = (FilterType) it.next();
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    /**
     * Maps the percentage linearly onto the range. For Hue, 50 gives 360/100*50 + 0 = 180. For
     * Saturation, 0 gives -1.0 and 50 gives 0.0.
     */
    public float getValue(int percentage) {
        float value = ((this.maxValue - this.minValue) / 100.0f) * ((float) percentage) + this.minValue;
        // Only the lower bound is clamped, so a negative percentage returns minValue. Values over
        // 100 are not clamped: Brightness at 150 gives 1.9/100*150 + 0.1 = 2.95.
        if (value < this.minValue) {
            return this.minValue;
        }
        return value;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return this.name;
    }

    public boolean isAdjustable() {
        return this.adjustable != 0;
    }
}
