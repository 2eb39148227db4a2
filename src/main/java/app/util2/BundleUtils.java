/*
 * Static helpers that read typed values from a primary and a fallback Bundle, box values so that
 * unchanged ones become null, and turn null back into defaults. The fallback readers check the
 * first bundle and then the fallback, so when both hold the key the fallback's value wins. The
 * diff and valueIfDifferent helpers pair with the unbox helpers: a null written for an unchanged
 * value reads back as the caller's default.
 */
package app.util2;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public abstract class BundleUtils {

    public static String orDefault(String str, String def) {
        return (str != null) ? str : def;
    }

    public static int getInt(String key, Bundle first) {
        return getIntWithFallback(key, first, null);
    }

    public static int unboxInt(Integer number, int def) {
        return number != null? number: def;
    }

    /**
     * The fallback is read after first, so it overrides: first {k=1} with fallback {k=2} gives 2,
     * first alone gives 1, and neither gives 0, which looks the same as a stored 0.
     */
    public static int getIntWithFallback(String key, Bundle first, Bundle fallback) {
        int value = 0;
        if (first != null && first.containsKey(key))
            value = first.getInt(key, 0);
        if (fallback != null && fallback.containsKey(key))
            value = fallback.getInt(key, 0);
        return value;
    }
    
    /**
     * Same lookup order as getIntWithFallback, but a key missing from both bundles gives null
     * instead of 0, so callers can tell absent from zero.
     */
    public static Integer getIntegerOrNull(String key, Bundle first, Bundle fallback) {
        Integer value = null;
        if (first != null && first.containsKey(key))
            value = first.getInt(key, 0);
        if (fallback != null && fallback.containsKey(key))
            value = fallback.getInt(key, 0);
        return value;
    }

    public static List getIntegerList(String key, Bundle first, Bundle fallback) {
        ArrayList value = null;
        if (first != null && first.containsKey(key))
            value = first.getIntegerArrayList(key);
        if (fallback != null && fallback.containsKey(key))
            value = fallback.getIntegerArrayList(key);
        return value;
    }

    public static long unboxLong(Long number, long def) {
        return (number != null) ? number: def;
    }

    public static Long getLongOrNull(String key, Bundle first, Bundle fallback) {
        Long value = null;
        if (first != null && first.containsKey(key))
            value = first.getLong(key, 0);
        if (fallback != null && fallback.containsKey(key))
            value = fallback.getLong(key, 0);
        return value;
    }

    public static String getString(String key, Bundle first) {
        return getStringWithFallback(key, first, null);
    }

    public static boolean unboxBoolean(Boolean b) {
        return b != null? b: false;
    }

    public static String getStringWithFallback(String key, Bundle first, Bundle fallback) {
        String value = null;
        if (first != null && first.containsKey(key))
            value = first.getString(key);
        if (fallback != null && fallback.containsKey(key))
            value = fallback.getString(key);
        return value;
    }

    public static String getStringExtra(Intent intent, String key) {
        return (intent != null)? intent.getStringExtra(key): null;
    }

    /**
     * Linear scan for the first match: indexOf({4, 7, 7}, 7) is 1, while a null array or no match
     * gives -1.
     */
    public static int indexOf(int[] array, int value) {
        if (array != null) {
            int idx = 0;
            for (int i: array) {
                if (i == value)
                    return idx;
                idx++;
            }
        }
        return -1;
    }

    /**
     * Boxes i only when it differs from stateIt: (5, 3) gives 5 and (5, 5) gives null, which
     * unboxInt maps back to its default.
     */
    public static Integer valueIfDifferent(int i, int stateIt) {
        return i != stateIt ? Integer.valueOf(i) : null;
    }

    public static Long longIfDifferent(long t, long currentTime) {
        return t != currentTime? Long.valueOf(t): null;
    }

    /**
     * false becomes null, so only true values are kept, and unboxBoolean turns null back into
     * false.
     */
    public static Boolean toBooleanOrNull(boolean b) {
        return b? Boolean.TRUE: null;
    }

    public static Point getPoint(String key, Point def) {
        return EffectTrackListener.parsePoint(key, def);
    }

    public static Size getSize(String key, Size def) {
        return EffectTrackListener.parseSize(key, def);
    }

    /**
     * Both points must be non-null; equal coordinates give null, otherwise p0 formatted by
     * EffectTrackListener.
     */
    public static String diffPoint(Point p0, Point p1) {
        return (p0.x == p1.x && p0.y == p1.y) ?
                null : EffectTrackListener.pointToString(p0);
    }

    public static String diffSize(Size size0, Size size1) {
        return (size0.getWidth() == size1.getWidth()
                && size0.getHeight() == size1.getHeight())
            ? null
            : EffectTrackListener.sizeToString(size0);
    }

    /**
     * s0 must be non-null; equal strings give null, otherwise s0 itself.
     */
    public static String diffString(String s0, String s1) {
        return (s0.equals(s1)) ? null : s0;
    }
}
