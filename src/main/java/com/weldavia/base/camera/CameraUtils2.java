/*
 * Static helpers that read camera2 CameraCharacteristics. They map touch points and zoom levels
 * into sensor coordinates, pick a frame-rate range for a target fps, and report which focus, flash
 * and white-balance features a camera supports. The boolean capability checks return false when
 * their key is absent.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;

public abstract class CameraUtils2
{
    /**
     * Limits x to [min, max]; if min is greater than max, min is returned.
     */
    private static int clamp(int x, int min, int max)
    {
        return Math.max(min, Math.min(max, x));
    }

    public static Rect getFocusArea(CameraCharacteristics characteristics, Point touchPoint, Size screenSize,
                                    int focusAreaSize)
    {
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // Uses the right and bottom edges of the active array as its width and height. Example: a
        // touch at (540, 960) on a 1080x1920 screen, with the active array ending at 4000x3000 and
        // a size of 200, gives left = (540*4000 - 200) / 1080 = 1999 and top = (960*3000 - 200) /
        // 1920 = 1499, so the square runs from 1999,1499 to 2199,1699.
        int width = rect.right;
        int height = rect.bottom;
        int left = (touchPoint.x * width - focusAreaSize) / screenSize.getWidth();
        int top = (touchPoint.y * height - focusAreaSize) / screenSize.getHeight();

        // Only the top-left corner is clamped, so the square always starts inside the array.
        left = clamp(left, 0, width);
        top = clamp(top, 0, height);

        return new Rect(left, top, left + focusAreaSize, top + focusAreaSize);
    }

    public static Range chooseFpsRange(int targetFps, CameraCharacteristics characteristics)
    {
        Range[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges == null || fpsRanges.length == 0)
        {
            return null;
        }

        // Keeps the range whose upper bound equals targetFps and whose lower bound is smallest;
        // when two lower bounds are equal, the later range wins because the test uses <=. Example:
        // a target of 30 with [15,30], [30,30] and [7,30] returns [7,30]. If no upper bound equals
        // the target, the result is null.
        int bestIndex = -1;
        int minFps = targetFps;
        for (int i = 0; i < fpsRanges.length; i++)
        {
            Range<Integer> range = fpsRanges[i];
            int lower = range.getLower();
            int upper = range.getUpper();

            if (upper == targetFps && lower <= minFps)
            {
                minFps = lower;
                bestIndex = i;
            }
        }
        if (bestIndex != -1)
        {
            return fpsRanges[bestIndex];
        }
        return null;
    }

    public static float getMaxDigitalZoom(CameraCharacteristics characteristics)
    {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing or non-positive value is treated as no digital zoom, which is 1.
        if (maxZoom == null || (maxZoom <= 0))
        {
            return 1;
        }
        return maxZoom;
    }

    public static Rect getZoomCropRegion(CameraCharacteristics characteristics, float zoom)
    {
        Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Centres a window of 1/zoom of the array size on the array's centre. Example: a 4000x3000
        // array at zoom 2 gives half-sizes of 1000 and 750, so the crop runs from 1000,750 to
        // 3000,2250; zoom 1 covers the whole array.
        int centerX = activeRect.width() / 2;
        int centerY = activeRect.height() / 2;
        int deltaX = (int) (activeRect.width() / (zoom * 2.0));
        int deltaY = (int) (activeRect.height() / (zoom * 2.0));

        Rect zoomRect = new Rect(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);

        return zoomRect;
    }

    public static boolean isAutoWhiteBalanceSupported(CameraCharacteristics characteristics)
    {
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (modes != null)
        {
            for (int mode : modes)
            {
                if (mode == CaptureRequest.CONTROL_AWB_MODE_AUTO)
                {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean hasMinFocusDistance(CameraCharacteristics characteristics)
    {
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Reports false for null and for zero, the value camera2 uses for fixed-focus lenses.
        return minFocusDistance != null && minFocusDistance != 0;
    }

    public static boolean supportsAfMetering(CameraCharacteristics characteristics)
    {
        Integer maxRegionsAf = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxRegionsAf != null && maxRegionsAf > 0;
    }

    public static boolean hasFlashAutoMode(Context context, CameraCharacteristics characteristics)
    {
        // All three must hold: the device has the camera-flash feature, FLASH_INFO_AVAILABLE is
        // true for this camera, and CONTROL_AE_MODE_ON_ALWAYS_FLASH is among the available AE
        // modes.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable)
            {
                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (aeModes != null)
                {
                    for (int mode : aeModes)
                    {
                        if (mode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean supportsContinuousAutoFocus(CameraCharacteristics characteristics)
    {
        int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (availableModes != null)
        {
            for (int supportedMode : availableModes)
            {
                if (supportedMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
