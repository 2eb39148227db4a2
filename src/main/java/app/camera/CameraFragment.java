/*
 * Hosts a camera preview on a ViewCameraTexture and turns calls from the controls view, which
 * reach it through VideoCameraController, into calls on a CameraHardware controller chosen from a
 * preference. onViewCreated builds the controller, views and recorder, onStart checks permissions,
 * and onResume calls openCamera, which waits for the surface through SurfaceListener when it is
 * not yet available. When the controller calls onCaptureFinished, updatePreviewSize sizes the
 * preview and startPreview2 starts it. A stopped recording flows through finishRecording and
 * saveRecording into the recorder, and endActivity hands the recorder's output path back to the
 * activity. Dialogs and settings screens report back through onActivityResult, keyed by request
 * codes.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldavia.base.camera.Camera1Controller;
import com.weldavia.base.camera.Camera2Controller;
import com.weldavia.base.camera.CameraDrawerOverlay;
import com.weldavia.base.camera.CameraHardware;
import com.weldavia.base.camera.CameraPresetStore;
import com.weldavia.base.camera.CameraSettingsFragment;
import com.weldavia.base.camera.PhotoCaptureCallback;
import com.weldavia.base.camera.Recorder;
import com.weldavia.base.camera.VideoCameraController;
import com.weldavia.base.camera.VideoCameraView;
import com.weldavia.base.camera.VideoPreviewDialog;
import com.weldavia.base.camera.VideoRecorder;
import com.weldavia.base.camera.ViewCameraControlsExtended;
import com.weldavia.base.camera.ViewCameraGrid;
import com.weldavia.base.camera.ViewCameraLine;
import com.weldavia.base.camera.ViewCameraSound;
import com.weldavia.base.camera.ViewCameraTexture;
import com.weldavia.base.model.Preset;

import java.util.HashMap;
import java.util.Map;

import app.device.AppFlags;
import app.device.LocationPermissionHelper;
import app.device.PermissionHelper;
import app.device.Preferences;
import app.device.RingerSilencer;
import app.dialog.ConfirmDialog;
import app.log.Log2;
import com.feelmatic.trial.R;
import util.CameraIntents;
import util.SizeCalculator;
import app.ui.ViewUtils;

/**
 * Camera fragment: shows the preview, records videos and photos and returns the result to the activity.
 */
public class CameraFragment extends BaseCameraFragment implements VideoCameraController, PhotoCaptureCallback {

    /**
     * Gates only the lifecycle debug logs; the back-press, recording-start and stop-failure logs
     * are written regardless.
     */
    protected static boolean debugEnabled = true;
    private final static String logTag = "FragmentCamera";

    /**
     * Handed to cameraControls in onViewCreated; it is shown after each saved recording and hidden
     * in endActivity.
     */
    protected CameraDrawerOverlay overlay;

    /**
     * Camera controls
     */
    protected VideoCameraView cameraControls;
    /**
     * The same object as cameraControls (see onViewCreated); this typed reference is used for
     * enabling, resetting and photo preview.
     */
    protected ViewCameraControlsExtended controlsView;
    protected ViewCameraSound soundView;
    /**
     * Created by initRecorder and used for the output path, location, shot count and the keep or
     * cancel decision on each recording.
     */
    protected Recorder recorder;
    /**
     * Chosen once per view creation, so a change to the "camera_2_api" preference takes effect
     * only the next time the view is built.
     */
    protected CameraHardware camera;

    /**
     * The three sizes are set together by updatePreviewSize; until then previewSize is null, so
     * startPreview2 and releaseCamera do nothing.
     */
    protected Size previewSize;
    protected Size videoSize;
    protected Size captureSize;

    /**
     * Checked by permissionRequester; openCamera returns early while
     * permissionRequester.hasPermissions() is false.
     */
    private final static String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Interval between sound level updates while recording.
     */
    private static long amplitudePollMillis = 250;

    /**
     * Maximum capture size.
     */
    private static Size maxVideoSize = new Size(3840, 2160);

    private ViewCameraTexture textureView;

