/*
 * Declares callbacks that report camera readiness, focus lock, the start and finish of a capture,
 * the picture bytes, the overall result and changes in the focus-wait state.
 */
package com.weldavia.base.camera;

public interface PhotoCaptureCallback
{

	void onCameraReady();

	void onCameraStopped();

	void onFocusLocked();

	void onCaptureFinished();

	void onCaptureStarted();

	void onPictureTaken(byte[] data);

	void onComplete(boolean success, Exception exception);

    void onStateChanged(boolean waitingForFocus);
}
