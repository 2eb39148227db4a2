/*
 * Drives a device camera through the legacy android.hardware.Camera API for preview, still
 * capture, focus, torch, zoom and MediaRecorder video recording, and reports each outcome to a
 * PhotoCaptureCallback. stopPreview opens the camera chosen by cameraId and caches its
 * capabilities through readParameters. startPreviewOn then configures preview on a SurfaceTexture,
 * and stopRecordingSession releases the camera. Recording is set up on a separate thread while it
 * holds this object's monitor; isFlashAvailable and getCameraId take the same monitor, so stopping
 * and amplitude reads wait for setup to finish. The cached parameters field stays null until a
 * camera has been opened, so the setters need an open camera first.
 */
package com.weldavia.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Range;
import android.util.Size;

import app.log.Log2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Camera1Controller implements CameraHardware, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {

    /**
     * Index passed to Camera.open; startCameraPreview toggles it between 0 and 1, and stopPreview
     * forces 0 when the device has a single camera.
     */
    private int cameraId = 0;
    private MediaRecorder mediaRecorder;
    private Camera camera;

    private Context context;
    /**
     * Held open for as long as a recording writes to a content uri; releaseRecorder closes it.
     */
    private ParcelFileDescriptor outputDescriptor;

    /**
     * Filled only when the camera supports zoom, and never cleared afterwards; each entry is a
     * ratio times 100, so 100 means 1x.
     */
    private List zoomRatios;
    private Camera.Parameters parameters;
    /**
     * Preview fps pair in thousandths, picked by chooseFpsRange; null when no range tops out at
     * exactly 30 fps, in which case startPreviewOn leaves the fps setting alone.
     */
    private int[] fpsRange;
    private Handler handler;
    private float maxZoom;
    private PhotoCaptureCallback callback;
    private List videoSizes;
    private List pictureSizes;
    private List previewSizes;
    private Range exposureRange;
    private boolean torchSupported;
    private boolean meteringSupported;
    private boolean autoFocusSupported;
    private boolean continuousVideoSupported;
    private boolean videoStabilizationSupported;
    private boolean videoSnapshotSupported;
    private boolean previewStarted;
    private boolean flashOn;
    /**
     * Written on the recorder thread and read from others, hence volatile; set together with
     * recordingStarted once start() succeeds.
     */
    private volatile boolean isRecording;
    /**
     * Cleared as soon as stop is issued or the maximum duration is reached, so MediaRecorder.stop
     * is called at most once per recording.
     */
    private volatile boolean recordingStarted;


    public Camera1Controller(Context context, PhotoCaptureCallback callback) {
        this.context = context;
        this.callback = callback;
        this.handler = new Handler();
    }

    /**
     * Close errors are ignored and the field is nulled either way, so a second call does nothing.
     */
    private void closeOutputDescriptor() {
        if (outputDescriptor != null) {
            try {
                outputDescriptor.close();
            } catch (IOException ignored) {
            }
            outputDescriptor = null;
        }
    }

    /**
     * Needs an opened camera; it caches capability flags and size lists that the getters below
     * return without querying the camera again.
     */
    private void readParameters() {
        parameters = camera.getParameters();
        videoSnapshotSupported = parameters.isVideoSnapshotSupported();
        videoStabilizationSupported = parameters.isVideoStabilizationSupported();
        int maxMeteringAreas = parameters.getMaxNumMeteringAreas();
        int maxFocusAreas = parameters.getMaxNumFocusAreas();
        if (parameters.isZoomSupported()) {
            zoomRatios = parameters.getZoomRatios();
            maxZoom = parameters.getMaxZoom();
        }
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        continuousVideoSupported = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        autoFocusSupported = maxFocusAreas > 0 && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        meteringSupported = maxMeteringAreas > 0;
        List<String> torchModes = parameters.getSupportedFlashModes();
        torchSupported = torchModes != null && torchModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        exposureRange = new Range(min, max);
        pictureSizes = parameters.getSupportedPictureSizes();
        previewSizes = parameters.getSupportedPreviewSizes();
        videoSizes = parameters.getSupportedVideoSizes();
        // When the camera lists no separate video sizes, the preview sizes are reused so
        // getVideoSizes still has entries.
        if (videoSizes == null || videoSizes.size() == 0) {
            videoSizes = previewSizes;
        }
        // 30000 is 30 fps in the API's thousandths units.
        fpsRange = CameraUtils.chooseFpsRange(30000, parameters.getSupportedPreviewFpsRange());
    }

    /**
     * Example: a path such as /data/a.mp4 has a null scheme and is used as is; file:/data/a.mp4
     * has the file scheme and passes /data/a.mp4; any other scheme opens a read-write descriptor
     * through the content resolver.
     */
    private void setOutputPath(String outputPath) throws FileNotFoundException {
        // a non-file scheme is treated as a content uri
        Uri contentUri = Uri.parse(outputPath);
        String scheme = contentUri.getScheme();
        if (scheme != null && !scheme.equals("file")) {
            // output accessible through a file descriptor
            outputDescriptor = context.getContentResolver().openFileDescriptor(contentUri, "rw");
            mediaRecorder.setOutputFile(outputDescriptor.getFileDescriptor());
        } else {
            // no need to access through a file descriptor
            mediaRecorder.setOutputFile(scheme != null ? contentUri.getPath() : outputPath);
        }
    }

    /**
     * The call order follows MediaRecorder's state rules: sources before the output format, the
     * format before sizes, rates and encoders, and the output file before prepare. The camera is
     * unlocked first so the recorder can take it over in setCamera.
     */
    private void prepareRecorder(String outpath, final SurfaceTexture texture, Size videoSize,
                                 int videoBitrate, int videoFramerate, int audioBitrate, int audioSamplerate, int audioChannels, int maxDuration) throws IOException {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setOnInfoListener(this);

        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Durations under 3000 ms mean no limit: 0 records until stopped, while 60000 stops after
        // one minute and reaches onInfo.
        if (maxDuration >= 3000) {
            mediaRecorder.setMaxDuration(maxDuration);
        }
        mediaRecorder.setVideoEncodingBitRate(videoBitrate);
        mediaRecorder.setVideoFrameRate(videoFramerate);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setAudioSamplingRate(audioSamplerate);
        mediaRecorder.setAudioChannels(audioChannels);
        mediaRecorder.setAudioEncodingBitRate(audioBitrate);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        setOutputPath(outpath);
        mediaRecorder.prepare();
    }

    /**
     * Clears both recording flags first, then relocks the camera only if a recorder existed,
     * taking back the camera that prepareRecorder unlocked.
     */
    private void releaseRecorder() {
        Log2.debug("Camera1", "releaseMediaRecorder");
        closeOutputDescriptor();
        recordingStarted = isRecording = false;
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null)
                camera.lock();
        }
    }

    /**
     * Returns the cached videoSnapshotSupported flag.
     */
    @Override
    public boolean isPreviewing() {
        return videoSnapshotSupported;
    }

    /**
     * Opens camera cameraId and reports success with onCaptureFinished, or failure with
     * onComplete(true, ...). If Camera.open throws, the camera field keeps its previous value,
     * which is null after stopRecordingSession.
     */
    @Override
    public void stopPreview() {
        if (Camera.getNumberOfCameras() == 1) {
            cameraId = 0;
        }
        Log2.debug("Camera1", "openCamera " + cameraId);
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            Log2.warn("Camera1", "Failed opening camera " + e.getMessage());
        }
        if (camera != null) {
            readParameters();
            callback.onCaptureFinished();
        } else {
            callback.onComplete(true, new Exception("Cannot open camera"));
        }

    }

    /**
     * Passes its argument to the camera as the exposure compensation index, which must lie within
     * the range returned by getFpsRange.
     */
    @Override
    public void setDisplayOrientation(int flashMode) {
        this.parameters.setExposureCompensation(flashMode);
        this.camera.setParameters(this.parameters);
    }

    /**
     * Takes a still picture and hands its JPEG bytes to the callback. While recording no shutter
     * callback is passed; otherwise the empty SilentShutterCallback is. Preview restarts
     * afterwards because takePicture stops it.
     */
    @Override
    public void release() {
        @SuppressWarnings("deprecation")
        Camera.ShutterCallback shutterCallback = isRecording ? null : new SilentShutterCallback();
        camera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                callback.onPictureTaken(bytes);
                Camera1Controller.this.camera.startPreview();
            }
        });

    }


    /**
     * Truncates the value to an integer zoom index from 0 to maxZoom, so 2.7 becomes 2, and skips
     * setParameters when the index is unchanged.
     */
    @Override
    public void setZoomRatio(float zoom) {
        int zoomValue = (int) zoom;
        // avoid unnecessary calls
        if (zoomValue != parameters.getZoom()) {
            parameters.setZoom(zoomValue);
            camera.setParameters(parameters);
        } else {
            Log2.debug("Camera1", "skipped");
        }
    }

    /**
     * Returns the isRecording flag.
     */
    @Override
    public boolean isZoomSupported() {
        return isRecording;
    }

    /**
     * Releases the current camera before opening the other one, toggling cameraId 0 to 1 or 1 to
     * 0, and then reopens through stopPreview.
     */
    @Override
    public void startCameraPreview() {
        stopRecordingSession();
        if (cameraId == 0) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }
        stopPreview();
    }

    /**
     * Stops the recording. Because it holds the monitor, it waits for any setup in
     * startRecordingTo to finish first. stop() runs only while recordingStarted is set, and the
     * finally block always releases the recorder. If stop throws, the error goes to
     * onComplete(false, ...) and false is returned.
     */
    @Override
    public boolean isFlashAvailable() {
        Log2.debug("Camera1", "stopRecording");
        synchronized (this) {
            try {
                if (recordingStarted) {
                    recordingStarted = false;
                    mediaRecorder.stop();
                }
            } catch (Exception e) {
                callback.onComplete(false, e);
                return false;
            } finally {
                isRecording = false;
                releaseRecorder();
            }
        }
        return true;
    }

    /**
     * Switches between torch and off and records the state in flashOn, so stopRecordingSession can
     * turn the torch off before releasing the camera.
     */
    @Override
    public void setFlashEnabled(boolean flashMode) {
        String flashModeString;
        if (flashMode) {
            flashModeString = Camera.Parameters.FLASH_MODE_TORCH;
            flashOn = true;
        } else {
            flashModeString = Camera.Parameters.FLASH_MODE_OFF;
            flashOn = false;
        }
        parameters.setFlashMode(flashModeString);
        camera.setParameters(parameters);
    }

    /**
     * Returns the recorder's peak amplitude, or 0 when no recorder exists; the monitor keeps
     * releaseRecorder from nulling the recorder during the read.
     */
    @Override
    public int getCameraId() {
        synchronized (this) {
            return mediaRecorder != null ? mediaRecorder.getMaxAmplitude() : 0;
        }
    }

    /**
     * Returns the cached torchSupported flag.
     */
    @Override
    public boolean isFrontFacing() {
        return torchSupported;
    }

    /**
     * Builds the range from 1 to the last zoom ratio divided by 100; a last ratio of 400 gives 1
     * to 4. Without zoom ratios the range is 1 to 1.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Range getExposureRange() {
        if (zoomRatios != null) {
            return new Range<>(1f, ((Integer) zoomRatios.get(zoomRatios.size() - 1)) / 100F);
        } else {
            return new Range<>(1f, 1f);
        }
    }


    /**
     * Returns the cached maximum zoom index.
     */
    @Override
    public float getZoomRatio() {
        return maxZoom;
    }

    @Override
    public Size[] getPreviewSizes() {
        return CameraUtils.toSizeArray(previewSizes);
    }

    /**
     * Example: error 100 with extra 0, the server-died code, becomes "Media server died 100 0";
     * any other code becomes "Unknown" followed by both numbers.
     */
    @Override
    public void onError(MediaRecorder mediaRecorder, int error, int extra) {
        String message;
        if (error == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            message = "Media server died";
        } else {
            message = "Unknown";
        }
        message += (" " + error + " " + extra);
        Log2.debug("Camera1", "onError " + message);
        callback.onComplete(false, new Exception(message));
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        Log2.debug("Camera1", "onInfo " + what + " " + extra);
        // Clearing recordingStarted here keeps a later isFlashAvailable from calling stop() again
        // once the maximum duration has been reached.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recordingStarted) {
            recordingStarted = false;
            callback.onCaptureStarted();
        }
    }

    /**
     * Cancels any pending autofocus and switches to auto focus. It then focuses on a square around
     * the touch point, weighted 500 on the API's 1 to 1000 scale, and reuses the same area for
     * metering when supported. The new parameters are cached only after setParameters succeeds;
     * onCameraStopped marks the start, and onStateChanged carries the result, or false if applying
     * the parameters or starting autofocus threw.
     */
    @Override
    public void setFocusArea(Point touch, Size size, int focusAreaSize) {
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Rect focusArea = CameraUtils.calculateFocusRect(context, info, touch, size, focusAreaSize);
        Log2.debug("Camera1", "focusRect = " + focusArea);
        List<Camera.Area> focusList = new ArrayList<>();
        Camera.Area focusArea2 = new Camera.Area(focusArea, 500);
        focusList.add(focusArea2);
        parameters.setFocusAreas(focusList);
        if (meteringSupported) {
            parameters.setMeteringAreas(focusList);
        }
        try {
            camera.setParameters(parameters);
            this.parameters = parameters;
            callback.onCameraStopped();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    callback.onStateChanged(success);
                }
            });
        } catch (Exception e) {
            callback.onStateChanged( false);
        }
    }


    /**
     * Does nothing without an open camera. Otherwise it prepares and starts the recorder on a new
     * thread under the monitor. Results are posted through the Handler, which was bound to the
     * constructing thread's looper, so the callbacks run on that thread; a failure releases the
     * recorder and relocks the camera first.
     */
    @Override
    public void startRecordingTo(final SurfaceTexture previewTexture, final String path,
                                 final Size size, final int videoBitrate, final int videoFramerate, final int audioBitrate,
                                 final int audioSamplerate, final int audioChannels, final int maxDuration) {
        if (camera != null) {
            Thread recorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Camera1Controller.this) {
                        try {
                            prepareRecorder(path, previewTexture, size, videoBitrate, videoFramerate, audioBitrate, audioSamplerate, audioChannels, maxDuration);
                            mediaRecorder.start();
                            isRecording = recordingStarted = true;
                            handler.post(new Runnable() {
                                public void run() {
                                    callback.onCameraReady();
                                }
                            });
                        } catch (final Exception e) {
                            releaseRecorder();
                            handler.post(new Runnable() {
                                public void run() {
                                    callback.onComplete(false, e);
                                }
                            });
                        }
                    }
                }
            });
            recorderThread.start();
        }
    }


    @Override
    public Size[] getVideoSizes() {
        return CameraUtils.toSizeArray(videoSizes);
    }

    /**
     * Turns off a lit torch before releasing the camera, then clears previewStarted so the next
     * startPreviewOn does a full configuration.
     */
    @Override
    public void stopRecordingSession() {
        if (camera != null) {
            Log2.debug("Camera1", "closeCamera");
            camera.stopPreview();
            if (flashOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                flashOn = false;
            }
            camera.release();
            camera = null;
            previewStarted = false;
        }
    }


    @Override
    public Size[] getPictureSizes() {
        return CameraUtils.toSizeArray(pictureSizes);
    }

    /**
     * Returns the cached autoFocusSupported flag.
     */
    @Override
    public boolean isRecordingActive() {
        return autoFocusSupported;
    }

    /**
     * Returns the number of cameras on the device.
     */
    @Override
    public int getOrientation() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Returns the exposure compensation bounds read in readParameters.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Range getFpsRange() {
        return exposureRange;
    }

    /**
     * Returns early when preview is already running at the requested size, such as 1920x1080 asked
     * for twice. Otherwise it stops preview, re-reads the parameters and applies the recording
     * hint, stabilization, preview size, fps range, continuous focus and picture settings. It then
     * fixes the display rotation at 90 degrees, attaches the texture and restarts. Any exception
     * goes to onComplete(false, ...).
     */
    @Override
    public void startPreviewOn(SurfaceTexture previewTexture, Size videoSize, Size captureSize) {
        if (camera != null) {
            try {
                Log2.debug("Camera1", "startPreview " + videoSize + " " + captureSize);
                parameters = camera.getParameters();
                Camera.Size cameraSize = parameters.getPreviewSize();
                if (previewStarted && cameraSize.width == videoSize.getWidth() && cameraSize.height == videoSize.getHeight()) {
                    return;
                }
                Log2.debug("Camera1", "startPreview updating previewSize " + parameters.flatten());
                camera.stopPreview();
                parameters = camera.getParameters();
                parameters.setRecordingHint(true);
                if (videoStabilizationSupported) {
                    parameters.setVideoStabilization(true);
                }
                parameters.setPreviewSize(videoSize.getWidth(), videoSize.getHeight());
                if (fpsRange != null) {
                    Log2.debug("Camera1", "Setting FPS range to " + Arrays.toString(fpsRange));
                    parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                }
                if (continuousVideoSupported) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                if (parameters.isAutoWhiteBalanceLockSupported()) {
                    parameters.setAutoWhiteBalanceLock(false);
                }
                // A null captureSize leaves the picture size, format and quality as they were.
                if (captureSize != null) {
                    parameters.setPictureSize(captureSize.getWidth(), captureSize.getHeight());
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    parameters.set("jpeg-quality", 100);
                }
                camera.setParameters(parameters);
                camera.setDisplayOrientation(90);
                camera.setPreviewTexture(previewTexture);
                camera.startPreview();
                previewStarted = true;
            } catch (Exception e) {
                callback.onComplete(false, e);
            }
        }
    }

    /**
     * Restores continuous video focus, which setFocusArea replaced with auto focus; a failure is
     * only logged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void closeCamera() {
        if (continuousVideoSupported) {
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            try {
                camera.setParameters(params);
                this.parameters = params;
            } catch (Exception e) {
                Log2.error("Camera1", "clear focus failed");
            }
        }
    }

    /**
     * Empty shutter callback that release passes when no recording is running.
     */
    private static class SilentShutterCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {
        }
    }
}
