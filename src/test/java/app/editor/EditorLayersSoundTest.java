package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.google.android.material.textfield.TextInputLayout;
import com.weldavia.activity.ActivityEditor;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.archive.project.Logo;
import com.weldavia.archive.project.Overlay;
import com.weldavia.archive.project.Preroll;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.archive.project.Subtitle;
import com.weldavia.mediacore.PlayerView;
import com.weldavia.ui.ViewRadioGroup;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.audio.ConfigManager;
import app.audio.FileLocator;
import app.audio.Personalizer;
import app.builder.ProjectHistory;
import app.device.NetworkMonitor;
import app.device.Preferences;
import app.dialog.SettingsDialog;
import app.index.ProjectIndex;
import app.index.UserIndex;
import settings.SettingsFragment;

/** The editor's layers and sound through ActivityEditor: each tool adds, edits and saves into the project. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLayersSoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityEditor> controller;
    private ActivityEditor activity;
    private EditorFragment editor;
    private Project project;

    @Before
    public void setUp() throws IOException {
        Preferences.init(app);
        // the projects' files are on the external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileLocator.init(app);
        ConfigManager.init(app);
        Personalizer.init(app);
        NetworkMonitor.getInstance(app);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        UserIndex.create(app, "u1");
        project = ProjectIndex.create(app, "u1").createProject("Trip");
        project.addImage(image("a.png", 64, 36).getPath(), 100).setDuration(8000);
        project.save();
        Intent intent = new Intent(app, ActivityEditor.class).putExtra("project_id", project.getId());
        controller = Robolectric.buildActivity(ActivityEditor.class, intent).setup();
        activity = controller.get();
        editor = (EditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        PlayerView view = editor.getView().findViewById(R.id.video_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        await("player ready", editor::isPlayerReady);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ProjectHistory.getInstance().clear();
        ProjectIndex.getInstance().release();
        UserIndex.getInstance().release();
    }

    private File image(String name, int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    // the project as the editor saved it
    private Project saved() throws IOException {
        File file = new File(app.getFilesDir(), "u1/projects/" + project.getId() + ".json");
        return ProjectIndex.getInstance().loadProject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private Fragment tool() {
        return editor.getChildFragmentManager().findFragmentById(R.id.container_timeline);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private void click(int id) {
        editor.getView().findViewById(id).performClick();
        step();
    }

    private static void menu(Fragment fragment, int id) {
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        step();
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // answers the picker the fragment started last with the file, as the activity comes back
    private void pick(File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        step();
    }

    // clicks the item of the popup menu shown last
    private static void clickPopupItem(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView list = find(windows.getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
                step();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String video(String name, long durationMs) throws IOException {
        File file = new File(app.getCacheDir(), name);
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(app, Uri.fromFile(file)),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file.getPath();
    }

    @Test
    public void filterAndOverlayAreAddedPositionedAndSavedVideoOverlaysNeedTwoSeconds() throws IOException {
        click(R.id.button_filter);
        RecyclerView effects = tool().getView().findViewById(R.id.list_effects);
        effects.findViewHolderForAdapterPosition(3).itemView.performClick();
        menu(tool(), R.id.action_tool_ok);

        click(R.id.button_overlay);
        clickPopupItem(R.id.action_image);
        pick(image("logo.png", 200, 100));
        await("overlay editor", () -> tool() instanceof OverlayEditorFragment);
        tool().getView().findViewById(R.id.overlay_bottom_right).performClick();
        // dragged to the left and up on the preview, from inside the overlay in the bottom right corner
        PlayerView view = editor.getView().findViewById(R.id.video_view);
        int x = view.getWidth() * 3 / 4, y = view.getHeight() * 3 / 4;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x - 40, y - 20);
        touch(view, MotionEvent.ACTION_UP, x - 40, y - 20);
        menu(tool(), R.id.action_tool_ok);

        Project saved = saved();
        Filter filter = saved.getFilters().get(0);
        assertEquals("Contrast", filter.getName());
        Overlay overlay = (Overlay) saved.getLayers().get(0);
        assertEquals(3, overlay.getAlignment());
        assertEquals(50, overlay.getArea().getWidth());
        // bottom right: the offset from the corner grows as the overlay goes left
        assertTrue(String.valueOf(overlay.getPosition()), overlay.getPosition().x > 0);
        assertTrue(new File(overlay.getPath()).isFile());

        // a video overlay shorter than 2 s is refused
        editor.seekTo(4000);
        click(R.id.button_overlay);
        clickPopupItem(R.id.action_video);
        pick(new File(video("short.mp4", 1500)));
        assertEquals(app.getString(R.string.error_media_file_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(1, project.getLayers().size());
        // from 2 s on it is a picture-in-picture
        click(R.id.button_overlay);
        clickPopupItem(R.id.action_video);
        pick(new File(video("long.mp4", 2500)));
        await("picture-in-picture editor", () -> tool() instanceof PipEditorFragment);
        menu(tool(), R.id.action_tool_ok);
        assertEquals(Asset.TYPE_PIP, saved().getLayers().get(1).getType());
    }

    @Test
    public void subtitleTakesADictatedResultAndItsStyleIsKeptForTheNext() throws IOException {
        click(R.id.button_subtitle);
        SubtitleEditorFragment subtitles = (SubtitleEditorFragment) tool();
        RecyclerView colors = subtitles.getView().findViewById(R.id.text_colors);
        colors.findViewHolderForAdapterPosition(2).itemView.performClick();
        subtitles.getView().findViewById(R.id.button_align_left).performClick();

        // a tap on the microphone at the start of the field, then what the recognizer tells
        EditText text = subtitles.getView().findViewById(R.id.edit_text);
        touch(text, MotionEvent.ACTION_UP, 1, 1);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        step();
        assertEquals("No match", ShadowToast.getTextOfLatestToast());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("happy birthday")));
        recognizer.triggerOnResults(results);
        menu(subtitles, R.id.action_tool_ok);

        int color = app.getResources().getIntArray(R.array.rainbow)[2];
        Subtitle subtitle = (Subtitle) saved().getSubtitles().get(0);
        // the default text gives way to the dictation
        assertEquals("Happy birthday", subtitle.getText());
        assertEquals(color, subtitle.getTextColor());
        assertEquals(0, subtitle.getAlignment());

        // the style is remembered and the next subtitle starts with it
        assertEquals(color, Preferences.getInt("subtitle_text_color", 0));
        editor.seekTo(4000);
        click(R.id.button_subtitle);
        Subtitle next = (Subtitle) project.getSubtitles().get(1);
        assertEquals(color, next.getTextColor());
        assertEquals(0, next.getAlignment());
        // subtitle settings left as they were change nothing
        assertFalse(ConfigManager.getInstance().applySubtitleSettings());

        // a reset brings back the defaults of each of the settings' sections, and only them
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putInt("subtitle_lines", 3).putString("uid", "u1").apply();
        editor.openSubtitleSettings();
        step();
        for (Fragment section : ((SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("SettingsDialog"))
                .getChildFragmentManager().getFragments()) {
            Preference reset = ((SettingsFragment) section).findPreference("preference_reset");
            if (reset != null) {
                reset.performClick();
            }
        }
        assertEquals(app.getResources().getInteger(R.integer.editor_subtitle_lines), preferences.getInt("subtitle_lines", 0));
        assertEquals("u1", preferences.getString("uid", null));
    }

    /**
     * The microphone: a constant level at the pace of the sample rate. Robolectric's own AudioRecord shadow sizes
     * the buffer for one channel only, which the stereo recorder's AudioRecord refuses.
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return sampleRate / 10 * channelCount * 2;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            ByteBuffer samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() > 1) {
                samples.putShort((short) 1000);
            }
            try {
                Thread.sleep(sizeInBytes * 1000L / (44100 * 4));
            } catch (InterruptedException e) {
                return 0;
            }
            return sizeInBytes;
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordedVoiceOverIsAValidWavPlacedOnTheTimeline() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        editor.seekTo(2000);
        click(R.id.button_speech);
        long start = System.currentTimeMillis();
        await("recording", () -> System.currentTimeMillis() - start > 1500);
        click(R.id.button_speech);
        await("voice-over", () -> project.getSpeeches() != null);

        Speech speech = saved().getSpeeches().get(0);
        assertEquals(2000, speech.getFrom());
        assertTrue(speech.getDuration() >= 1500);
        assertEquals(speech.getFrom() + speech.getDuration(), speech.getTo());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(speech.getPath()).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVE", new String(wav.array(), 0, 4, "US-ASCII") + new String(wav.array(), 8, 4, "US-ASCII"));
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(wav.capacity() - 44, wav.getInt(40));
        assertEquals(2, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(1000, wav.getShort(44));
        // the sound read while recording
        long soundMs = (wav.capacity() - 44) / (44100 * 4 / 1000);
        assertTrue(soundMs + " ms of " + speech.getDuration(), soundMs > speech.getDuration() / 2 && soundMs <= speech.getDuration());
    }

    @Test
    public void introFromAnImageNeedsItsTitleAndLogoIsSavedWithItsAlignment() throws IOException {
        click(R.id.button_preroll);
        PrerollEditorFragment intro = (PrerollEditorFragment) screen();
        intro.getView().findViewById(R.id.button_gallery).performClick();
        File background = image("beach.png", 640, 480);
        pick(background);
        TextInputLayout headline = intro.getView().findViewById(R.id.layout_headline);
        TextInputLayout title = intro.getView().findViewById(R.id.layout_title);
        headline.getEditText().setText("");
        title.getEditText().setText("A title far too long for the intro of the video");
        menu(intro, R.id.action_ok);
        assertEquals(app.getString(R.string.error_field_required), headline.getError());
        assertEquals(app.getString(R.string.error_field_long), title.getError());
        assertTrue(screen() == intro);

        headline.getEditText().setText("Anna");
        title.getEditText().setText("Holidays");
        menu(intro, R.id.action_ok);
        await("back to the editor", () -> screen() instanceof EditorFragment);
        Preroll preroll = saved().getPreroll();
        assertEquals("Holidays", preroll.getTitle());
        assertEquals("Anna", preroll.getHeadline());
        Bitmap frame = BitmapFactory.decodeFile(preroll.getPath());
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // the background is offered again for the next intro
        assertEquals(Uri.fromFile(background).toString(), Preferences.getString("preroll_origin"));

        editor = (EditorFragment) screen();
        click(R.id.button_logo);
        FragmentLogoCrop logo = (FragmentLogoCrop) screen();
        logo.getView().findViewById(R.id.button_gallery).performClick();
        pick(image("brand.png", 300, 300));
        ((ViewRadioGroup) logo.getView().findViewById(R.id.radio_alignment_horizontal)).setCheckedIndex(1);
        ((ViewRadioGroup) logo.getView().findViewById(R.id.radio_alignment_vertical)).setCheckedIndex(1);
        menu(logo, R.id.action_ok);
        await("back to the editor", () -> screen() instanceof EditorFragment);
        Logo saved = saved().getLogo();
        // bottom right
        assertEquals(3, saved.getAlignment());
        assertTrue(new File(saved.getPath()).isFile());
        assertEquals(3, Preferences.getInt("logo_alignment", -1));
    }
}
