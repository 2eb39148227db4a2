/*
 * Declares the camera operations that a view drives once it is given a controller through
 * CameraView.setCameraController: zoom, focus, flash, exposure lock, starting the preview and
 * releasing the camera.
 */
package com.weldavia.base.camera;

import android.graphics.Point;

public interface CameraController
{

    void setZoom(float level);

    void cancelFocus();

    void setFlashMode(int mode);

    boolean isFlashSupported();

    boolean isFocusSupported();

    void focusAt(Point point, int width, boolean trigger);

    void startPreview();

    void setAutoExposureLock(boolean locked);

    void releaseCamera();
}
