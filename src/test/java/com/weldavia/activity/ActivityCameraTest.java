package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.feelmatic.trial.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.weldavia.archive.Clip;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Record;
import com.weldavia.archive.project.Project;
import com.weldavia.base.camera.CameraPresetStore;
import com.weldavia.base.camera.ViewCameraTexture;
import com.weldavia.client.transfer.Transferrer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.device.NetworkMonitor;
import app.device.Preferences;
import app.index.FeelmIndex;
import app.index.ProjectIndex;
import app.index.RecordIndex;
import app.index.SassetIndex;
import app.index.VideoIndex;

// Recording through ActivityCamera: Robolectric's camera, media recorder and display stand in for the device,
// a fake fused location provider for the location service. The camera package is instrumented so that the 2 s guard
// of the record button reads the test clock; the screen is landscape as the manifest holds it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityCameraTest.ShadowLocationServices.class, instrumentedPackages = "com.weldavia.base.camera", qualifiers = "w780dp-h360dp-land")
public class ActivityCameraTest {

    // The fused location of the device: location settings are on, its last location is `last`
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        static Location last;

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                    new Class[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> method.getName().equals("getLastLocation") ? Tasks.forResult(last) : null);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            return (SettingsClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                    new Class[]{SettingsClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Preferences.init(app);
        NetworkMonitor.getInstance(app);
        // the stores of the signed-in user and the transfer engine, as a session opens them
        VideoIndex.create(app, "u1");
        ProjectIndex.create(app, "u1");
        RecordIndex.create(app, "u1");
        SassetIndex.create(app, "u1");
        FeelmIndex.create(app, "u1");
        Transferrer.createInstance(app);
        CameraPresetStore.getInstance().load(app, true);

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(9.25);
        ShadowLocationServices.last = location;
    }

    @After
    public void tearDown() {
        VideoIndex.getInstance().release();
        ProjectIndex.getInstance().release();
        RecordIndex.getInstance().release();
        SassetIndex.getInstance().release();
        FeelmIndex.getInstance().release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts the screen and gives it the preview surface
    private ActivityCamera open(Intent intent) {
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        ViewCameraTexture texture = activity.findViewById(R.id.camera_preview);
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 1280, 720);
        idle();
        return activity;
    }

    // The camera's media recorder once the recording runs (the recorder starts on a thread of its own)
    private MediaRecorder startRecording(ActivityCamera activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(R.id.capture_button).performClick();
        Object camera = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(android.R.id.content), "camera");
        for (int i = 0; i < 300; i++) {
            idle();
            MediaRecorder recorder = ReflectionHelpers.getField(camera, "mediaRecorder");
            if (recorder != null && shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RECORDING
                    && ReflectionHelpers.<Boolean>getField(camera, "isRecording")) {
                idle();
                return recorder;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("recording did not start");
    }

    // Records a 4 s video, stops and keeps it with a note; returns its file
    private String record(ActivityCamera activity) throws Exception {
        String path = shadowOf(startRecording(activity)).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[1234]);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(R.id.capture_button).performClick();
        idle();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.titleInput)).setText("Goal");
        ((TextView) note.findViewById(R.id.textInput)).setText("From the left");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return path;
    }

    @Test
    public void recordsForTodaysRecordingDayWithFileAndLocation() throws Exception {
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class));
        String path = record(activity);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(pictures, new File(path).getParentFile());
        assertTrue(new File(path).getName(), new File(path).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        Record record = (Record) RecordIndex.getInstance().getTodayRegistry(false).getTransfers().get(0);
        assertEquals(path, record.getUri());
        assertEquals(4000, record.getDuration());
        assertEquals(1234, record.getSize());
        Map headers = record.getHeaders();
        assertEquals("45.5", headers.get("latitude"));
        assertEquals("9.25", headers.get("longitude"));
        assertEquals("Goal", headers.get("title"));
        assertEquals("From the left", headers.get("text"));
        assertEquals(new File(path).getName(), ((TextView) activity.findViewById(R.id.output_text)).getText().toString());
    }

    @Test
    public void aCategoryOnOfferMustBePickedBeforeTheRecordingIsKept() throws Exception {
        Preferences.putStringList("camera_category_labels", Arrays.asList("Sport", "Music"));
        record(open(new Intent(app, ActivityCamera.class)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(RecordIndex.getInstance().getTodayRegistry(false));
        Preferences.remove("camera_category_labels");
    }

    @Test
    public void recordsAClipOfTheEventAndQueuesItsUpload() throws Exception {
        long now = System.currentTimeMillis();
        Feelm feelm = new Feelm("77", "Final", "", now - 3600000, now + 3600000, 0, null, true);
        FeelmIndex.getInstance().add(feelm);
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class).putExtra("feelm_id", "77"));
        assertEquals("Final", ((TextView) activity.findViewById(R.id.destination_text)).getText().toString());
        String path = record(activity);

        Clip clip = (Clip) ((Feelm) FeelmIndex.getInstance().findById("77")).getClips().get(0);
        assertEquals(path, clip.getUri());
        assertEquals("77", clip.getHeaders().get("feelm"));
        assertEquals("45.5", clip.getHeaders().get("latitude"));
        assertEquals("Goal", clip.getHeaders().get("title"));
        assertNotNull("queued for upload", clip.getParent());
        assertNull(RecordIndex.getInstance().getTodayRegistry(false));
    }

    @Test
    public void returnsTheRecordingToTheEditorOfTheProject() throws Exception {
        Project project = ProjectIndex.getInstance().createProject("Trip");
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class)
                .putExtra("intent_caller", "caller_editor").putExtra("project_id", project.getId()));
        String path = record(activity);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(new File(path)), shadowOf(activity).getResultIntent().getData());
        Project saved = (Project) ProjectIndex.getInstance().findById(project.getId());
        assertEquals(path, saved.getMedia(0).getPath());
        assertEquals(4000, saved.getMedia(0).getDuration());
        assertNull(RecordIndex.getInstance().getTodayRegistry(false));
    }

    @Test
    public void asksForDoNotDisturbAccessAndSilencesTheDeviceWhileRecording() throws Exception {
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class));
        activity.findViewById(R.id.silence_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.findViewById(R.id.silence_button).isSelected());

        startRecording(activity);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(R.id.capture_button).performClick();
        idle();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void refusedCameraPermissionShowsTheRationaleAndLeaves() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, new Intent(app, ActivityCamera.class)).setup().get();
        idle();

        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_camera_permission_rationale),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertNull("camera not opened", ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(android.R.id.content), "camera"), "camera"));
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void presetOrPreferencesChooseTheRecordingSettings() throws Exception {
        // the chosen preset (Full HD, stereo); the camera has no 1920x1080, so its largest size is used and shown
        Preferences.putString("camera_preset", "full_hd");
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class));
        ShadowMediaRecorder recorder = shadowOf(startRecording(activity));
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals("640x480", ((TextView) activity.findViewById(R.id.video_size_text)).getText().toString());

        // without presets the camera preferences apply; 25 fps is no longer offered and becomes 30
        CameraPresetStore.getInstance().setPresets(new ArrayList());
        Preferences.putString("camera_video_size", "320x240");
        Preferences.putString("camera_frame_rate", "25");
        Preferences.putString("camera_audio_channels", "1");
        activity = open(new Intent(app, ActivityCamera.class));
        recorder = shadowOf(startRecording(activity));
        assertEquals(320, recorder.getVideoWidth());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(30, recorder.getVideoFrameRate());
        assertNull(Preferences.getString("camera_frame_rate"));
        assertEquals("320x240", ((TextView) activity.findViewById(R.id.video_size_text)).getText().toString());
    }

    @Test
    public void previewFollowsTheDisplayRotation() {
        ActivityCamera activity = open(new Intent(app, ActivityCamera.class));
        ViewCameraTexture texture = activity.findViewById(R.id.camera_preview);
        // in the natural orientation of the display the preview is shown as it comes
        assertEquals(0, rotatedRight(texture, Surface.ROTATION_0)[1], 0.01);
        assertTrue(texture.getTransform(null).isIdentity());
        // turned to landscape either way, it is turned back by a quarter
        float[] right = rotatedRight(texture, Surface.ROTATION_90);
        assertEquals(0, right[0], 0.01);
        assertTrue(right[1] < 0);
        right = rotatedRight(texture, Surface.ROTATION_270);
        assertEquals(0, right[0], 0.01);
        assertTrue(right[1] > 0);
        assertFalse(activity.isFinishing());
    }

    // Where the preview's transform takes the unit vector to the right once the display turned to rotation
    private static float[] rotatedRight(ViewCameraTexture texture, int rotation) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture.getSurfaceTexture(), 1280, 720);
        float[] right = {1, 0};
        texture.getTransform(null).mapVectors(right);
        return right;
    }
}
