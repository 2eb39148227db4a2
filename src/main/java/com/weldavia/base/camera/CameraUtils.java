/*
 * Static helpers for the camera controller: they convert camera size lists to Size arrays, map a
 * touch point into the camera's focus coordinate space, and pick a preview fps range.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Size;

import java.util.List;

public abstract class CameraUtils {

    /**
     * A null list gives an empty array; every element must be a Camera.Size or the cast throws.
     */
    public static Size[] toSizeArray(List camSizes) {
        int sizeListLen      = (null != camSizes) ? camSizes.size() : 0;
        Size[] sizeArray     = new Size[sizeListLen];
        for (int sIdx = 0; sIdx < sizeListLen; ++sIdx) {
            Camera.Size camSize = (Camera.Size)camSizes.get(sIdx);
            sizeArray[sIdx]     = new Size(camSize.width, camSize.height);
        }

        return sizeArray;
    }

    /**
     * Builds a square of focusAreaSizePixels centred on the touch point and scales it from view
     * pixels to -1000..1000, clamping each edge. Example: view 1000x2000, touch (500,1000), size
     * 100 gives the pixel rect 450,950,550,1050, which maps to -100,-50,100,50. An odd size such
     * as 101 halves to 50, so the square is 100 wide.
     */
    public static Rect calculateFocusRect(Context context, Camera.CameraInfo cameraInfo, Point touch, Size size, int focusAreaSizePixels) {
        int halfFocusArea = focusAreaSizePixels / 2;

        Rect touchRect = new Rect(
                touch.x - halfFocusArea,
                touch.y - halfFocusArea,
                touch.x + halfFocusArea,
                touch.y + halfFocusArea);

        return new Rect(
                // convert to camera api expected units [-1000,1000]
                Math.max(-1000, Math.min(1000, touchRect.left * 2000 / size.getWidth() - 1000)),
                Math.max(-1000, Math.min(1000, touchRect.top * 2000 / size.getHeight() - 1000)),
                Math.max(-1000, Math.min(1000, touchRect.right * 2000 / size.getWidth() - 1000)),
                Math.max(-1000, Math.min(1000, touchRect.bottom * 2000 / size.getHeight() - 1000))
        );
    }

    /**
     * Picks the range whose maximum equals desiredFps exactly and whose minimum is lowest; on ties
     * the later range wins because of <=. Example: for [15000,30000], [30000,30000] and
     * [7000,30000] with 30000 desired, [7000,30000] is chosen. Returns null when the list is empty
     * or no maximum matches.
     */
    public static int[] chooseFpsRange(int desiredFps, List<int[]> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }

        int minDelta = desiredFps; // lowest minimum fps found so far
        int bestRange = -1;  // index of the chosen range
        for (int i = 0; i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            int fpsMin = range[0];
            int fpsMax = range[1];
            if (fpsMax == desiredFps && fpsMin <= minDelta) {
                minDelta = fpsMin;
                bestRange = i;
            }
        }

        return bestRange != -1 ? ranges.get(bestRange) : null;
    }


}