    /**
     * Non-null while the settings dialog is open; cleared on pause, on back press and when its
     * result arrives with code 1001.
     */
    private CameraSettingsFragment settingsDialog;
    /**
     * While non-null, handleBackPressed does nothing but still reports the press as consumed,
     * until the 1003 result clears it.
     */
    private VideoPreviewDialog noteDialog;
    /**
     * Keeps repeated back presses from opening a second stop confirmation; cleared when the 1002
     * result arrives.
     */
    private ConfirmDialog rationaleDialog;
    private PermissionHelper permissionRequester;
    /**
     * Created lazily in onCaptureFinished and only when AppFlags.locationEnabled is set, so every
     * other use checks it for null.
     */
    private LocationPermissionHelper locationTracker;
    /**
     * silence() is called when the camera reports ready, and restore() on pause and in
     * startPreview.
     */
    private RingerSilencer screenWakeLock;
    /**
     * Run on a new background thread each time onCameraReady fires.
     */
    private Runnable amplitudeUpdater;
    private ViewCameraLine inclinationView;
    private ViewCameraGrid gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        // Initialize devices
        CameraPresetStore.getInstance().load(context, false);

        // Either controller calls back into this fragment through the interfaces it implements.
        if (Preferences.getBoolean("camera_2_api", false)) {
            camera = new Camera2Controller(context, this);
        } else {
            camera = new Camera1Controller(context, this);
        }

        screenWakeLock = new RingerSilencer(context);
        // Permission requests use code 1301 and show the rationale string in a dialog.
        permissionRequester = new PermissionHelper(this, requiredPermissions, 1301, R.string.dialog_camera_permission_rationale);
        permissionRequester.setAskedOnce(true);
        permissionRequester.setUseDialog(true);
        textureView = (ViewCameraTexture) view.findViewById(R.id.camera_preview);
        controlsView = (ViewCameraControlsExtended) view.findViewById(R.id.camera_controls);
        overlay = (CameraDrawerOverlay) view.findViewById(R.id.camera_overlay);
        soundView = (ViewCameraSound) view.findViewById(R.id.camera_sound_meter);
        inclinationView = (ViewCameraLine) view.findViewById(R.id.camera_inclination_meter);
        gridView = (ViewCameraGrid) view.findViewById(R.id.camera_grid);

        // Both fields refer to the same view, one through the VideoCameraView interface and one
        // through its concrete type.
        cameraControls = controlsView;
        cameraControls.setCameraController(this);
        cameraControls.setOverlay(overlay);

        // Grid, inclination and aspect ratio are applied before any preview is sized, because the
        // texture's aspect ratio is fed to it.
        applyCameraOptions();

