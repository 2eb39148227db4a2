/*
 * Declares the low-level device camera operations. They cover starting and stopping the preview on
 * a SurfaceTexture, zoom ratio, flash, tap focus and recording to a file, plus queries for
 * supported preview, picture and video sizes and for the fps and exposure ranges.
 */
package com.weldavia.base.camera;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Range;
import android.util.Size;

public interface CameraHardware
{

    boolean isPreviewing();

    void stopPreview();

    void setDisplayOrientation(int rotation);

    void release();

    void setZoomRatio(float zoomRatio);

    boolean isZoomSupported();

    void startCameraPreview();

    boolean isFlashAvailable();

    void setFlashEnabled(boolean toggleFlash);

    int getCameraId();

    boolean isFrontFacing();

    Range getExposureRange();

    float getZoomRatio();

    Size[] getPreviewSizes();

    /**
     * Takes the same inputs as CameraUtils2.getFocusArea, which maps a touch point on the display
     * to a square in sensor coordinates.
     */
    void setFocusArea(Point point, Size displaySize, int focusAreaSize);

    void startRecordingTo(SurfaceTexture previewTexture, String absolutePath, Size size, int videoBitrate, int frameRate, int audioBitrate, int sampleRate, int audioChannels, int displayOrientation);

    Size[] getVideoSizes();

    void stopRecordingSession();

    Size[] getPictureSizes();

    boolean isRecordingActive();

    int getOrientation();

    Range getFpsRange();

    void startPreviewOn(SurfaceTexture previewTexture, Size previewSize, Size pictureSize);

    void closeCamera();
}
