/*
 * Holds app-wide defaults as static values; most of them are non-final and can be changed at
 * runtime.
 */
package app.audio;

import android.graphics.Point;
import android.util.Size;

import app.base.BaseDefaults;

public abstract class DefaultSettings extends BaseDefaults {
    public static final int defaultLogoAlignment = BuildFlags.logoAlignment;
    public static final Point origin = new Point(0, 0);
    public static final Size defaultOverlayArea = new Size(100, 100);
    /**
     * Computed in int arithmetic: 10*60*1000 = 600,000 ms.
     */
    public static long shortIntervalMs = 10 * 60 * 1000; // 10 mins
    public static long mediumIntervalMs = 30 * 60 * 1000; // 30 mins
    /**
     * 7*24*60*60*1000 = 604,800,000, which still fits in an int, so the int product does not
     * overflow before widening to long.
     */
    public static long weekIntervalMs = 7 * 24 * 60 * 60 * 1000; // 7 days

    public static int retryCount = 2;
    public static int minTitleLength = 4;

    public static double sentinelValue = -1000.0;
    public static float sentinelFloat = -1.0f;
    public static int threadCount = 2;
    public static int batchSize = 2;
    public static int pipVolume = 0;
}
