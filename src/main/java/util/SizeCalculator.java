package util;

import android.util.Size;

/**
 * Picks camera sizes. Camera sizes are landscape; the video size sets the aspect ratio of the preview and of the
 * photo capture.
 */
public abstract class SizeCalculator {

    // Within 1%, so that 854x480 or 1920x1088 count as 16:9.
    private static boolean sameRatio(Size a, Size b) {
        double ratioA = (double) a.getWidth() / a.getHeight(), ratioB = (double) b.getWidth() / b.getHeight();
        return Math.abs(ratioA - ratioB) < 0.01 * ratioB;
    }

    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    // The target when the camera has it, else the largest size of the same ratio not above it, else the largest
    // size not above it, else the smallest size; null when there are no sizes.
    public static Size chooseVideoSize(Size[] sizes, Size target) {
        Size sameRatio = null, fits = null, smallest = null;
        if (sizes == null) {
            return null;
        }
        for (Size size : sizes) {
            if (size.equals(target)) {
                return size;
            }
            boolean fitsTarget = size.getWidth() <= target.getWidth() && size.getHeight() <= target.getHeight();
            if (fitsTarget && sameRatio(size, target) && (sameRatio == null || area(size) > area(sameRatio))) {
                sameRatio = size;
            }
            if (fitsTarget && (fits == null || area(size) > area(fits))) {
                fits = size;
            }
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
        }
        return sameRatio != null ? sameRatio : fits != null ? fits : smallest;
    }

    // The smallest size of the video's ratio that covers the view (in either orientation), else the largest of
    // that ratio, else the first size.
    public static Size choosePreviewSize(Size[] sizes, int viewWidth, int viewHeight, Size videoSize) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        int longSide = Math.max(viewWidth, viewHeight), shortSide = Math.min(viewWidth, viewHeight);
        Size covering = null, largest = null;
        for (Size size : sizes) {
            if (videoSize != null && !sameRatio(size, videoSize)) {
                continue;
            }
            if (size.getWidth() >= longSide && size.getHeight() >= shortSide
                    && (covering == null || area(size) < area(covering))) {
                covering = size;
            }
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
        }
        return covering != null ? covering : largest != null ? largest : sizes[0];
    }

    // The largest size of the video's ratio within max, else the largest within max, else the first size.
    public static Size chooseCaptureSize(Size[] sizes, Size max, Size videoSize) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        Size sameRatio = null, within = null;
        for (Size size : sizes) {
            if (size.getWidth() > max.getWidth() || size.getHeight() > max.getHeight()) {
                continue;
            }
            if (videoSize != null && sameRatio(size, videoSize) && (sameRatio == null || area(size) > area(sameRatio))) {
                sameRatio = size;
            }
            if (within == null || area(size) > area(within)) {
                within = size;
            }
        }
        return sameRatio != null ? sameRatio : within != null ? within : sizes[0];
    }
}
