/*
 * Drives one Camera2 device for preview, JPEG stills, touch focus and MediaRecorder video, and
 * reports outcomes through a PhotoCaptureCallback listener. stopPreview opens the camera chosen by
 * cameraIndex and holds cameraLock until the device callback hands the device back. startPreviewOn
 * or startRecordingTo then build a capture session, and its configured callback applies the shared
 * settings through resetSession. Zoom, exposure, torch and focus mode live in fields that
 * resetCaptureBuilder reapplies to the current request builder, so each setter only stores a field
 * and resends. Session and image callbacks run on a background HandlerThread, while focus results
 * are posted to the thread that built the controller.
 */
package com.weldavia.base.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import app.log.Log2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Controller implements CameraHardware, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
{
	private final static String APP_TAG = "Camera2";
	private Context context;
	private PhotoCaptureCallback listener;
	/**
	 * One permit guards opening and closing. stopPreview takes it before openCamera and the device
	 * callback gives it back, so stopRecordingSession, which blocks on it, waits for an open in
	 * progress to deliver its device.
	 */
	private Semaphore cameraLock;
	private CameraDevice cameraDevice;
	/**
	 * Loaded once, lazily, by stopPreview. startCameraPreview and getOrientation read it without a
	 * null check, so stopPreview must have run first.
	 */
	private String[] cameraIds;
	/**
	 * Starts at 0 and is advanced with wraparound by startCameraPreview before the camera is
	 * reopened.
	 */
	private int cameraIndex;
	private StreamConfigurationMap streamConfigMap;
	private HandlerThread backgroundThread;
	/**
	 * Exists only when startPreviewOn received a capture size. captureStill targets its surface,
	 * and startRecordingTo adds it to the recording session.
	 */
	private ImageReader imageReader;
	/**
	 * Null before startBackgroundThread and after a completed stopBackgroundThread. ImageListener
	 * checks it before posting work.
	 */
	private Handler backgroundHandler;
	private DeviceStateCallback deviceStateCallback;
	private SessionStateCallback sessionStateCallback;
	private RecorderSessionCallback recorderSessionCallback;
	private MediaRecorder mediaRecorder;
	/**
	 * Replaced by each startPreviewOn and startRecordingTo. resetCaptureBuilder, setFocusArea and
	 * FocusCallback change it in place and then resend it.
	 */
	private CaptureRequest.Builder requestBuilder;
	private CameraCaptureSession captureSession;
	private boolean torchOn;
	private boolean autoFocusSupported;
	private boolean flashSupported;
	private boolean recording;
	/**
	 * Tracks whether stop() is still owed to the recorder. onInfo clears it when the maximum
	 * duration is reached, while recording stays true.
	 */
	private boolean recorderStarted;
	/**
	 * Set when an autofocus scan is seen, meaning a focus outcome is still to be reported.
	 */
	private boolean focusLocked;
	private boolean touchFocusSupported;
	private float maxZoom;
	/**
	 * Null means no crop region is sent. It is set by setZoomRatio and cleared when
	 * startCameraPreview switches cameras.
	 */
	private Float zoomLevel;
	private CameraCharacteristics characteristics;
	private Range frameRateRange;
	private boolean whiteBalanceLockSupported;
	private Range exposureRange;
	/**
	 * Null means the compensation is left at the template default.
	 */
	private Integer exposureCompensation;
	private PhotoCallback photoCallback;
	private ImageListener imageAvailableListener;
	private FocusCallback focusCallback;
	private boolean continuousFocus;
	/**
	 * Opened only for non-file URIs, and owned until releaseMediaRecorder closes it.
	 */
	private ParcelFileDescriptor outputDescriptor;

	/**
	 * The callback objects are built once and reused across sessions. FocusCallback creates a
	 * Handler on the looper of the thread running this constructor, so that thread needs a looper.
	 */
	public Camera2Controller(Context context, PhotoCaptureCallback listener)
	{
		this.context = context;
		this.listener = listener;

		cameraLock = new Semaphore(1);
		deviceStateCallback = new DeviceStateCallback();
		focusCallback = new FocusCallback();
		sessionStateCallback = new SessionStateCallback();
		recorderSessionCallback = new RecorderSessionCallback();
		photoCallback = new PhotoCallback();
		imageAvailableListener = new ImageListener();
	}

	private void closeOutputDescriptor()
	{
		// Close errors are ignored and the field is nulled, so a second call does nothing.
		if (outputDescriptor != null)
		{
			try
			{
				outputDescriptor.close();
			}
			catch (IOException e)
			{
			}
			outputDescriptor = null;
		}
	}

	private void closeSession()
	{
		// Called before each new session so at most one session is held. The null guard lets it
		// run when none exists.
		if (captureSession != null)
		{
			captureSession.close();
			captureSession = null;
		}
	}

	private void readCharacteristics()
	{
		// Continuous focus and touch focus are only enabled when autofocus itself is supported.
		// Touch focus also needs AF metering regions. The frame rate range is chosen around a 30
		// fps target.
		autoFocusSupported = CameraUtils2.hasMinFocusDistance(characteristics);
		continuousFocus = autoFocusSupported && CameraUtils2.supportsContinuousAutoFocus(characteristics);
		whiteBalanceLockSupported = CameraUtils2.isAutoWhiteBalanceSupported(characteristics);
		maxZoom = CameraUtils2.getMaxDigitalZoom(characteristics);
		flashSupported = CameraUtils2.hasFlashAutoMode(context, characteristics);
		exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		touchFocusSupported = autoFocusSupported && CameraUtils2.supportsAfMetering(characteristics);
		frameRateRange = CameraUtils2.chooseFpsRange(30, characteristics);
	}

	private void setOutputPath(String path) throws FileNotFoundException
	{
		Uri uri = Uri.parse(path);
		String scheme = uri.getScheme();
		if ((scheme == null) || scheme.equals("file"))
		{
			mediaRecorder.setOutputFile(scheme == null ? path : uri.getPath());
		}
		else
		{
			ContentResolver ctx = context.getContentResolver();
			outputDescriptor = ctx.openFileDescriptor(uri, "rw");
			mediaRecorder.setOutputFile(outputDescriptor.getFileDescriptor());
		}
	}

	private void prepareRecorder(String path, Size size, int videoBitRate, int fps, int audioBitRate, int audioRate, int audioChannels, int maxDuration) throws IOException
	{
		// MediaRecorder requires this order: sources, then output format, then sizes, rates and
		// encoders, then output file, and finally prepare. Reordering makes the calls throw
		// IllegalStateException.
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// Limits below 3000 ms, including 0, leave recording unlimited. For example, 2000 sets no
		// limit and 60000 stops after one minute.
		if (maxDuration >= 3000)
		{
			mediaRecorder.setMaxDuration(maxDuration);
		}
		mediaRecorder.setVideoEncodingBitRate(videoBitRate);
		mediaRecorder.setVideoFrameRate(fps);
		mediaRecorder.setVideoSize(size.getWidth(), size.getHeight());

		mediaRecorder.setAudioSamplingRate(audioRate);
		mediaRecorder.setAudioChannels(audioChannels);
		mediaRecorder.setAudioEncodingBitRate(audioBitRate);

		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		setOutputPath(path);
		mediaRecorder.prepare();
	}

	private void releaseMediaRecorder()
	{
		Log2.debug(APP_TAG, "releaseMediaRecorder");
		closeOutputDescriptor();
		// Both flags are cleared even when no recorder exists, so later checks see recording as
		// ended.
		recorderStarted = recording = false;
		if (mediaRecorder != null)
		{
			// reset then release frees the native recorder; the field is nulled so getCameraId
			// falls back to 0.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * Rebuilds the shared 3A settings on the current builder from the fields, so a new session or
	 * a setter change carries zoom, exposure, torch and frame rate.
	 */
	private void resetCaptureBuilder()
	{
		Log2.debug(APP_TAG, "resetCaptureBuilder");
		requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
		requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
		// The second set overwrites the first, so the builder leaves with CANCEL, which drops any
		// lock left by a touch focus.
		requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
		// The focus mode falls back from continuous video to single-shot auto, then to off when
		// the lens has no minimum focus distance.
		if (continuousFocus)
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
		}
		else if (autoFocusSupported)
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
		}
		else
		{
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
		}

		if (whiteBalanceLockSupported)
		{
			requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
			requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
		}
		requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
		if (frameRateRange != null)
		{
			Log2.debug(APP_TAG, "setting frameRate " + frameRateRange.toString());
			requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, frameRateRange);
		}
		if (zoomLevel != null)
		{
			Rect rect = CameraUtils2.getZoomCropRegion(characteristics, zoomLevel);
			Log2.debug(APP_TAG, "reset setZoom " + rect);
			requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect);
		}
		if (exposureCompensation != null)
		{
			Log2.debug(APP_TAG, "reset setExposure " + exposureCompensation);
			requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);

		}
		// The torch is written only when flash support was found; otherwise FLASH_MODE is never
		// set.
		if (flashSupported)
		{
			requestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
		}

	}

	/**
	 * Requires captureSession, which SessionStateCallback.onConfigured stores.
	 */
	private void resetSession()
	{
		Log2.debug(APP_TAG, "resetSession");
		try
		{
			resetCaptureBuilder();
			// The reset request goes out once as a single capture so CANCEL reaches the camera
			// once.
			captureSession.capture(requestBuilder.build(), null, backgroundHandler);
			// The repeating request carries IDLE instead, because a repeated CANCEL would cancel
			// focus on every frame. No callback is attached, so any focus tracking from
			// setFocusArea ends here.
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		}
		catch (CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	private void startBackgroundThread()
	{
		// Session state, image and repeating-request callbacks are delivered on this thread's
		// looper.
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	private void stopBackgroundThread()
	{
		if (backgroundThread != null)
		{
			// quitSafely lets queued messages run before join waits for the thread to end. If join
			// is interrupted, the fields keep their values.
			backgroundThread.quitSafely();
			try
			{
				backgroundThread.join();
				backgroundThread = null;
				backgroundHandler = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the repeating request with the current builder. A non-null callback receives every
	 * frame's result, and null stops those results.
	 */
	private void updateSession(CaptureCallback callback)
	{
		Log2.debug(APP_TAG, "updateSession");
		try
		{
			captureSession.setRepeatingRequest(requestBuilder.build(), callback, backgroundHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean isPreviewing()
	{
		return true;
	}

	/**
	 * Opens the camera selected by cameraIndex. The permit taken here is released by
	 * DeviceStateCallback, not by this method, so it stays held across the asynchronous open.
	 */
	@Override
	public void stopPreview()
	{
		try
		{
			CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			Log2.debug(APP_TAG, "tryAcquire");
			// Waits up to 2.5 s for a close or open in progress to finish before giving up.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				listener.onComplete(true, new Exception("Time out waiting to lock camera opening."));
				return;
			}
			if (cameraIds == null)
			{
				cameraIds = manager.getCameraIdList();
			}
			String cameraId = cameraIds[cameraIndex];
			characteristics = manager.getCameraCharacteristics(cameraId);
			streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (streamConfigMap == null)
			{
				listener.onComplete(true, new Exception("Cannot get available preview/video sizes"));
			}
			readCharacteristics();
			startBackgroundThread();
			// A null handler makes CameraDevice callbacks arrive on the calling thread's looper.
			manager.openCamera(cameraId, deviceStateCallback, null);
		}
		catch (CameraAccessException e)
		{
			listener.onComplete(false, new Exception("Cannot access the camera", e));
		}
		catch (NullPointerException e)
		{
			// A null pointer during lookup is reported as missing Camera2 support, with the
			// listener flag true, as for a timeout.
			listener.onComplete(true, new Exception("This device doesn't support Camera2 API", e));
		}
		catch (InterruptedException e)
		{
			listener.onComplete(false, new Exception("Interrupted while trying to lock camera opening.", e));
		}
		catch (Exception e)
		{
			listener.onComplete(false, e);
		}
	}

	/**
	 * Stores an exposure compensation index, not an orientation, and resends it. The device's
	 * valid index range is what getFpsRange returns.
	 */
	@Override
	public void setDisplayOrientation(int value)
	{
		exposureCompensation = value;
		Log2.debug(APP_TAG, "setExposureCompensation " + exposureCompensation);
		resetSession();
	}

	/**
	 * Takes one JPEG still at once through PhotoCallback. This needs an ImageReader from
	 * startPreviewOn and a live session.
	 */
	@Override
	public void release()
	{
		photoCallback.captureStill();
	}

	@Override
	public void setZoomRatio(float value)
	{
		zoomLevel = value;
		Log2.debug(APP_TAG, "zoomToLevel " + value);
		resetSession();
	}

	/**
	 * Reports whether recording is on. captureStill uses it to choose the video snapshot template.
	 */
	@Override
	public boolean isZoomSupported()
	{
		return recording;
	}

	/**
	 * Switches to the next camera with wraparound: with 3 cameras, index 2 goes back to 0. Zoom,
	 * exposure and torch are cleared because they belong to the old device. The camera is then
	 * closed and reopened, and a session must be started again after onOpened. With one camera,
	 * nothing happens.
	 */
	@Override
	public void startCameraPreview()
	{
		if (cameraIds.length > 1)
		{
			if (cameraIndex < (cameraIds.length - 1))
			{
				cameraIndex++;
			}
			else
			{
				cameraIndex = 0;
			}
			zoomLevel = null;
			exposureCompensation = null;
			torchOn = false;

			stopRecordingSession();
			stopPreview();
		}
	}

	/**
	 * Ends video recording. Repeating requests stop first so no frames reach the recorder surface
	 * while it stops.
	 */
	@Override
	public boolean isFlashAvailable()
	{
		try
		{
			captureSession.stopRepeating();
			Log2.debug(APP_TAG, "stopRepeating");
		}
		catch (Exception e)
		{
			Log2.warn(APP_TAG, "Exception abortCaptures");
		}

		Log2.debug(APP_TAG, "stopRecording");
		try
		{
			// stop() is skipped once onInfo has cleared recorderStarted, because the recorder
			// stops itself when the maximum duration is reached.
			if (recorderStarted)
			{
				recorderStarted = false;
				mediaRecorder.stop();
			}
			Log2.debug(APP_TAG, "mMediaRecorder.stop()");
		}
		catch (Exception e)
		{
			Log2.debug(APP_TAG, "mMediaRecorder stop failed");
			listener.onComplete(false, new Exception("Recording failed", e));
			// The finally block still releases the recorder after this early return, so a failed
			// stop also discards it.
			return false;
		}
		finally
		{
			recording = false;
			releaseMediaRecorder();
		}
		return true;
	}

	@Override
	public void setFlashEnabled(boolean enabled)
	{
		torchOn = enabled;
		resetSession();
	}

	/**
	 * Returns the recorder's peak audio amplitude sampled since the previous call, or 0 when no
	 * recorder exists.
	 */
	@Override
	public int getCameraId()
	{
		return mediaRecorder != null ? mediaRecorder.getMaxAmplitude() : 0;
	}

	@Override
	public boolean isFrontFacing()
	{
		// Returns whether flash auto mode was found for the open camera.
		return flashSupported;
	}

	@Override
	public Range getExposureRange()
	{
		// Returns the zoom range, from 1.0 up to the largest digital zoom read from the
		// characteristics.
		return new Range<>(1.0f, maxZoom);
	}

	@Override
	public float getZoomRatio()
	{
		return maxZoom;
	}

	@Override
	public Size[] getPreviewSizes()
	{
		return streamConfigMap.getOutputSizes(SurfaceTexture.class);
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra)
	{
		// Only MEDIA_ERROR_SERVER_DIED gets a name. The raw what and extra codes are appended, so
		// a server death reads "Media server died 100 <extra>".
		String what2 = what == MediaRecorder.MEDIA_ERROR_SERVER_DIED ?
				"Media server died" :
				"Unknown";
		String msg = what2 + " " + what + " " + extra;
		Log2.debug(APP_TAG, "onError " + what + " " + extra);
		listener.onComplete(false, new Exception(msg));
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		Log2.debug(APP_TAG, "onInfo " + what + " " + extra);
		// When the duration limit stops the recorder, this notifies the listener once and clears
		// recorderStarted so a later stop() is not attempted.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
		{
			if (recorderStarted)
			{
				recorderStarted = false;
				listener.onCaptureStarted();
			}
		}
	}

	/**
	 * Focuses and meters on a touched point. The builder is reset first so earlier regions and
	 * triggers don't linger. The point is mapped into sensor coordinates by CameraUtils2 using the
	 * view size and rotation.
	 */
	@Override
	public void setFocusArea(Point point, Size viewSize, int rot)
	{
		Log2.debug(APP_TAG, "focusToTouchPoint " + point);
		resetCaptureBuilder();

		Rect cropRegion = CameraUtils2.getFocusArea(characteristics, point, viewSize, rot);
		// METERING_WEIGHT_MAX is 1000, so the region gets weight 500. The same one-element array
		// is used for both AE and AF.
		MeteringRectangle eAERect = new MeteringRectangle(cropRegion, MeteringRectangle.METERING_WEIGHT_MAX / 2);
		MeteringRectangle[] eAERectArray = new MeteringRectangle[]{eAERect};
		requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
		requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, eAERectArray);
		requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, eAERectArray);
		// START is put on the repeating request and stays there until FocusCallback sees a settled
		// state and switches it back to IDLE.
		requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
		updateSession(focusCallback);
	}

	/**
	 * Rebuilds the session for recording. The old session is closed first, because a session's
	 * surface list cannot change.
	 */
	@Override
	public void startRecordingTo(SurfaceTexture texture, String outputPath, Size videoSize, int videoBitRate, int fps, int audioBitRate, int audioRate, int channels, int duration)
	{
		Log2.debug(APP_TAG, "startRecording");
		try
		{
			closeSession();
			prepareRecorder(outputPath, videoSize, videoBitRate, fps, audioBitRate, audioRate, channels, duration);
			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
			requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);

			List<Surface> surfaces = new ArrayList<>();

			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			requestBuilder.addTarget(previewSurface);

			Surface recorderSurface = mediaRecorder.getSurface();
			surfaces.add(recorderSurface);
			requestBuilder.addTarget(recorderSurface);

			// The still-capture surface is part of the session but not a target of the repeating
			// request, so captureStill can take a snapshot during recording.
			if (imageReader != null)
			{
				surfaces.add(imageReader.getSurface());
			}
			// Start a capture session
			cameraDevice.createCaptureSession(surfaces, recorderSessionCallback, backgroundHandler);
		}
		catch (Exception e)
		{
			// Any failure discards the half-built recorder and its output descriptor.
			releaseMediaRecorder();
			listener.onComplete(false, e);
		}
	}

	@Override
	public Size[] getVideoSizes()
	{
		return streamConfigMap.getOutputSizes(MediaRecorder.class);
	}

	/**
	 * Closes the session, camera device and image reader, then stops the background thread.
	 * acquire blocks until any pending open has returned the permit. The recorder is not touched
	 * here.
	 */
	@Override
	public void stopRecordingSession()
	{
		try
		{
			cameraLock.acquire();
			closeSession();
			if (cameraDevice != null)
			{
				cameraDevice.close();
				cameraDevice = null;
			}
			if (imageReader != null)
			{
				imageReader.close();
				imageReader = null;
			}
		}
		catch (InterruptedException e)
		{
			listener.onComplete(false, new Exception("Interrupted while trying to lock camera closing." ,e));
		}
		finally
		{
			cameraLock.release();
			stopBackgroundThread();
		}
	}

	@Override
	public Size[] getPictureSizes()
	{
		return streamConfigMap.getOutputSizes(ImageFormat.JPEG);
	}

	@Override
	public boolean isRecordingActive()
	{
		// Returns whether touch focus is supported by the open camera.
		return touchFocusSupported;
	}

	@Override
	public int getOrientation()
	{
		// Returns how many cameras the device lists.
		return cameraIds.length;
	}

	@Override
	public Range getFpsRange()
	{
		// Returns the exposure compensation range of the open camera, which can be null.
		return exposureRange;
	}

	/**
	 * Builds a preview session on the given texture. When captureSize is given, a JPEG ImageReader
	 * of that size joins the session for stills. The session is applied in
	 * SessionStateCallback.onConfigured.
	 */
	@Override
	public void startPreviewOn(SurfaceTexture texture, Size previewSize, Size captureSize)
	{
		Log2.debug(APP_TAG, "startPreview " + previewSize + " " + captureSize);
		try
		{
			closeSession();

			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			requestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
			List<Surface> surfaces = new ArrayList<>();

			Surface previewSurface = new Surface(texture);
			surfaces.add(previewSurface);
			requestBuilder.addTarget(previewSurface);

			if (captureSize != null)
			{
				// maxImages is 1, so each JPEG must be closed before the next capture can be
				// delivered.
				imageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 1);
				imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
				surfaces.add(imageReader.getSurface());
			}
			cameraDevice.createCaptureSession(surfaces, sessionStateCallback, backgroundHandler);
		}
		catch (CameraAccessException e)
		{
			listener.onComplete(false, e);
		}
	}

	/**
	 * Restores the reset repeating request. ImageListener calls this after each picture so the
	 * preview resumes its normal settings.
	 */
	@Override
	public void closeCamera()
	{
		resetSession();
	}

	/**
	 * Finishes the asynchronous open started by stopPreview and returns cameraLock in every
	 * outcome.
	 */
	private class DeviceStateCallback extends CameraDevice.StateCallback
	{
		@Override
		public void onDisconnected(CameraDevice camera)
		{
			adoptPendingCamera(camera);
			stopRecordingSession();
		}

		/**
		 * On failure before onOpened, the device is stored and the permit returned. Without this,
		 * the acquire in stopRecordingSession would block forever and the device could not be
		 * closed.
		 */
		private void adoptPendingCamera(CameraDevice camera)
		{
			if (cameraDevice == null)
			{
				cameraDevice = camera;
				cameraLock.release();
			}
		}

		@Override
		public void onError(CameraDevice camera, int error)
		{
			String msg;
			switch (error)
			{
				case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
					msg = "Camera device has encountered a fatal error, please try again.";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
					msg = "Camera is disabled, e.g. due to device policies.";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
					msg = "Camera is already in use.";
					break;
				case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
					msg = "Camera service has encountered a fatal error, please try again.";
					break;
				case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
					msg = "Max number of cameras are open, close previous cameras first.";
					break;
				default:
					msg = "Unknown camera error";
			}
			Log2.debug(APP_TAG, "onError " + error + " " + msg);
			adoptPendingCamera(camera);
			stopRecordingSession();
			listener.onComplete(true, new Exception(msg));
		}

		@Override
		public void onOpened(CameraDevice camera)
		{
			cameraDevice = camera;
			cameraLock.release();
			// Tells the listener the camera is open, so a preview session can now be started.
			listener.onCaptureFinished();
		}
	}

	/**
	 * Tracks a touch focus requested by setFocusArea and reports its outcome to the listener.
	 */
	private class FocusCallback extends CaptureCallback
	{

		private Handler handler = new Handler();

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			super.onCaptureCompleted(session, request, result);
			final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			if (afState != null)
			{
				// Moves focus handling and listener calls onto the constructing thread's looper.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						handleFocusState(afState);
					}
				});
			}
		}

		// A scan marks a touch focus as pending; the next locked or focused state reports its outcome once.
		private void handleFocusState(Integer afState)
		{
			Log2.debug(APP_TAG, "handleFocusState " + afState);
			switch (afState)
			{
				case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
				case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
				{
					focusLocked = true;
					listener.onCameraStopped();
					break;
				}
				case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
				case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
					if (focusLocked)
					{
						focusLocked = false;
						listener.onStateChanged(true);
						// IDLE with no callback stops the repeated trigger and ends these results
						// until the next setFocusArea.
						requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
						updateSession(null);
					}

					break;
				case CaptureResult.CONTROL_AF_STATE_INACTIVE:
					// Inactive ends any pending focus without reporting success or failure.
					focusLocked = false;
					listener.onFocusLocked();
					break;
				case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
				case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
					if (focusLocked)
					{
						focusLocked = false;
						listener.onStateChanged(false);
						requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
						updateSession(null);
					}
					break;
			}
		}
	}

	/**
	 * Stores each newly configured session and starts its repeating request with the reset
	 * settings.
	 */
	private class SessionStateCallback extends CameraCaptureSession.StateCallback
	{
		@Override
		public void onConfigureFailed(CameraCaptureSession session)
		{
			listener.onComplete(false, new Exception("Failed configuring camera preview"));
		}

		@Override
		public void onConfigured(CameraCaptureSession session)
		{
			Log2.debug(APP_TAG, "onConfigured CameraCaptureSession");
			captureSession = session;
			resetSession();
		}
	}

	private class RecorderSessionCallback extends SessionStateCallback
	{
		@Override
		public void onConfigureFailed(CameraCaptureSession session)
		{
			listener.onComplete(false, new Exception("Failed configuring recorder"));
		}

		@Override
		public void onConfigured(CameraCaptureSession session)
		{
			// The session is stored and its repeating request started before the recorder starts,
			// so frames already flow to the recorder surface.
			super.onConfigured(session);
			try
			{
				mediaRecorder.start();
				// Both flags are set only after start() succeeds, so a failed start leaves them
				// false.
				recording = true;
				recorderStarted = true;
				listener.onCameraReady();
			}
			catch (Exception e)
			{
				listener.onComplete(false, new Exception("Failed starting recorder", e));
			}
		}
	}

	/**
	 * Takes JPEG stills into the ImageReader, with the current zoom and exposure settings.
	 */
	private class PhotoCallback extends CaptureCallback
	{
		/**
		 * Blocks repeated triggers from onCaptureCompleted once a still has been requested.
		 */
		private boolean capturing = false;

		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			// While no still is pending, the first result with a settled AF state, whether locked
			// or passive, triggers one still.
			if (!capturing)
			{
				Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
				Log2.debug(APP_TAG, "PhotoCallback onCaptureCompleted afState=" + afState);
				if (afState != null)
				{
					switch (afState.intValue())
					{
						case CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED:
						case CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
						case CaptureRequest.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
						case CaptureRequest.CONTROL_AF_STATE_PASSIVE_FOCUSED:
							captureStill();
					}
				}
			}
		}

		private void clearCapturing()
		{
			capturing = false;
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
		{
			listener.onComplete(false, new Exception("Failed taking picture " + failure.getReason()));
			clearCapturing();
		}

		/**
		 * Requires cameraDevice, captureSession and imageReader to be set.
		 */
		private void captureStill()
		{
			try
			{
				// While recording, a video snapshot template is used so the recorder stream keeps
				// running.
				int req = isZoomSupported() ?
						CameraDevice.TEMPLATE_VIDEO_SNAPSHOT :
						CameraDevice.TEMPLATE_STILL_CAPTURE;
				CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(req);
				if (zoomLevel != null)
				{
					Rect rect = CameraUtils2.getZoomCropRegion(characteristics, zoomLevel);
					Log2.debug(APP_TAG, "applyZoom " + rect);
					builder.set(CaptureRequest.SCALER_CROP_REGION, rect);
				}
				if (exposureCompensation != null)
				{
					Log2.debug(APP_TAG, "applyExposure " + exposureCompensation);
					builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
				}
				// Only the ImageReader surface is a target, so the still does not go to preview or
				// recorder frames. The JPEG arrives in ImageListener.
				builder.addTarget(imageReader.getSurface());
				CaptureCallback stillCaptureCallback = new CaptureCallback()
				{
					@Override
					public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
					{
						Log2.debug(APP_TAG, "stillCaptureCallback complete");
					}

					@Override
					public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
					{
						Log2.debug(APP_TAG, "stillCaptureCallback failed " + failure.getReason());
					}

					@Override
					public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber)
					{
						Log2.debug(APP_TAG, "stillCaptureCallback started");
					}
				};

				// A null handler delivers these logging callbacks on the calling thread's looper.
				captureSession.capture(builder.build(), stillCaptureCallback, null);
			}
			catch (CameraAccessException e)
			{
				listener.onComplete(false, e);
			}
			// This is set after the try block, so it is also set when the request throws.
			capturing = true;
		}
	}

	/**
	 * Copies each finished JPEG out of the ImageReader and returns the preview to its reset
	 * request.
	 */
	private class ImageListener implements ImageReader.OnImageAvailableListener
	{
		@Override
		public void onImageAvailable(final ImageReader reader)
		{
			Log2.debug(APP_TAG, "onImageAvailable");
			// After stopBackgroundThread the handler is null and the image is left unread.
			if (backgroundHandler != null)
			{
				backgroundHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Image image = reader.acquireLatestImage();
						Log2.debug(APP_TAG, "onImageAvailable " + image);
						if (image != null)
						{
							// A JPEG image has a single plane holding the whole compressed file.
							ByteBuffer pic = image.getPlanes()[0].getBuffer();
							byte[] bytes = new byte[pic.remaining()];
							pic.get(bytes);
							listener.onPictureTaken(bytes);
							// Closing releases the reader's only slot for the next still.
							image.close();
						}
						closeCamera();
					}
				});
			}
		}
	}

}
