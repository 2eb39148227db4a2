package com.weldavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.feelmatic.stubserver.StubVideos;
import com.feelmatic.trial.R;
import com.weldavia.archive.Export;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Info;
import com.weldavia.archive.Record;
import com.weldavia.archive.Registry;
import com.weldavia.archive.Sasset;
import com.weldavia.archive.project.Project;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.service.SyncDelegate;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferListener;
import com.weldavia.shared.client.transfer.Upload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.archive.ArchiveFragment;
import app.archive.ExportFragment;
import app.archive.HomeProjectsFragment;
import app.archive.RegistryFragment;
import app.archive.TransitionModel;
import app.archive.UploadFragment;
import app.audio.BrandNames;
import app.audio.FileLocator;
import app.audio.Personalizer;
import app.audio.VideoSurfacePlayer;
import app.device.Preferences;
import app.dialog.MenuBottomSheetDialog;
import app.index.FeelmIndex;
import app.index.ProjectIndex;
import app.index.RecordIndex;
import app.index.SassetIndex;
import app.index.VideoIndex;
import app.ui.adapter.ExportAdapter;
import config.ApiConfig;

/** The Home tab's jobs through their screens and the local server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest extends LocalServer {

    private static int accounts;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> progress = new ArrayList<>();
    // the progress in % that the transfer engine broadcasts
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("progress".equals(intent.getStringExtra("feelmatic_transfer_action")))
                progress.add(intent.getIntExtra("feelmatic_transfer_progress", -1));
        }
    };

    // A user signs up and logs in on the started app (with its storage mounted): the login opens the session and syncs
    @Before
    public void signedIn() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device the public folders lie in the external storage; the file provider forgets an earlier test's folders
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        FileLocator.init(app);
        await(() -> Personalizer.getInstance().hasDeviceId());

        String email = "home" + (++accounts) + "@example.com";
        signUp(email, "secret1", "Ann", "Lee");
        login(null, email, "secret1");
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, new IntentFilter("broadcast.transfer"));
    }

    @After
    public void closeSession() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        signOut();
    }

    @Test
    public void archiveListsTheRecordingDaysWithTheTrialGates() throws Exception {
        Registry day = RecordIndex.getInstance().getTodayRegistry(true);
        day.createRecord(media("a.mp4", 100), 4000, null);
        // an event of the user: hidden in the trial
        FeelmIndex.getInstance().add(new Feelm("7", "Party", null, 0, 1, null, null, true));

        ActivityTabHome home = Robolectric.buildActivity(ActivityTabHome.class).setup().get();
        idle();
        Fragment archive = fragment(home, ArchiveFragment.class);
        RecyclerView list = archive.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View item = list.getLayoutManager().findViewByPosition(0);
        assertEquals("1", text(item, R.id.clip_counter_value));
        assertFalse(archive.getView().findViewById(R.id.refresh_layout).isEnabled());

        item.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityRegistry.class.getName(), open.getComponent().getClassName());
        assertEquals(day.getId(), open.getStringExtra("registry_id"));
        View fab = archive.getView().findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(ActivityCamera.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingDayUploadsARecordInChunksAndShowsItUploaded() throws Exception {
        // the user's plan, synced at the login, lets recording days be uploaded
        Registry day = RecordIndex.getInstance().getTodayRegistry(true);
        // a recording where the camera keeps it
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        String path = Files.move(new File(media("VID_1.mp4", 2_621_440)).toPath(), new File(pictures, "VID_1.mp4").toPath()).toString();
        Record record = day.createRecord(path, 4000, null);

        Activity activity = Robolectric.buildActivity(ActivityRegistry.class,
                new Intent(app, ActivityRegistry.class).putExtra("registry_id", day.getId())).setup().get();
        idle();
        activity.findViewById(R.id.button_select_all).performClick();
        idle();
        Toolbar actions = activity.findViewById(R.id.toolbar_actions);
        assertTrue(actions.getMenu().performIdentifierAction(R.id.action_upload, 0));
        idle();
        UploadFragment upload = fragment(activity, UploadFragment.class);
        upload.onActivityResult(1256, Activity.RESULT_OK, new Intent().putExtra("value",
                app.getResources().getIntArray(R.array.category_values)[0]));
        upload.getView().findViewById(R.id.button_upload).performClick();
        await(record::isTransferred);

        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(stored("v")));
        assertEquals(List.of(40, 80), progress);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(app.getString(R.string.uploaded), text(list.getLayoutManager().findViewByPosition(0), R.id.text_status));

        choose(fragment(activity, RegistryFragment.class), 0, R.id.action_share);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.feelmatic.trial.fileprovider/pictures/VID_1.mp4",
                String.valueOf(shared.getParcelableExtra(Intent.EXTRA_STREAM)));
        // Back from the recording played closes the player and stays on the day
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.button_play).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_fullscreen).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.player_fullscreen).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void projectIsCreatedRenamedDuplicatedAndDeleted() throws Exception {
        ActivityController<ActivityTabHome> controller = Robolectric.buildActivity(ActivityTabHome.class,
                new Intent(app, ActivityTabHome.class).putExtra("page_index", 1)).setup();
        ActivityTabHome home = controller.get();
        idle();
        HomeProjectsFragment projects = fragment(home, HomeProjectsFragment.class);
        projects.getView().findViewById(R.id.button_create).performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals("com.weldavia.activity.ActivityEditor", editor.getComponent().getClassName());
        Project project = (Project) ProjectIndex.getInstance().findById(editor.getStringExtra("project_id"));
        assertEquals(app.getString(R.string.default_project_title), project.getTitle());
        // a picture of the project, kept in its folder
        File folder = FileLocator.projectDir(project.getFolder(), false);
        String picture = media("pic.jpg", 1000);
        Files.move(new File(picture).toPath(), new File(folder, "pic.jpg").toPath());
        project.addImage(new File(folder, "pic.jpg").getPath(), 1000);
        project.save();
        controller.pause().resume(); // back from the editor
        idle();

        choose(projects, 0, R.id.action_rename);
        answer("Trip");
        assertEquals("Trip", project.getTitle());
        choose(projects, 0, R.id.action_duplicate);
        answer("Trip again");
        Project copy = (Project) ProjectIndex.getInstance().getItems().get(0);
        assertEquals("Trip again", copy.getTitle());
        File copied = new File(copy.getMedia(0).getPath());
        assertEquals(FileLocator.projectDir(copy.getFolder(), false), copied.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(folder, "pic.jpg").toPath()), Files.readAllBytes(copied.toPath()));

        choose(projects, 1, R.id.action_delete);
        answer(null);
        assertNull(ProjectIndex.getInstance().findById(project.getId()));
        assertFalse(folder.exists());
        assertTrue(copied.exists());
        RecyclerView list = projects.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // a version-1 project with a video in the legacy folder opens once that folder is picked, migrated
        copy.addVideo(new File(FileLocator.projectDir(copy.getFolder(), true), "old.mp4").getPath(), 1000, 4000);
        copy.setVersion(1);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("emulated",
                Environment.getExternalStorageDirectory(), "Storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        list.getLayoutManager().findViewByPosition(0).performClick();
        idle();
        answer(null);
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Afeelmatic");
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(2, copy.getVersion());
        assertEquals(copied.getPath(), copy.getMedia(0).getPath());
        assertEquals(tree + "/document/primary%3Afeelmatic%2Fprojects%2F" + copy.getFolder() + "%2Fold.mp4", copy.getMedia(1).getPath());
        assertEquals(copy.getId(), shadowOf(home).getNextStartedActivity().getStringExtra("project_id"));
    }

    @Test
    public void exportIsPublishedThenRemoved() throws Exception {
        Export export = new Export(media("film.mp4", 300_000));
        export.setInfo(new Info("Film"));
        VideoIndex.getInstance().add(export);
        ActivityTabHome home = Robolectric.buildActivity(ActivityTabHome.class,
                new Intent(app, ActivityTabHome.class).putExtra("page_index", 2)).setup().get();
        idle();
        ExportFragment exports = fragment(home, ExportFragment.class);
        RecyclerView list = exports.getView().findViewById(R.id.recycler_view);
        // the trial doesn't offer to publish an export that is not uploaded
        assertEquals(List.of(R.id.action_cancel, R.id.action_share, R.id.action_delete), sheet(exports));

        // the export job sends it to the server
        Transferrer.getInstance().add(export);
        await(export::isTransferred);
        idle();
        assertEquals(app.getString(R.string.published), text(list.getLayoutManager().findViewByPosition(0), R.id.text_status));
        assertEquals(300_000L, Files.size(stored("v")));

        exports.onActivityResult(1221, Activity.RESULT_OK, new Intent().putExtra("item_index", 0).putExtra("value", R.id.action_share));
        Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.feelmatic.trial.fileprovider/external_files/film.mp4",
                String.valueOf(shared.getParcelableExtra(Intent.EXTRA_STREAM)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(export.getUri())), new ShadowMediaPlayer.MediaInfo(4000, 0));
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.button_play).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.player_fullscreen).getVisibility());
        assertTrue(VideoSurfacePlayer.getInstance().isPlaying());
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.player_fullscreen).getVisibility());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());

        exports.onActivityResult(1221, Activity.RESULT_OK, new Intent().putExtra("item_index", 0).putExtra("value", R.id.action_delete));
        assertTrue(VideoIndex.getInstance().getItems().isEmpty());
        assertFalse(list.getAdapter() instanceof ExportAdapter);
    }

    @Test
    public void downloadOfAServerAssetLandsInTheAppsFiles() throws Exception {
        File asset = new File(server.state.folder, "assets/intro.mp4");
        asset.getParentFile().mkdirs();
        Files.write(asset.toPath(), Files.readAllBytes(new File(media("intro.mp4", 200_000)).toPath()));
        Result synced = new Result();
        SyncDelegate.syncServerAssets((ok, items, message) -> synced.done = ok);
        await(() -> synced.done);
        Sasset sasset = (Sasset) SassetIndex.getInstance().getItems().get(0);

        Transferrer.getInstance().add(sasset);
        await(sasset::isTransferred);
        File local = new File(sasset.getUri());
        assertEquals(new File(app.getExternalFilesDir(null), BrandNames.assetsName), local.getParentFile());
        assertArrayEquals(Files.readAllBytes(asset.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void wallShowsThePublicVideosPageByPage() {
        StubVideos.publish(server, Preferences.getString("uid"), 25);
        ActivityTabHome home = Robolectric.buildActivity(ActivityTabHome.class,
                new Intent(app, ActivityTabHome.class).putExtra("page_index", 3)).setup().get();
        RecyclerView list = fragment(home, TransitionModel.class).getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        assertEquals("Video 25", text(list.getLayoutManager().findViewByPosition(0), R.id.text_title));

        list.scrollBy(0, 1_000_000);
        await(() -> list.getAdapter().getItemCount() > 20);
        list.scrollToPosition(24);
        idle();
        assertEquals("Video 1", text(list.getLayoutManager().findViewByPosition(24), R.id.text_title));
    }

    @Test
    public void anInterruptedUploadResumesWhereTheServerStopped() throws Exception {
        String path = media("long.mp4", 2_621_440);
        Record record = RecordIndex.getInstance().getTodayRegistry(true).createRecord(path, 9000, null);
        Transferrer.getInstance().add(record);
        Upload first = (Upload) record.getParent();
        await(() -> !progress.isEmpty());
        // the user stops it while the second MiB is on its way
        assertTrue(Transferrer.getInstance().pause(record));
        await(() -> first.getOffset() == 2_097_152);
        progress.clear();

        Transferrer.getInstance().add(record);
        await(record::isTransferred);
        assertEquals(List.of(80), progress);
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(stored("v")));
    }

    @Test
    public void failedUploadsWaitTheStepsOfTheBackOffThenGiveUp() throws Exception {
        // the server can't be reached
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ApiConfig.uploadUrl = "http://127.0.0.1:" + closed + "/upload/";
        com.weldavia.shared.client.services.ApiServices.reset();
        Record record = RecordIndex.getInstance().getTodayRegistry(true).createRecord(media("r.mp4", 1000), 1000, null);
        Transfer upload = record.getTransfer();
        int[] finished = {0};
        TransferListener listener = new TransferListener() {
            @Override
            public void onProgress(Transfer transfer, long currentSize, long totalSize) {
            }

            @Override
            public void onFinished(Transfer transfer) {
                finished[0]++;
            }
        };
        for (int retries = 1; retries < TransferListener.STEP_COUNT; retries++) {
            int before = finished[0];
            upload.start(app, listener);
            await(() -> finished[0] > before);
            assertEquals(2, upload.getState());
            long delay = TransferListener.STEPS[retries] * 60_000L;
            assertTrue(upload.getWaitTime() > delay - 2000 && upload.getWaitTime() <= delay);
            assertFalse(upload.isReadyToStart());
            // the delay passes
            ReflectionHelpers.setField(upload, "pauseTime", ReflectionHelpers.<Long>getField(upload, "pauseTime") - delay);
            assertTrue(upload.isReadyToStart());
        }
        upload.start(app, listener);
        await(() -> upload.getState() == 4);
        assertFalse(upload.isReadyToStart());
        assertFalse(upload.isActive());
    }

    // What the action sheet of the first item offers
    private static List<Integer> sheet(Fragment fragment) {
        fragment.getView().findViewById(R.id.button_more).performClick();
        idle();
        for (Fragment shown : fragment.getParentFragmentManager().getFragments()) {
            if (shown instanceof MenuBottomSheetDialog)
                return shown.getArguments().getIntegerArrayList("items");
        }
        throw new AssertionError("no action sheet");
    }

    // The choice of an item's action sheet, as the sheet hands it to the list
    private static void choose(Fragment list, int index, int action) {
        list.onActivityResult(1221, Activity.RESULT_OK, new Intent().putExtra("item_index", index).putExtra("value", action));
        idle();
    }

    // Types the text (when there is a field) in the dialog shown and confirms it
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            ((TextView) dialog.findViewById(R.id.dialog_input_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String media(String name, int size) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    // The file the server stored last under a name starting with prefix
    private static java.nio.file.Path stored(String prefix) {
        File last = null;
        for (File file : server.state.folder.listFiles()) {
            if (file.getName().startsWith(prefix) && (last == null || file.lastModified() >= last.lastModified()))
                last = file;
        }
        return last.toPath();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment fragment : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void await(BooleanSupplier done) {
        // counted in turns: the app's clock is the looper's, which idle() moves on
        for (int turn = 0; !done.getAsBoolean(); turn++) {
            assertTrue("timed out", turn < 3000);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
