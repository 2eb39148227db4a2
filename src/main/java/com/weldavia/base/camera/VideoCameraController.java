/*
 * Adds starting, stopping, pausing and resuming a recording, a video-support query and close to
 * CameraController.
 */
package com.weldavia.base.camera;

public interface VideoCameraController extends CameraController
{

    void startRecording();

    void stopRecording();

    boolean isRecording();

    void pauseRecording();

    boolean isVideoSupported();

    void close();

    void resumeRecording();
}
