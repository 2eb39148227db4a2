package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityEditor;
import com.weldavia.activity.ActivityTabHome;
import com.weldavia.archive.Export;
import com.weldavia.archive.project.Project;
import com.weldavia.base.model.Preset;
import com.weldavia.ui.ViewCircularProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.audio.Personalizer;
import app.audio.VideoSurfacePlayer;
import app.builder.ExportPresetManager;
import app.device.Preferences;
import app.index.ProjectIndex;
import app.index.VideoIndex;

// Export through FragmentInfo: Robolectric's MediaCodec and MediaMuxer stand in for the device's encoders
// (each encoded sample is a 4 byte note of its input size), a small provider for the shared media collection.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentInfoExportTest {

    public static class MediaStoreStandIn extends ContentProvider {
        static File dir;
        private int next;

        static File file(Uri uri) {
            return new File(dir, uri.getLastPathSegment() + ".mp4");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++next);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaFormat> videoFormats = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch stall = new CountDownLatch(1);
    private int videoFrames;
    private boolean encoderFails;
    private ActivityController<ActivityEditor> controller;
    private Project project;
    private File projectDir;

    @Before
    public void setUp() throws IOException {
        Preferences.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLocator.init(app);
        ConfigManager.init(app);
        VideoSurfacePlayer.init(app);
        VideoIndex.create(app, "u1");
        ProjectIndex.create(app, "u1");
        MediaStoreStandIn.dir = app.getExternalFilesDir("media");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaCodec.CodecConfig.Codec codec = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.remaining() == 320 * 180 * 3 / 2 && ++videoFrames == 20) {
                    if (encoderFails)
                        throw new IllegalStateException("encoder lost");
                    try {
                        stall.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                out.putInt(in.remaining());
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video")) {
                    videoFormats.add(format);
                }
            }
        };
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 180 * 3 / 2, 16, codec));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 16, codec));
        // the device's player reads the duration of the exported movie
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        // the organisation's export preset (kbps)
        Preset preset = new Preset();
        preset.name = "hd";
        preset.videoSize = "320x180";
        preset.videoBitrate = 2000;
        preset.videoFrameRate = 30;
        preset.audioBitrate = 128;
        preset.audioChannels = 2;
        preset.audioSampleRate = 44100;
        ExportPresetManager.getInstance().setPresets(Collections.singletonList(preset));

        // a project of two 1 s images, and a file of its folder it no longer uses
        project = ProjectIndex.getInstance().createProject("Trip");
        projectDir = FileLocator.projectDir(project.getFolder(), false);
        projectDir.mkdirs();
        for (String name : new String[]{"a.png", "b.png"}) {
            File file = new File(projectDir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            project.addImage(file.getAbsolutePath(), file.length()).setDuration(1000);
        }
        new File(projectDir, "unused.png").createNewFile();
        project.save();
    }

    @After
    public void tearDown() {
        FeatureFlags.SyncFlags.maxExportSizeKb = 0;
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controller.pause().stop();
        }
        controller.destroy();
        VideoIndex.getInstance().release();
        ProjectIndex.getInstance().release();
    }

    private ActivityEditor openEditor() {
        Intent intent = new Intent(app, ActivityEditor.class).putExtra("project_id", project.getId());
        controller = Robolectric.buildActivity(ActivityEditor.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return controller.get();
    }

    // the editor's "next": the export screen
    private FragmentInfo next(ActivityEditor editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentInfo) editor.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int progress(FragmentInfo fragment) {
        return ((ViewCircularProgress) fragment.getView().findViewById(R.id.circle_count_down_view)).getProgress();
    }

    private static File[] exported() {
        File[] files = MediaStoreStandIn.dir.listFiles();
        return files != null ? files : new File[0];
    }

    @Test
    @Config(shadows = EditorLayersSoundTest.Microphone.class)
    public void exportsTheProjectThenSaveListsItAndReturnsHome() throws Exception {
        stall.countDown();
        // a voice-over recorded in the editor
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityEditor editor = openEditor();
        View speech = editor.findViewById(R.id.button_speech);
        speech.performClick();
        long start = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - start > 1200);
        speech.performClick();
        waitFor(() -> project.getSpeeches() != null);
        FragmentInfo fragment = next(editor);
        View player = fragment.getView().findViewById(R.id.container_player);
        waitFor(() -> player.getVisibility() == View.VISIBLE);
        waitFor(() -> fragment.getView().<com.weldavia.ui.ViewSurfacePlayer>findViewById(R.id.player).getDuration() > 0);

        assertEquals(100, progress(fragment));
        assertEquals(1, exported().length);
        File movie = exported()[0];
        assertTrue(movie.length() > 0);
        MediaFormat video = videoFormats.get(0);
        assertEquals(320, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(2000 * 1000, video.getInteger(MediaFormat.KEY_BIT_RATE));

        // the category the user picks is required
        fragment.onActivityResult(1256, Activity.RESULT_OK, new Intent().putExtra("value", 3));
        assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save)));
        Export export = (Export) VideoIndex.getInstance().getItems().get(0);
        assertEquals(project.getDuration(), export.getDuration());
        assertEquals(movie.length(), export.getSize());
        assertEquals(500, export.getInfo().getThumb());
        assertTrue(new File(projectDir, "a.png").exists());
        assertFalse(new File(projectDir, "unused.png").exists());
        assertTrue(new File(project.getSpeeches().get(0).getPath()).exists());
        assertEquals(0, project.validateAssetPaths(app));
        Intent home = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityTabHome.class.getName(), home.getComponent().getClassName());
        assertEquals(2, home.getIntExtra("page_index", 0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void leavingMidwayCancelsAndLeavesNoPartialExport() throws Exception {
        FragmentInfo fragment = next(openEditor());
        // the encoder stalls at the 20th frame: the screen is left then
        waitFor(() -> videoFrames >= 20 && progress(fragment) > 0);
        controller.pause().stop();
        stall.countDown();
        waitFor(() -> exported().length == 0);
        assertTrue(progress(fragment) < 100);
        assertEquals(0, exported().length);
        assertTrue(VideoIndex.getInstance().getItems().isEmpty());
    }

    @Test
    public void anEncoderFailingMidwayIsReportedAndLeavesNoExport() throws Exception {
        encoderFails = true;
        FragmentInfo fragment = next(openEditor());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.text_video_export_failed, ""), ShadowToast.getTextOfLatestToast());
        assertEquals(0, exported().length);
        assertNotEquals(View.VISIBLE, fragment.getView().findViewById(R.id.container_player).getVisibility());
    }

    @Test
    public void sizeLimitLowersTheVideoBitrate() throws Exception {
        // at most 500 KB for 2 s: 2000 kbps in all, less the audio and the container's share for the video
        FeatureFlags.SyncFlags.maxExportSizeKb = 500;
        Preferences.putBoolean("export_max_size", true);
        stall.countDown();
        FragmentInfo fragment = next(openEditor());
        fragment.getView().findViewById(R.id.button_apply).performClick();
        waitFor(() -> !videoFormats.isEmpty());
        assertEquals((2000 - 130) * 1000, videoFormats.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void projectIsSentToSupportAsJsonInAZip() throws Exception {
        Personalizer.init(app);
        ActivityEditor editor = openEditor();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_project));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri attachment = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.feelmatic.trial.fileprovider", attachment.getAuthority());
        File zip = new File(app.getExternalFilesDir(null), "work/support.zip");
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(project.getId() + ".json");
            String json = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(project.getTitle(), ProjectIndex.getInstance().loadProject(json).getTitle());
            assertEquals(2, ProjectIndex.getInstance().loadProject(json).getMediaCount());
        }
    }
}
