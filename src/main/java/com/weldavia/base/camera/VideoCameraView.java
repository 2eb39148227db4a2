/*
 * Extends CameraView with colour effect, white balance, focus lock and focus state, photo capture
 * and an attached Recorder.
 */
package com.weldavia.base.camera;

public interface VideoCameraView extends CameraView
{

    void setColorEffect(String safeRead);

    void setFocusState(FocusState focusState);

    void setWhiteBalance(String safeRead);

    void lockFocus();

    void unlockFocus();

    void setRecording(Recorder recorder);

    void capturePhoto();

    enum FocusState
    {
        disabled,
        ready,
        searching,
        fixed,
        unknown
    }
}
