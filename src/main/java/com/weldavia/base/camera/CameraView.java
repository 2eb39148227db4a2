/*
 * Declares what a camera preview view accepts: a CameraController to drive, an overlay, mirroring,
 * mute, an fps range, zoom with its range, focus lock and recording state, plus pause and reset
 * hooks.
 */
package com.weldavia.base.camera;

import android.util.Range;

public interface CameraView
{

    void reset();

    void setFocusLocked(boolean locked);

    void onPause();

    void setRecordingEnabled(boolean enabled);

    void clearOverlay();

    void showHint();

    void setMirrored(boolean isMirrored);

    void setMuted(boolean enabled);

    void setFpsRange(Range fpsRange);

    void applyZoom(float zoomRatio, Range range);

    void setCameraController(CameraController controller);

    void setOverlay(CameraDrawerOverlay overlay);
}