        // Shows the sound level while recording
        amplitudeUpdater = new Runnable() {
            @Override
            public void run() {
                // A GONE meter means the meter is turned off, so the thread ends at once without
                // showing it.
                if (soundView.getVisibility() == View.GONE) {
                    return;
                }
                // This runnable runs on a background thread, so every view change is posted to the
                // view's UI thread.
                soundView.post(new Runnable() {
                    @Override public void run() {
                        soundView.setVisibility(View.VISIBLE);
                    }
                });
                // Polls every amplitudePollMillis (250 ms) while camera.isZoomSupported() stays
                // true; for example, one second of true yields about four updates.
                while (camera.isZoomSupported()) {
                    soundView.post(new Runnable() {
                        @Override public void run() {
                            soundView.setAmplitude(camera.getCameraId());
                        }
                    });
                    // An interrupt is ignored, so only the loop condition ends the thread.
                    try {
                        Thread.sleep(amplitudePollMillis);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                // The meter is made INVISIBLE rather than GONE, so the next run passes the GONE
                // check and shows it again.
                soundView.post(new Runnable() {
                    @Override public void run() {
                        soundView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };

        // Subclasses can override initRecorder to use the saved state and the fragment arguments.
        initRecorder(savedInstanceState, getArguments());
    }

    private void applyCameraOptions() {
        boolean showInclination = Preferences.getBoolean("camera_inclination", AppFlags.inclinationDefault);
        inclinationView.setEnabled(showInclination);

        boolean showGrid = Preferences.getBoolean("camera_grid", AppFlags.gridDefault);
        gridView.setVisibility(showGrid ? View.VISIBLE : View.GONE);

        // Fullscreen passes 0 and 0 as the aspect ratio; otherwise the preview is held at 16:9.
        if (Preferences.getBoolean("camera_fullscreen", AppFlags.fullscreenDefault)) {
            textureView.setAspectRatio(0, 0);
        } else {
            textureView.setAspectRatio(16, 9);
        }
    }

    /**
     * Ignores both bundles and installs a fresh VideoRecorder on the controls.
     */
    protected void initRecorder(Bundle savedInstanceState, Bundle extras) {
        recorder = new VideoRecorder();
        cameraControls.setRecording(recorder);
    }

    @Override
    public void onStart() {
        if (debugEnabled) Log2.debug(logTag, "onStart");
        super.onStart();

        // Runs on every start, so permissions revoked while stopped are asked for again before
        // onResume opens the camera.
        permissionRequester.checkPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugEnabled) Log2.debug(logTag, "onResume");
        // Does nothing until permissions are granted; the next onStart and onResume pass tries
        // again.
        openCamera();
    }

    @Override
    public void onPause() {
        if (debugEnabled) Log2.debug(logTag, "onPause");
        if (settingsDialog != null) {
            settingsDialog.dismissDialog();
            settingsDialog = null;
        }
        // Controls and the inclination meter stay disabled until onCaptureFinished enables the
        // controls again.
        controlsView.setEnabled(false);
        inclinationView.setEnabled(false);
        // When camera.isZoomSupported() is true, startPreview runs finishRecording(false, false);
        // otherwise the recording session is stopped directly.
        if (camera.isZoomSupported()) {
            startPreview();
        } else {
            camera.stopRecordingSession();
        }
        // Restores the ringer state in case onCameraReady silenced it.
        screenWakeLock.restore();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugEnabled) Log2.debug(logTag, "onActivityResult " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returned from the notification policy settings screen opened by startRecording.
            case 1306: // notification policy access
                cameraControls.unlockFocus();
                break;
            // Both RESULT_OK and RESULT_FIRST_USER save; they differ only in the lastFrame flag,
            // which is true only for RESULT_OK. For these codes data and its extras must be
            // non-null.
            case 1003: // note dialog
                noteDialog = null;
                if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
                    Bundle options = data.getExtras();
                    String title = options.getString("title");
                    String note = options.getString("text");
                    String motive = options.getString("motive");
                    // Only the fields the dialog actually returned are put in the map, so missing
                    // ones are absent rather than null.
                    Map metadata = new HashMap();
                    if (title != null) metadata.put("title", title);
                    if (note != null) metadata.put("text", note);
                    if (motive != null) metadata.put("motive", motive);
                    // shouldRecover is false because finishRecording already restarted the preview
                    // when it opened this dialog.
                    saveRecording(false, resultCode == Activity.RESULT_OK, metadata);
                } else {
                    ViewUtils.showToast(getActivity(), getString(R.string.message_recording_cancelled));
                    recorder.cancel();
                }
                break;
            // Rechecks location after the user leaves the system location settings.
            case 1401: // location settings
                if (locationTracker != null) {
                    locationTracker.checkLocation(false, true);
                }
                break;
            // Returned from the settings dialog opened by pauseRecording.
            case 1001: // settings
                updateFromPreferences();
                settingsDialog = null;
                break;
            case 1002: // stop confirmation
                // Only an explicit confirmation stops the recording; the reference is cleared for
                // any result, so a later back press can ask again.
                if (resultCode == Activity.RESULT_OK) {
                    finishRecording(true, true);
                }
                rationaleDialog = null;
                break;
        }
    }

    /**
     * Re-sizes and restarts the preview only when camera.isZoomSupported() is false and the
     * selected size differs from the current videoSize. If the device could not match the target
     * exactly, for example 1920x1080 requested but 1280x720 chosen, the two never compare equal
     * and every settings close restarts the preview. Size.parseSize throws NumberFormatException
     * on a malformed size string.
     */
    private void updateFromPreferences() {
        if (!camera.isZoomSupported()) {
            String selectedVideoSize = selectVideoSize().first;
            Size videoSize = Size.parseSize(selectedVideoSize);
            if (!videoSize.equals(this.videoSize)) {
                updatePreviewSize();
                startPreview2();
            }
        }
        applyCameraOptions();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (debugEnabled) Log2.debug(logTag, "onStop");
        // Every stop ends the recording session, whatever the fragment's state.
        camera.stopRecordingSession();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (debugEnabled) Log2.debug(logTag, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the location helper receives permission results here.
        if (locationTracker != null) {
            locationTracker.onRequestPermissionsResult(requestCode, grantResults);
        }
    }

    @Override
    public void onComplete(boolean success, Exception exception) {
        // exception must be non-null because its message is read below.
        Log2.errorWithThrowable(logTag, "onCameraException", exception);
        Activity parent = getActivity();
        if (parent != null) {
            String message = exception.getMessage();
            // Falls back to toString() when the message is null or empty.
            ViewUtils.showToast(parent, TextUtils.isEmpty(message) ? exception.toString() : message);
            // The activity is finished only when success is true; otherwise the user only sees the
            // toast.
            if (success) {
                parent.finish();
            }
        }
    }

    protected void endActivity() {
        if (debugEnabled) Log2.debug(logTag, "endActivity");
        // Hides the overlay before the activity finishes, even when it has already detached.
        overlay.onOverlayHidden();
        Activity parent = getActivity();
        if (parent != null) {
            Intent result = buildResultIntent();
            // A result with a data Uri means success; without one the activity returns
            // RESULT_CANCELED with an empty Intent.
            if (result != null) {
                parent.setResult(Activity.RESULT_OK, result);
            } else {
                parent.setResult(Activity.RESULT_CANCELED, new Intent());
            }
            parent.finish();
        }
    }

    protected Intent buildResultIntent() {
        Intent i = null;
        // Returns null when the recorder has no output path, which endActivity turns into
        // RESULT_CANCELED.
        String uri = recorder.getOutputPath();
        if (uri != null) {
            i = new Intent();
            i.setData(Uri.parse(uri));
        }
        return i;
    }

    @Override
    public void close() {
        camera.release();
    }

    @Override
    public boolean isFocusSupported() {
        // Refuses with a toast in two cases: camera.isZoomSupported() is true, or getOrientation()
        // returns 1 or less. For example, a value of 2 passes, starts the camera preview and
        // returns true.
        if (camera.isZoomSupported()) {
            ViewUtils.showToast(getActivity(), getString(R.string.error_switch_while_recording));
            return false;
        }
        if (camera.getOrientation() <= 1) {
            ViewUtils.showToast(getActivity(), getString(R.string.error_camera_switch_unavailable));
            return false;
        }
        camera.startCameraPreview();
        return true;
    }

    @Override
    public void setFlashMode(int flashMode) {
        // Any exception from the controller becomes an error toast instead of propagating to the
        // controls view.
        try {
            camera.setDisplayOrientation(flashMode);
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), getString(R.string.error_flash_mode));
        }
    }

    @Override
    public boolean isFlashSupported() {
        // Mirrors camera.isZoomSupported(); stopRecording uses this result to decide whether to
        // launch an intent.
        return camera.isZoomSupported();
    }

    @Override
    public void setZoom(float scaleFactor) {
        // Zoom failures are reported as a toast and the previous zoom stays in effect.
        try {
            camera.setZoomRatio(scaleFactor);
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), getString(R.string.error_zoom));
        }
    }

    @Override
    public void setAutoExposureLock(boolean locked) {
        camera.setFlashEnabled(locked);
    }

    @Override
    public void cancelFocus() {
        // Three outcomes: confirmation dialog, finishRecording(true, false) when subclasses skip
        // confirmation, or leaving with endActivity.
        if (camera.isZoomSupported()) {
            if (shouldConfirmStop()) {
                showRationaleDialog();
            } else {
                finishRecording(true, false);
            }
        } else {
            endActivity();
        }
    }

    @Override
    public boolean isRecording() {
        // Depends only on whether CameraIntents can build an intent for this context, not on
        // camera state.
        return CameraIntents.canCreateIntent(getContext());
    }

    @Override
    public void stopRecording() {
        // Runs only when isFlashSupported() is false, and passes the fragment arguments to
        // CameraIntents; a null intent launches nothing.
        if (!isFlashSupported()) {
            Activity parent = getActivity();
            Intent intent = CameraIntents.createIntent(parent, getArguments());
            if (intent != null) {
                parent.startActivity(intent);
            }
        }
    }

    /**
     * Returns if stopping a recording must be confirmed by the user.
     */
    protected boolean shouldConfirmStop() {
        // Subclasses returning false make cancelFocus call finishRecording(true, false) without a
        // dialog.
        return true;
    }

    protected boolean isTimeLimited() {
        // With false here, finishRecording(true, ...) always cancels the recorder; only a subclass
        // returning true can keep a recording on that path.
        return false;
    }

    @Override
    public boolean isVideoSupported() {
        // Mirrors camera.isPreviewing().
        if (camera.isPreviewing()) {
            return true;
        }
        return false;
    }

    @Override
    public void startRecording() {
        // Below API 23 this does nothing, since notification policy access exists only from that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (camera.isZoomSupported()) {
                ViewUtils.showToast(getActivity(), getString(R.string.error_settings_while_recording));
            } else {
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted()) {
                    try {
                        // Ask for notification policy (do not disturb) access
                        Intent notificationAccess = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        // Any failure to open the settings screen, such as no activity handling
                        // the action, is swallowed and nothing is requested.
                        startActivityForResult(notificationAccess, 1306);
                    } catch (Exception e) {
                        // Skip
                    }
                }
            }
        }
    }

    @Override
    public void onCameraReady() {
        if (debugEnabled) Log2.debug(logTag, "onRecordingStarted");

        // Resets the recorder and silences the ringer on the calling thread, before any UI work.
        recorder.reset();
        screenWakeLock.silence();

        // UI work is skipped when the fragment is detached, which also keeps getActivity()
        // non-null inside.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cameraControls.reset();

                    // Each ready event starts another sound meter thread.
                    new Thread(amplitudeUpdater).start();
                }
            });
        }
    }

    @Override
    public void pauseRecording() {
        // Shows a new settings dialog only when none is tracked or the tracked one has no dialog;
        // the 1001 target routes its result to onActivityResult.
        if (settingsDialog == null || settingsDialog.getDialog() == null) {
            settingsDialog = CameraSettingsFragment.newInstance();
            settingsDialog.setTargetFragment(this, 1001);
            if (debugEnabled) Log2.debug(logTag, "showSettings");
            settingsDialog.show(getParentFragmentManager(), settingsDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void resumeRecording() {
        if (debugEnabled) Log2.debug(logTag, "requestLocation");
        if (locationTracker != null) {
            // Asks the helper for location again with both flags true, as onCaptureFinished does
            // on first creation.
            locationTracker.checkLocation(true, true);
        }
    }

    @Override
    public void onCameraStopped() {
        cameraControls.showHint();
    }

    @Override
    public void onCaptureStarted() {
        // Delegates to startPreview, which ends any pending recording through
        // finishRecording(false, false).
        startPreview();
    }

    @Override
    public void onCaptureFinished() {
        // Pushes the controller's zoom, focus, fps, recording and mute state to the controls
        // before they are re-enabled.
        cameraControls.applyZoom(camera.getZoomRatio(), camera.getExposureRange());
        cameraControls.setFocusLocked(camera.isFrontFacing());
        cameraControls.setFpsRange(camera.getFpsRange());
        cameraControls.setRecordingEnabled(camera.isRecordingActive());
        // Muted whenever getOrientation() is above 0.
        cameraControls.setMuted(camera.getOrientation() > 0);
        cameraControls.lockFocus();
        controlsView.setEnabled(true);
        // The preview can be sized only now, because the camera's size lists are read from the
        // controller.
        updatePreviewSize();
        startPreview2();

        // Start location listener after preview is visible.
        if (AppFlags.locationEnabled && locationTracker == null) {
            // Created once per fragment; later calls reuse the tracker, and resumeRecording or
            // result 1401 recheck it.
            LocationCallback locationCallback = new LocationCallback();
            locationTracker = new LocationPermissionHelper(this, locationCallback, R.string.dialog_location_permission_rationale);
            locationTracker.setPendingRequest(true);
            locationTracker.checkLocation(true, true);
        }
    }

    @Override
    public void onStateChanged(boolean focused) {
        cameraControls.setMirrored(focused);
    }

    @Override
    public void releaseCamera() {
        // Starts only when the surface exists, previewSize has been computed and
        // camera.isZoomSupported() is false; otherwise the call does nothing.
        if (textureView.isAvailable() && previewSize != null &&
                !camera.isZoomSupported()) {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // A null path stops here with a toast, before any preset value is read.
            String outputFile = recorder.createOutputFile();
            if (outputFile == null) {
                // No output file available
                ViewUtils.showToast(getActivity(), getString(R.string.error_output_file));
                return;
            }

            // Preset bitrates are in kbit/s and are multiplied by 1000 in the start call; for
            // example, 8000 doubled gives 16000, passed as 16,000,000.
            Preset activePreset = CameraPresetStore.getInstance().getPreset(getContext());
            int videoBitRate = activePreset.videoBitrate;
            int audioBitRate = activePreset.audioBitrate;
            int audioChannels = activePreset.audioChannels;
            int sampleRate = activePreset.audioSampleRate;
            int frameRate = activePreset.videoFrameRate;
            // Doubling applies only when presets exist, even though a preset is read above in
            // either case.
            if (CameraPresetStore.getInstance().hasPresets()) {
                // Optionally double the video bitrate
                videoBitRate *= Preferences.getBoolean("camera_increase_video_bitrate", false) ? 2 : 1;
            }

            final int maxSeconds;
            Bundle cameraOptions = getArguments();
            // The fragment argument "camera_record_duration" caps the length in seconds; without
            // it the cap is Integer.MAX_VALUE.
            if (cameraOptions != null && cameraOptions.containsKey("camera_record_duration")) {
                maxSeconds = cameraOptions.getInt("camera_record_duration");
            } else {
                maxSeconds = Integer.MAX_VALUE;
            }
            Log2.debug(logTag, "startRecording to " + outputFile + " d:" + maxSeconds
                    + " v:" + videoSize.getWidth() + "x" + videoSize.getHeight() + " " + videoBitRate + "kbs " + frameRate + "fps"
                    + " a:" + audioBitRate + "kbs " + audioChannels + " " + sampleRate + "hz");
            camera.startRecordingTo(texture, outputFile, videoSize, videoBitRate * 1000, frameRate, audioBitRate * 1000, sampleRate, audioChannels, maxSeconds);
        }
    }

    /**
     * Save on disk the photograph data.
     */
    @Override
    public void onPictureTaken(byte[] data) {
        // convertFrame returns the saved path, or null on failure, which only shows a toast.
        String outputPath = recorder.convertFrame(data);
        if (outputPath != null) {
            controlsView.showPhotoPreview(outputPath);
        } else {
            ViewUtils.showToast(getActivity(), getString(R.string.error_saving_photo));
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Checks run in order: open note dialog, settings dialog, overlay drawer, then the
        // isZoomSupported() state; the first match handles the press.
        boolean processed = true;
        if (noteDialog == null) {
            if (settingsDialog != null) {
                settingsDialog.dismissDialog();
                settingsDialog = null;
            } else if (overlay.isOverlayVisible()) {
                overlay.closeDrawer();
            } else if (camera.isZoomSupported()) {
                if (rationaleDialog == null) {
                    showRationaleDialog();
                }
            } else {
                endActivity();
                // Returning false lets the activity's own back handling run after endActivity has
                // set the result.
                processed = false; // Will terminate activity.
            }
        }
        // "cancelled" here logs whether the fragment consumed the press.
        Log2.debug(logTag, "onBackPressed cancelled=" + processed);
        return processed;
    }

    /**
     * Select the desired resolution to match preset as well as the device.
     */
    protected void updatePreviewSize() {
        // first is the target size string and second its display label.
        Pair<String, String> selectedVideoSize = selectVideoSize();
        Size targetSize = Size.parseSize(selectedVideoSize.first);
        // The video size is picked from the camera's list against the target, the preview size
        // against the texture's current dimensions, and the capture size is bounded by
        // maxVideoSize (3840x2160).
        videoSize = SizeCalculator.chooseVideoSize(camera.getVideoSizes(), targetSize);
        previewSize = SizeCalculator.choosePreviewSize(camera.getPreviewSizes(), textureView.getWidth(), textureView.getHeight(), videoSize);
        captureSize = SizeCalculator.chooseCaptureSize(camera.getPictureSizes(), maxVideoSize, videoSize);
        textureView.setPreviewSize(previewSize);

        String videoTitle;
        // The label is used only for an exact match; for example, a target of 1920x1080 met with
        // 1280x720 shows "1280x720", and no match at all shows " - ".
        if (targetSize.equals(videoSize)) {
            videoTitle = selectedVideoSize.second;
        } else if (videoSize != null) {
            videoTitle = videoSize.getWidth() + "x" + videoSize.getHeight();
        } else {
            videoTitle = " - ";
        }

        // The chosen title is sent to the controls through setWhiteBalance.
        cameraControls.setWhiteBalance(videoTitle);
    }

    private Pair<String, String> selectVideoSize() {
        String selectedVideoSize = null;
        Pair<String, String> result;
        // A selected preset with a non-null videoSize gives (videoSize, label); any other case
        // falls back to the preference below.
        if (CameraPresetStore.getInstance().hasPresets()) {
            Preset activePreset = CameraPresetStore.getInstance().getSelected();
            if (activePreset != null) {
                selectedVideoSize = activePreset.videoSize;
                result = new Pair<>(selectedVideoSize, activePreset.label);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        if (selectedVideoSize == null) {
            // The preference value, or the resource default, is used as both size and label.
            selectedVideoSize = Preferences.getStringWithDefault("camera_video_size", getString(R.string.camera_video_size_default));
            result = new Pair<>(selectedVideoSize, selectedVideoSize);
        }
        return result;
    }

    /**
     * Stops the running recording and either leaves the activity or keeps the recording.
     */
    private void finishRecording(boolean saveRecording, boolean forceRecording) {
        // Does nothing unless camera.isZoomSupported() is true, so callers can invoke it
        // unconditionally.
        if (!camera.isZoomSupported()) {
            return;
        }

        // camera.isFlashAvailable() decides whether the stop counts as successful.
        boolean success = camera.isFlashAvailable();
        if (saveRecording) {
            // The recording is kept only when successful, not forced, time limited and notes are
            // off; otherwise it is cancelled, and the activity ends either way. With
            // forceRecording true, as from the stop confirmation, it is always cancelled.
            if (success && !forceRecording && isTimeLimited() && !AppFlags.noteEnabled) {
                recorder.onFrameCaptured(false, null);
            } else {
                recorder.cancel();
            }
            endActivity();
        } else {
            cameraControls.onPause();
            if (success) {
                if (AppFlags.noteEnabled) {
                    // The note dialog's result arrives with code 1003 and is saved through
                    // saveRecording from onActivityResult.
                    showNoteDialog();
                    startPreview2();
                } else {
                    saveRecording(true, true, null);
                }
            } else {
                // On failure the partial recording is discarded and the preview restarts, so the
                // user can record again.
                Log2.warn(logTag, "MediaRecorder stop failed");
                ViewUtils.showToast(getActivity(), getString(R.string.error_recording_stop_failed));
                recorder.cancel();
                startPreview2();
            }
        }
    }

    /**
     * Stores the recording with its metadata, then ends the activity or restarts the preview.
     */
    protected void saveRecording(boolean shouldRecover, boolean lastFrame, Map extra) {
        // Once getShotCount() reaches getMaxDuration() the activity ends; for example, with a
        // maximum of 3 the third save ends it, and earlier saves restart the preview only when
        // shouldRecover is true.
        recorder.onFrameCaptured(lastFrame, extra);
        controlsView.resetControls();
        cameraControls.setColorEffect(recorder.getOutputPath());
        overlay.onOverlayShown();
        if (recorder.getShotCount() >= recorder.getMaxDuration()) {
            endActivity();
        } else if (shouldRecover) {
            startPreview2();
        }
    }

    @Override
    public void focusAt(Point point, int orientation, boolean reset) {
        if (debugEnabled) Log2.debug(logTag, "focusToTouchPoint " + reset);
        // Touches that arrive after detaching are ignored.
        if (!isAdded()) {
            return;
        }
        // A reset calls closeCamera; otherwise the touch point is mapped against the texture's
        // current size.
        if (reset) {
            camera.closeCamera();
        } else {
            Size textureSize = new Size(textureView.getWidth(), textureView.getHeight());
            camera.setFocusArea(point, textureSize, orientation);
        }
    }

    @Override
    public void onFocusLocked() {
        cameraControls.clearOverlay();
    }

    @Override
    public void startPreview() {
        // Ends any pending recording without leaving, then restores the ringer.
        finishRecording(false, false);

        screenWakeLock.restore();
    }

    private void startPreview2() {
        if (debugEnabled) Log2.debug(logTag, "startPreview  " + captureSize);

        // A no-op until the surface exists and updatePreviewSize has run; the buffer is sized to
        // the preview before the controller starts.
        if (textureView.isAvailable() && previewSize != null) {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            camera.startPreviewOn(texture, previewSize, captureSize);
        }
    }

    private void openCamera() {
        Activity parent = getActivity();
        // Skipped while the activity is missing or finishing, and when permissions are not all
        // granted.
        if (parent == null || parent.isFinishing()) {
            return;
        }
        if (!permissionRequester.hasPermissions()) {
            return;
        }
        if (textureView.isAvailable()) {
            if (debugEnabled) Log2.debug(logTag, "checkOpenCamera");
            // With a ready surface the controller is called now; otherwise SurfaceListener calls
            // openCamera again once the surface appears.
            camera.stopPreview();
        } else {
            textureView.setCameraSurfaceListener(new SurfaceListener());
        }
    }

    protected void showNoteDialog() {
        String filePath = recorder.getOutputPath();
        // The dialog shows the recorder's current output file and answers with code 1003.
        noteDialog = VideoPreviewDialog.newInstance(filePath);
        noteDialog.showForResult(this, 1003);
    }

    protected void showRationaleDialog() {
        rationaleDialog = ConfirmDialog.newInstance(R.string.dialog_camera_stop_rationale, R.string.dialog_camera_stop_title, R.string.dialog_camera_stop_correct, R.string.dialog_camera_stop_incorrect);
        // The answer arrives with code 1002, where only RESULT_OK stops and leaves.
        rationaleDialog.showForResult(this, 1002);
    }

    /**
     * Retrieve surface dimensions and launch camera.
     */
    private class SurfaceListener implements ViewCameraTexture.CameraSurfaceListener {
        @Override
        public void onSurfaceAvailable() {
            if (debugEnabled) Log2.debug(logTag, "onCameraSurfaceAvailable");
            openCamera();
        }

        @Override
        public void onSurfaceDestroyed() {
            if (debugEnabled) Log2.debug(logTag, "onCameraSurfaceDestroyed");
            // A lost surface first stops and leaves through finishRecording(true, false), then
            // ends the recording session.
            finishRecording(true, false);

            camera.stopRecordingSession();
        }
    }

    /**
     * Listener for location permission and access.
     */
    private class LocationCallback implements LocationPermissionHelper.LocationListener {
        @Override
        public void onLocationRequested() {
            if (debugEnabled) Log2.debug(logTag, "onLocationSearching");
            // Location states are shown on the controls through the focus state indicator.
            cameraControls.setFocusState(VideoCameraView.FocusState.searching);
        }

        @Override
        public void onLocationUpdated(Location location) {
            if (debugEnabled) Log2.debug(logTag, "onLocationUpdate " + location);
            // Only a non-null location is stored on the recorder; null shows the unknown state.
            if (location != null) {
                recorder.setLocation(location);
                cameraControls.setFocusState(VideoCameraView.FocusState.fixed);
            } else {
                cameraControls.setFocusState(VideoCameraView.FocusState.unknown);
            }
        }

        @Override
        public void onLocationSettingsResult(boolean success) {
            // Reports the outcome of the location settings check as ready or disabled.
            if (success) {
                cameraControls.setFocusState(VideoCameraView.FocusState.ready);
            } else {
                cameraControls.setFocusState(VideoCameraView.FocusState.disabled);
            }
        }
    }

    public static CameraFragment newInstance(Bundle extras) {
        CameraFragment fragment = new CameraFragment();
        // The arguments are read later by stopRecording for CameraIntents and by releaseCamera for
        // "camera_record_duration".
        fragment.setArguments(extras);
        return fragment;
    }
}
