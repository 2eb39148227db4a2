package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Image;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Project;
import com.weldavia.ui.ViewRadioGroup;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import app.audio.ConfigManager;
import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.builder.ProjectHistory;
import app.device.Preferences;
import app.editor.CutEditorFragment;
import app.editor.EditorFragment;
import app.editor.EditorTimelineFragment;
import app.index.ProjectIndex;
import app.video.EditorTiming;

// The editor on a saved project of local files: adding media, cut, split and undo, reorder, transitions.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityEditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityEditor> controller;
    private Project project;
    private File dir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Preferences.init(app);
        FileLocator.init(app);
        ConfigManager.init(app);
        if (ProjectIndex.getInstance() != null) {
            ProjectIndex.getInstance().release(); // left open by another test: a store of another user
        }
        ProjectIndex.create(app, "u1");
        project = ProjectIndex.getInstance().createProject("Trip");
        dir = FileLocator.projectDir(project.getFolder(), false);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        FeatureFlags.GeneralFlags.defaultTransition = "Default";
        ProjectHistory.getInstance().clear();
        ProjectIndex.getInstance().release();
    }

    // a video file known to the device by its duration, as a path and as a document uri
    private String video(String name, long durationMs) throws IOException {
        File file = new File(dir, name);
        file.createNewFile();
        String duration = String.valueOf(durationMs);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return file.getPath();
    }

    private File image(String name, int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void addVideos(long... durations) throws IOException {
        for (int i = 0; i < durations.length; i++) {
            project.addVideo(video("v" + i + ".mp4", durations[i]), 1000, durations[i]);
        }
        project.save();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private EditorFragment open() {
        Intent intent = new Intent(app, ActivityEditor.class).putExtra("project_id", project.getId());
        controller = Robolectric.buildActivity(ActivityEditor.class, intent).setup();
        idle();
        return (EditorFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static EditorTimelineFragment timeline(EditorFragment editor) {
        return (EditorTimelineFragment) editor.getChildFragmentManager().findFragmentByTag("EditorTimelineFragment");
    }

    private static Fragment editorTool(EditorFragment editor) {
        return editor.getChildFragmentManager().findFragmentById(R.id.container_timeline);
    }

    private static RecyclerView mediaList(EditorFragment editor) {
        return timeline(editor).getView().findViewById(R.id.list_media);
    }

    // the project as the editor saved it
    private Project saved() throws IOException {
        File file = new File(app.getFilesDir(), "u1/projects/" + project.getId() + ".json");
        return ProjectIndex.getInstance().loadProject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private CutEditorFragment openCut(EditorFragment editor, int index) {
        timeline(editor).onMediaDoubleTap(index);
        idle();
        return (CutEditorFragment) editorTool(editor);
    }

    private static void ok(Fragment tool) {
        tool.onOptionsItemSelected(new RoboMenuItem(R.id.action_tool_ok));
        idle();
    }

    @Test
    public void newProjectTakesTwoClipsAndAnImageFromThePicker() throws IOException {
        project.save();
        open();
        // an empty project asks for media at once
        ShadowActivity activity = shadowOf(controller.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        controller.pause();
        ClipData clip = ClipData.newRawUri("media", Uri.fromFile(new File(video("a.mp4", 6000))));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(video("b.mp4", 4000)))));
        clip.addItem(new ClipData.Item(Uri.fromFile(image("c.png", 1600, 1200))));
        Intent picked = new Intent();
        picked.setClipData(clip);
        activity.receiveResult(pick, Activity.RESULT_OK, picked);
        controller.resume();
        idle();

        Project result = saved();
        assertEquals(3, result.getMediaCount());
        assertEquals(6000, result.getMedia(0).getRange());
        assertEquals(4000, result.getMedia(1).getRange());
        Media image = result.getMedia(2);
        assertEquals(1, image.getType());
        assertEquals(3000, image.getRange());
        // the middle of the image at the project's 16:9, in the project's folder
        assertEquals("0 150 1600 1050", ((Image) image).getRect());
        assertEquals(dir, new File(image.getPath()).getParentFile());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);
        assertEquals(3, mediaList((EditorFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container_fragment)).getAdapter().getItemCount());
    }

    @Test
    public void cutShowsOnTheTimelineAndIsSavedSplitIsUndoneShortCutsAreRefused() throws IOException {
        addVideos(6000, 4000);
        EditorFragment editor = open();
        float pixelsPerMs = 0.05f * app.getResources().getDisplayMetrics().density;

        // trim the first clip to 1.5 s .. 4.5 s
        CutEditorFragment cut = openCut(editor, 0);
        cut.onDragMove(1, 1500);
        cut.onDragMove(2, 4500);
        ok(cut);
        assertSame(timeline(editor), editorTool(editor));
        Media first = saved().getMedia(0);
        assertEquals(1500, first.getMarkIn());
        assertEquals(3000, first.getRange());
        assertEquals((int) (3000 * pixelsPerMs), mediaList(editor).getChildAt(0).getLayoutParams().width);

        // a trim dragged shorter than a second stays a second long
        cut = openCut(editor, 0);
        cut.onDragMove(1, 4200);
        cut.onDragEnd(1, 4200, 4500);
        ok(cut);
        assertEquals(1000, saved().getMedia(0).getRange());

        // split the second clip at 1 s, then undo
        cut = openCut(editor, 1);
        cut.getView().findViewById(R.id.button_split).performClick();
        cut.onDragMove(1, 1000);
        ok(cut);
        Project split = saved();
        assertEquals(3, split.getMediaCount());
        assertEquals(1000, split.getMedia(1).getRange());
        assertEquals(3000, split.getMedia(2).getRange());
        assertEquals(3, mediaList(editor).getAdapter().getItemCount());

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
        idle();
        assertEquals(2, saved().getMediaCount());
        assertEquals(4000, editor.getProject().getMedia(1).getRange());
        assertEquals(2, mediaList(editor).getAdapter().getItemCount());
        assertTrue(ProjectHistory.getInstance().canRedo());

        // a split leaving less than a second is refused with its message
        cut = openCut(editor, 1);
        cut.getView().findViewById(R.id.button_split).performClick();
        cut.onDragMove(1, 500);
        ok(cut);
        assertEquals(app.getString(R.string.error_too_short_interval), ShadowToast.getTextOfLatestToast());
        assertSame(cut, editorTool(editor));
        assertEquals(2, saved().getMediaCount());
    }

    @Test
    public void clipsAreReorderedAndGetATransition() throws IOException {
        addVideos(6000, 4000);
        String firstPath = project.getMedia(0).getPath();
        EditorFragment editor = open();

        timeline(editor).onMediaMoved(0, 1);
        idle();
        assertEquals(firstPath, saved().getMedia(1).getPath());

        // the transition after the first clip, chosen in the list of the configuration's transitions
        timeline(editor).onTransitionSelected(0);
        idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ListDialog");
        assertNotNull(dialog);
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals("FadeTransition", saved().getMedia(0).getTransition());
        assertEquals("FadeTransition", editor.getProject().getMedia(0).getTransition());

        // the default transition of the editor, from its menu
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_transition));
        idle();
        dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ListDialog");
        shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(1);
        idle();
        assertEquals("FadeTransition", Preferences.getString("editor_default_transition"));
        assertEquals("FadeTransition", FeatureFlags.GeneralFlags.defaultTransition);
    }

    @Test
    public void aSingleImageGetsItsAnimationInTheImageEditor() throws IOException {
        addVideos(6000);
        EditorFragment editor = open();
        editor.getView().findViewById(R.id.button_gallery).performClick();
        ShadowActivity activity = shadowOf(controller.get());
        Intent picked = new Intent().setData(Uri.fromFile(image("c.png", 640, 480)));
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        idle();

        // the image editor: pan to the right, zoom in, 4 s
        Fragment imageEditor = controller.get().getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        View view = imageEditor.getView();
        ((CompoundButton) view.findViewById(R.id.switch_animation)).setChecked(true);
        ((ViewRadioGroup) view.findViewById(R.id.radio_movement_horizontal)).setCheckedIndex(2);
        ((ViewRadioGroup) view.findViewById(R.id.radio_zoom)).setCheckedIndex(1);
        ((NumberPicker) view.findViewById(R.id.number_picker)).setValue(4);
        imageEditor.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        idle();

        Image image = (Image) saved().getMedia(1);
        assertEquals(4, image.getMovement());
        assertEquals(1, image.getZoom());
        assertEquals(4000, image.getRange());
        assertTrue(new File(image.getPath()).length() > 0);
        assertSame(editor, controller.get().getSupportFragmentManager().findFragmentById(R.id.container_fragment));
    }

    @Test
    public void theMenuRenamesDuplicatesAndDeletesTheProject() throws IOException {
        addVideos(6000);
        open();
        menuDialog(R.id.action_rename, "Holidays");
        assertEquals("Holidays", saved().getTitle());
        menuDialog(R.id.action_duplicate, null);
        assertEquals(2, ProjectIndex.getInstance().getItems().size());
        assertTrue(ProjectIndex.getInstance().getItems().stream().anyMatch(p -> ((Project) p).getTitle().equals("Copy of Holidays")));

        // editor settings are applied when their screen closes
        Preferences.putInt("editor_duration_transition", 4);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_editor_settings));
        idle();
        ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("SettingsDialog")).dismiss();
        idle();
        assertEquals(2000, EditorTiming.transitionDuration);

        menuDialog(R.id.action_delete, null);
        assertNull(ProjectIndex.getInstance().findById(project.getId()));
        assertTrue(controller.get().isFinishing());
    }

    // the menu item's dialog answered with its positive button, after typing the text if any
    private void menuDialog(int itemId, String text) {
        controller.get().onOptionsItemSelected(new RoboMenuItem(itemId));
        idle();
        DialogFragment dialog = null;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                dialog = (DialogFragment) fragment;
            }
        }
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        if (text != null) {
            ((EditText) alert.findViewById(R.id.dialog_input_text)).setText(text);
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
