/*
 * Runs the project editing screen, which links a preview player view, a child timeline fragment
 * and the saved Project found by the id in the fragment arguments. onResume loads and checks the
 * project, then asks the player to load it at seekTime. Timeline and tool callbacks change the
 * Project, save it with a history snapshot, and then either update single assets in the player or
 * reload the whole project. Pickers, editors and settings dialogs return through onActivityResult,
 * which turns their results into project changes. The seekTime field carries the playhead across
 * reloads, pauses and external screens, and pendingAsset holds a newly added layer until the
 * player reports it has loaded.
 */
package app.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.media2.MediaFormatUtil;
import app.audio.BuildFlags;
import app.audio.ConfigManager;
import app.audio.DefaultSettings;
import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.builder.ExportPresetManager;
import app.builder.LogoHelper;
import app.builder.PrerollFactory;
import app.builder.ProjectHistory;
import app.callbacks.EditorController;
import app.callbacks.EditorListener;
import app.callbacks.PlaybackCallback;
import contract.EditorSurface;
import app.callbacks.ProjectEditor;
import app.camera.BaseCameraFragment;
import app.device.Preferences;
import app.dialog.SettingsDialog;
import app.index.ProjectIndex;
import app.index.SassetIndex;
import app.log.Log2;
import app.media.MediaUtil;
import app.util.StringUtils;
import app.menu.PopupMenuHelper;
import app.preset.PresetStore;
import app.util2.BundleUtils;
import app.util2.FormatUtil;
import app.util2.FragmentNav;
import app.util2.ImageCropper;
import app.util2.MediaStoreUtils;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityCamera;
import com.weldavia.archive.Sasset;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Image;
import com.weldavia.archive.project.Logo;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Overlay;
import com.weldavia.archive.project.Pip;
import com.weldavia.archive.project.Preroll;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.editor.EditorPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the controller that the timeline and tool fragments call back into, and as the
 * PlaybackCallback that onViewCreated registers on the player, so onLoaded and the other playback
 * callbacks arrive here.
 */
public class EditorFragment extends BaseCameraFragment implements ProjectEditor, EditorController, EditorListener, PlaybackCallback {

    /**
     * Argument and intent key for the project id, read in onResume and onActivityResult to look
     * the project up in ProjectIndex, and passed to the camera activity.
     */
    public static final String PARAMETER_PROJECT_ID = "project_id";
    /**
     * Request code that openCamera passes to startActivityForResult.
     */
    private static final int REQUEST_RESULT_CAMERA = 1101;
    /**
     * Request codes shared by system pickers, target fragments and settings dialogs;
     * onActivityResult matches each one in its switch to choose how the returned data changes the
     * project.
     */
    private static final int ACTIVITY_RESULT_DELETE_PROJECT = 1202;
    private static final int ACTIVITY_RESULT_CHANGE_TITLE = 1203;
    private static final int ACTIVITY_RESULT_DUPLICATE_PROJECT = 1204;
    private static final int ACTIVITY_RESULT_ADD_MEDIA = 1211;
    private static final int ACTIVITY_RESULT_EDIT_PREROLL = 1212;
    private static final int ACTIVITY_RESULT_EDIT_LOGO = 1213;
    private static final int ACTIVITY_RESULT_EDIT_IMAGE = 1214;
    private static final int ACTIVITY_RESULT_ADD_OVERLAY = 1215;
    private static final int ACTIVITY_RESULT_ADD_AUDIO = 1216;
    private static final int ACTIVITY_RESULT_EDITOR_SETTINGS = 1241;
    private static final int ACTIVITY_RESULT_EXPORT_SETTINGS = 1242;
    private static final int ACTIVITY_RESULT_SUBTITLE_SETTINGS = 1243;
    private static final int ACTIVITY_RESULT_CHANGE_TRANSITION = 1244;
    private static final int ACTIVITY_RESULT_MEDIA_TRANSITION = 1245;
    private static final int ACTIVITY_RESULT_SHARE_PROJECT = 1246;

    /**
     * Child fragment in container_timeline. checkTimelineFragment finds or creates it and
     * onDestroyView clears it; most callbacks use it without a null check, so they rely on
     * onResume having run for a project with media.
     */
    private EditorTimelineFragment timelineFragment;
    /**
     * Bound in onViewCreated, released in onPause and cleared in onDestroyView; many methods use
     * it without a null check and so need a live view.
     */
    private EditorPlayer player;
    /**
     * Settings dialog currently shown, if any; onPause and handleBackPressed dismiss it and clear
     * this reference.
     */
    private SettingsDialog toolFragment;

    /**
     * Playhead position in milliseconds that is kept between reloads. It is written before leaving
     * the screen or opening an editor, and read when onResume or a result handler restarts or
     * positions the player.
     */
    private long seekTime = 0;
    private Project project;
    /**
     * Makes the first restartByTime wait 500 ms even when the player is not loading; cleared after
     * that first call.
     */
    private boolean firstResume = true;
    /**
     * Overlay or Pip added by the ADD_OVERLAY result, kept until onLoaded opens its editor once
     * the reloaded player is ready.
     */
    private Asset pendingAsset;


    /**
     * Reloads the whole project into the player at the given time. The delay is 0 only after the
     * first call and while the player is not loading; otherwise it is 500 ms, so the first reload
     * after onResume waits 500 ms. The runnable reads the project field when it runs, so a project
     * swapped in by reloadProject within that delay is the one loaded.
     */
    @Override
    public void restartByTime(final long time) {
        Log2.debug("FragmentEditor", "restartByTime " + time);
        int delay = !firstResume && !player.isLoading() ? 0 : 500;
        // postDelayed queues the reload even with a zero delay, so any list updates or saves the
        // caller makes after this call happen before the player reloads.
        player.postDelayed(new Runnable() {
            @Override
            public void run() {
                player.setProject(project, time);
            }

        }, delay);
        // Cleared at once rather than inside the runnable, so a second call made before the first
        // reload runs uses no delay unless the player reports it is loading.
        firstResume = false;
    }


    /**
     * Stores the current playhead in seekTime before restarting, so a later onResume or result
     * handler goes back to the same position.
     */
    public void restartAtCurrentTime() {
        seekTime = player.getCurrentTime();
        restartByTime(seekTime);
    }


    /**
     * Forwards listener registration to the player; does nothing when there is no player, that is
     * before onViewCreated or after onDestroyView.
     */
    @Override
    public void addPlaybackCallback(PlaybackCallback callback) {
        if (player != null) {
            player.addTimeListener(callback);
        }
    }

    @Override
    public void removePlaybackCallback(PlaybackCallback callback) {
        if (player != null) {
            player.removeTimeListener(callback);
        }
    }

    /**
     * Removes the project from the index before finishing, so the index is updated even when the
     * activity is already gone; the flag only chooses whether the empty-project toast is shown.
     */
    private void closeProject(boolean empty) {
        ProjectIndex.getInstance().removeById(project.getId());
        Activity activity = getActivity();
        if (activity != null) {
            if (empty) {
                MediaUiUtils.showToast(activity, getString(R.string.text_delete_empty_project));
            }
            activity.finish();
        }
    }

    @Override
    public EditorSurface getPlayerControl() {
        return player;
    }

    @Override
    public long getCurrentTime() {
        return player.getCurrentTime();
    }

    @Override
    public void seekTo(long seekTime) {
        player.seekTo(seekTime);
    }

    @Override
    public void onEditorIdle() {
    }


    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pausePlayback() {
        player.pause();
    }

    @Override
    public void onPlayClicked() {
        player.play();
    }

    /**
     * Saves the playhead only for types 0, 1, 2, 4 and 7, which onAssetDeleted then restarts or
     * positions at seekTime; deletions of other types keep whatever seekTime held before. The
     * deletion is always treated as coming from the timeline.
     */
    @Override
    public void onAssetDeleteRequested(Asset asset) {
        int assetType = asset.getType();
        switch (assetType) {
            case 0:
            case 2:
            case 1:
            case 7:
            case 4:
                // remember the current position for the restart
                seekTime = player.getCurrentTime();
                break;
        }
        onAssetDeleted(asset, true);
    }

    /**
     * Types 0 to 2 are removed from the media list through removeMediaAsset; types 3 to 9 are
     * removed from their asset tracks. Other types fall through and are left unchanged.
     */
    @Override
    public void onAssetDeleted(Asset asset, boolean fromTimeline) {
        Log2.debug("FragmentEditor", "onAssetDeleted " + fromTimeline);
        int type = asset.getType();
        switch (type) {
            case 0:
            case 1:
            case 2:
                // Always passes true, whatever fromTimeline is, so removing a media item always
                // restarts the player instead of removing a single fragment.
                removeMediaAsset(asset, true);
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // The model is changed even when the fragment is detached; saving, and therefore a
                // history snapshot, only happens for timeline deletions.
                project.removeAsset(asset);

                if (fromTimeline) {
                    saveAndRefresh();
                }
                // Timeline and player updates are skipped when the fragment is not added, because
                // both may be missing then.
                if (isAdded()) {
                    // Types 7 and 4 restore the saved playhead position instead of letting the
                    // player jump elsewhere after the removal.
                    if (type == 7 || type == 4) {
                        player.setInitialTime(seekTime);
                    }
                    timelineFragment.removeAsset(asset);
                    // Type 8 removals reload the whole project at the current playhead instead of
                    // removing one asset from the player.
                    if (type == 8) {
                        restartAtCurrentTime();
                    } else {
                        player.removeAsset(asset);
                    }
                }
                break;
        }


    }

    /**
     * When media remain, the timeline list is refreshed and either the project is reloaded at
     * seekTime (timeline deletions) or only the asset's fragment is removed from the player.
     * Saving only happens while the fragment is added. When the last media item goes, the project
     * is closed and the empty-project toast is shown.
     */
    private void removeMediaAsset(Asset asset, boolean fromTimeline) {
        project.removeMedia(asset);
        if (project.getMediaCount() > 0) {
            if (isAdded()) {
                timelineFragment.updateMediaList();
                if (fromTimeline) {
                    restartByTime(seekTime);
                } else {
                    player.removeAssetFragment(asset);
                }
                saveAndRefresh();
            }

        } else {
            closeProject(true);
        }
    }


    /**
     * Reorders the media, lets the project fix invalid transitions, and, when a default transition
     * other than "NullTransition" is set, resets the items now at both indices to "Default" where
     * the project allows it. For example, moving index 2 to 5 resets whatever now sits at 2 and at
     * 5. It then saves, refreshes the adapter and reloads at the current playhead.
     */
    @Override
    public void onMediaMoved(int fromIndex, int toIndex) {
        Log2.debug("FragmentEditor", "onMediaMoved " + fromIndex + " " + toIndex);
        project.moveMedia(fromIndex, toIndex);
        project.validateTransitions();
        if (!FeatureFlags.GeneralFlags.defaultTransition.equals("NullTransition")) {
            Media m1 = project.getMedia(fromIndex);
            if (m1 != null && project.supportsTransition(m1)) {
                m1.setTransition("Default");
            }
            Media m2 = project.getMedia(toIndex);
            if (m2 != null && project.supportsTransition(m2)) {
                m2.setTransition("Default");
            }
        }
        saveAndRefresh();
        timelineFragment.refreshAdapter();
        restartAtCurrentTime();
    }

    /**
     * Re-sorts the moved asset's track by its new position and saves. Types 8 and 6 need a full
     * reload when the project holds any pips; otherwise, and for every other type, only that track
     * is sent to the player. For types 4 and 7 the player is first told to keep the current
     * playhead.
     */
    @Override
    public void onAssetMoved(Asset asset) {
        Log2.debug("FragmentEditor", "onViewAssetMoved " + asset.getClass().getSimpleName() + " " + asset.getFrom() + " " + asset.getTo());
        int type = asset.getType();
        project.sortTrack(type);
        saveAndRefresh();

        if (type != 8 && type != 6) {

            if (type == 4 || type == 7) {
                player.setInitialTime(player.getCurrentTime());
            }
        } else {
            boolean hasPips = project.hasPips();
            if (hasPips) {
                restartAtCurrentTime();
                return;
            }
        }
        player.updateAssets(project.getAssetTrack(type));
    }

    /**
     * Splits a type 0 media item at the playhead, and only when both halves are at least 1000 ms
     * long. For example, with start 10000 and range 5000 (end 15000): a playhead at 12500 gives
     * 2500 and 2500, which is valid, and splitRelative(2500) returns the second half, inserted
     * after the first. A playhead at 10800 gives 800, so the too-short toast is shown.
     */
    @Override
    public void onMediaSplit(int index) {
        Log2.debug("FragmentEditor", "onMediaSplit " + index);
        Media m1 = project.getMedia(index);
        if (m1 == null || m1.getType() != 0) {
            return;
        }
        long seekOnSplit = player.getCurrentTime();
        long start = project.getMediaStartTime(m1);
        long end = start + m1.getRange();

        long time1 = seekOnSplit - start;
        long time2 = end - seekOnSplit;

        boolean valid = time1 >= 1000L && time2 >= 1000L;

        if (valid) {
            Media m2 = m1.splitRelative(time1);
            project.insertMedia(m2, index + 1);
            // The reload is queued, so the media list update and the save below happen before the
            // player loads the split project.
            restartByTime(seekOnSplit);

            timelineFragment.updateMediaList();
            saveAndRefresh();

        } else {
            MediaUiUtils.showToast(getActivity(), getString(R.string.error_split_too_short));
        }
    }

    /**
     * Gives live preview while an asset is being edited and saves nothing. Types 3, 5, 6 and 9
     * have their rendering refreshed, types 0, 4, 7 and 8 only have their volume refreshed, and
     * all other types are ignored.
     */
    @Override
    public void onAssetEditing(Asset asset) {
        Log2.debug("FragmentEditor", "onAssetEditing");
        int type = asset.getType();
        switch (type) {
            case 3:
            case 5:
            case 6:
            case 9:
                player.updateAsset(asset);
                break;

            case 0:
            case 4:
            case 7:
            case 8:
                player.updateVolume(asset);
                break;
        }
    }

    /**
     * Only Media assets are inserted; other assets are ignored. Without fromTimeline the media is
     * inserted but nothing is saved, the list is not refreshed and the player is not reloaded.
     */
    @Override
    public void onAssetCreated(Asset asset, int index, boolean fromTimeline) {
        Log2.debug("FragmentEditor", "onAssetCreated " + fromTimeline);
        if (asset instanceof Media) {
            Media newMedia = (Media) asset;
            project.insertMedia(newMedia, index);
            if (fromTimeline) {
                saveAndRefresh();
                timelineFragment.updateMediaList();
                // The reload starts at the new item's computed start so it is visible at once.
                restartByTime(project.getMediaStartTime(newMedia));
            }
        }
    }

    /**
     * Retains the instance across configuration changes, so project, seekTime and pendingAsset
     * outlive the view, which onDestroyView clears.
     */
    public static Fragment newInstance(Bundle data) {
        Fragment fragment = new EditorFragment();
        fragment.setArguments(data);
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Saves first when the change came from the timeline, even if the fragment is no longer added.
     * Types 3 to 9 are selected in the timeline; type 8 reloads the project at seekTime and the
     * others update in place at seekTime. Types 0 to 2 change the media list and always reload.
     */
    @Override
    public void onAssetUpdated(Asset asset, boolean fromTimeline) {
        int assetType = asset.getType();

        Log2.debug("FragmentEditor", "onAssetUpdated " + fromTimeline + " " + assetType);

        if (fromTimeline) {
            saveAndRefresh();
        }

        if (!isAdded()) {
            return;
        }

        switch (assetType) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                timelineFragment.selectAsset(asset, fromTimeline);
                if (assetType == 8) {
                    restartByTime(seekTime);
                } else {
                    player.setInitialTime(seekTime);
                    player.updateAsset(asset);
                }

                break;

            case 0:
            case 1:
            case 2:
                timelineFragment.updateMediaList();
                restartByTime(seekTime);
                break;
        }

    }

    /**
     * Registers this fragment as a time listener so onLoaded can open pendingAsset, and loads
     * editor settings before onResume needs them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        player = view.findViewById(R.id.player);
        player.addTimeListener(this);
        loadEditorSettings();
    }

    /**
     * Reads the stored default transition and keeps it only when it is "NullTransition" or one of
     * transitionValues; any other stored value becomes "NullTransition". The pip cut margin falls
     * back to the resource default when no preference is stored.
     */
    private void loadEditorSettings() {
        final Resources r = getResources();
        String mode = Preferences.getStringWithDefault("editor_default_transition", "NullTransition");
        FeatureFlags.GeneralFlags.defaultTransition = mode.equals("NullTransition") || FeatureFlags.GeneralFlags.transitionValues.contains(mode) ? mode : "NullTransition";
        FeatureFlags.GeneralFlags.pipCutMarginMs = Preferences.getInt("editor_pip_cut_margin", r.getInteger(R.integer.editor_default_pip_cut_margin));
        ConfigManager.getInstance().applyEditorSettings(r);
    }


    /**
     * Reads getActivity().isFinishing() for the log line, so an attached activity is required
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Log2.debug("FragmentEditor", "onCreateView " + getActivity().isFinishing());
        View view = inflater.inflate(R.layout.fragment_editor, parent, false);
        return view;
    }

    /**
     * Reuses a timeline fragment already in the child manager under the class-name tag, for
     * example after the view is recreated, so a second copy is not added. commitAllowingStateLoss
     * is used because onResume calls this.
     */
    private void checkTimelineFragment(Bundle data) {
        String tag = EditorTimelineFragment.class.getSimpleName();
        Fragment f1 = getChildFragmentManager().findFragmentByTag(tag);
        if (f1 == null) {
            Log2.debug("FragmentEditor", "checkTimelineFragment creating");
            f1 = EditorTimelineFragment.newInstance(data);
            getChildFragmentManager().beginTransaction().replace(R.id.container_timeline, f1, tag).commitAllowingStateLoss();
        }
        timelineFragment = (EditorTimelineFragment) f1;
        // Registers the timeline with the player so it receives playback time updates.
        player.addTimeListener(timelineFragment);
    }

    /**
     * Loads the project named in the arguments. A project with media is checked, given to the
     * history, attached to the timeline and reloaded at seekTime, so returning from a picker
     * resumes where seekTime was set. A missing or empty project opens the multi-select gallery,
     * and a missing id finishes the activity.
     */
    @Override
    public void onResume() {
        Log2.debug("FragmentEditor", "->onResume");
        super.onResume();
        Activity activity = getActivity();
        if (!activity.isFinishing()) {
            Bundle data = getArguments();
            String project_id = BundleUtils.getString(PARAMETER_PROJECT_ID, data);
            if (project_id != null) {
                project = (Project) ProjectIndex.getInstance().findById(project_id);

                if (project != null) {
                    MediaUiUtils.setActionBarTitle(activity, project.getTitle());
                    if (project.getMediaCount() > 0) {
                        player.setVisibility(View.VISIBLE);
                        validateProject();
                        ProjectHistory.getInstance().setProject(project);
                        // Must run before timelineFragment.setProject below, because this is where
                        // the field is assigned.
                        checkTimelineFragment(data);
                        restartByTime(seekTime);
                        timelineFragment.setProject(project);
                        return;
                    } else {
                        // An empty project gets a gallery; the ADD_MEDIA result closes it if
                        // nothing usable is added.
                        openGallery(true, null);
                    }

                } else {
                    // An unknown id still opens the gallery; onActivityResult then tries the
                    // lookup again and finishes the activity when the project is still missing.
                    openGallery(true, null);
                }
            } else {
                activity.finish();
            }
        } else {
            Log2.debug("FragmentEditor", "onResume but finish was called");
        }
        Log2.debug("FragmentEditor", "<-onResume");
    }

    /**
     * The playhead is saved before release so onResume reloads at the same place. Any settings
     * dialog is dismissed. A tool fragment open in the timeline container is given a back press
     * and popped, except OverlayEditorFragment, which stays open.
     */
    @Override
    public void onPause() {
        if (player != null) {
            seekTime = player.getCurrentTime();
            Log2.debug("FragmentEditor", "onPause " + seekTime);
            player.release();
        }
        if (null != toolFragment) {
            toolFragment.dismiss();
            toolFragment = null;
        }
        super.onPause();

        FragmentManager fb = getChildFragmentManager();
        Fragment topFragment = fb.findFragmentById(R.id.container_timeline);
        if (topFragment instanceof EditorFragment2 && !(topFragment instanceof OverlayEditorFragment)) {
            Log2.debug("FragmentEditor", "closing fragment editor tool");
            ((EditorFragment2) topFragment).handleBackPressed();
            fb.popBackStack();

        }

    }

    /**
     * The player and timeline belong to the view, while the retained fragment lives on, so both
     * references are cleared here.
     */
    @Override
    public void onDestroyView() {
        Log2.debug("FragmentEditor", "onDestroyView");
        player = null;
        timelineFragment = null;
        super.onDestroyView();
    }

    /**
     * Clears the highlight that openPrerollEditor sets on the anchor view while its popup is
     * shown; the menu argument is not used.
     */
    private static void dismissMenu(View view, PopupMenu menu) {
        view.setActivated(false);
    }

    /**
     * The item id is the index into sassets, because openPrerollEditor adds each menu item with
     * its list position as id.
     */
    private boolean onPrerollSassetSelected(List<Sasset> sassets, Context context, String path, boolean postroll, MenuItem menuItem) {
        int index = menuItem.getItemId();
        Sasset sasset = sassets.get(index);
        Preroll preroll = PrerollFactory.fromAssetFile(sasset, context, path, postroll);
        applyPreroll(preroll, postroll);
        return true;
    }

    /**
     * Sets the player first for immediate preview, then the project, the timeline logo button and
     * a save with history snapshot; null removes the logo.
     */
    private void applyLogo(Logo logo) {
        player.setLogo(logo);
        project.setLogo(logo);
        timelineFragment.updateLogoButton();
        saveAndRefresh();
    }

    /**
     * null removes the preroll or postroll. The local seekTime hides the field, so the reload goes
     * to the project end for a postroll or to 0 for a preroll without changing the saved playhead.
     */
    private void applyPreroll(Preroll preroll, boolean postroll) {
        project.setPreroll(preroll, postroll);
        timelineFragment.updateMediaList();
        if (postroll) {
            timelineFragment.updatePostrollButton();
        } else {
            timelineFragment.updatePrerollButton();
        }
        saveAndRefresh();
        long seekTime = postroll ? project.getDuration() : 0;
        restartByTime(seekTime);
    }

    /**
     * Chooses among three paths. In strict mode with sassets active it toggles: an existing
     * preroll is removed, one asset is applied directly, and several assets get a popup; with none
     * it falls through. When the build flag enables this roll, it toggles between none and the
     * raw-resource default. Otherwise it opens the preroll or postroll editor, whose result comes
     * back as ACTIVITY_RESULT_EDIT_PREROLL.
     */
    @Override
    public void openPrerollEditor(View view, boolean postroll) {
        Log2.debug("FragmentEditor", "openPrerollEditor");
        seekTime = player.getCurrentTime();
        String folder = FileLocator.projectDirPath(project.getFolder(), project.isExternal());
        Preroll preroll = project.getPreroll(postroll);

        if (FeatureFlags.TimingFlags.strictMode && Preferences.getBoolean("sassets_active", false)) {
            final SassetIndex index = SassetIndex.getInstance();
            List<Sasset> sassets = index.getKindThreeAssets();
            if (preroll != null) {
                applyPreroll(null, postroll);
                return;
            } else {
                int nb = sassets.size();
                if (nb > 0) {
                    if (nb == 1) {
                        Sasset sasset = sassets.get(0);
                        preroll = PrerollFactory.fromAssetFile(sasset, getContext(), folder, postroll);
                        applyPreroll(preroll, postroll);
                        return;
                    } else {
                        final Context context = getContext();
                        final PopupMenu menu = new PopupMenu(context, view, Gravity.BOTTOM, 0, R.style.Weldavia_PopupMenu);
                        android.view.Menu m = menu.getMenu();
                        for (int i = 0; i < nb; i++) {
                            Sasset a = sassets.get(i);
                            m.add(Menu.NONE, i, Menu.NONE, a.getAsset().getTitle());
                        }
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onPrerollSassetSelected(sassets, context, folder, postroll, item);
                            }
                        });
                        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                dismissMenu(view, menu);
                            }
                        });

                        // Highlights the anchor view while the popup is open; dismissMenu clears
                        // it.
                        view.setActivated(true);
                        menu.show();
                    }
                    // Only reached when at least one asset exists; with an empty asset list
                    // control continues to the build-flag path below.
                    return;
                }
            }
        }

        if ((BuildFlags.prerollEnabled && !postroll) || (BuildFlags.postrollEnabled && postroll)) {
            // Works as a toggle: an existing roll becomes null and is removed, and a missing one
            // is created from the raw resource.
            preroll = preroll == null ? PrerollFactory.createFromRawResource(getContext(), folder, postroll) : null;

            applyPreroll(preroll, postroll);
        } else {
            // The editor only offers delete when a roll already existed; otherwise it starts from
            // a roll built from stored preferences.
            boolean deleteButton = preroll != null;
            if (preroll == null) {
                preroll = PrerollFactory.fromPreferences(postroll, folder, project.getInfoTitle());
            }
            String title = postroll ? getString(R.string.postroll) : getString(R.string.preroll);
            Bundle data = PrerollFactory.toBundle(preroll, folder, project.getInfoTitle(), title, deleteButton);
            Fragment fragment = postroll ? PostrollEditorFragment.newInstance3(data) : PrerollEditorFragment.newInstance(data);
            fragment.setTargetFragment(this, ACTIVITY_RESULT_EDIT_PREROLL);
            FragmentNav.replaceFragment(this, fragment, R.id.container_fragment);
        }
    }

    /**
     * Returns false for unknown item ids so the popup can treat the click as unhandled.
     */
    private boolean onAddMenuItemClick(View eventView, MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_camera) {
            openCamera();
            return true;
        } else if (i == R.id.action_video) {
            openVideoGallery(ACTIVITY_RESULT_ADD_MEDIA, true, eventView);
            return true;
        } else if (i == R.id.action_image) {
            openImageGallery(ACTIVITY_RESULT_ADD_MEDIA, true, eventView);
            return true;
        } else if (i == R.id.action_audio) {
            openAudio(eventView);
            return true;
        }
        return false;

    }


    /**
     * The audio entry is disabled when a type 7 asset already covers the playhead.
     */
    @Override
    public void showImportMenu(final View eventView) {
        boolean hasSpeech = project.getAssetAtTime(7, player.getCurrentTime()) != null;
        int[] disableItemIds = hasSpeech ? new int[]{R.id.action_audio} : new int[]{};
        PopupMenuHelper.showPopupMenu(eventView, R.menu.menu_import, disableItemIds,
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onAddMenuItemClick(eventView, item);
                    }
                });
    }


    /**
     * Treats the item id as a position in editor_logo_assets, which therefore has to line up with
     * editor_logo_labels, the titles shown by showLogoLabelMenu.
     */
    private boolean onLogoAssetSelected(String path, MenuItem menuItem) {
        int index = menuItem.getItemId();
        String[] assets = getResources().getStringArray(R.array.editor_logo_assets);
        String asset = assets[index];
        Logo logo = LogoHelper.loadRawResourceLogo(getContext(), path, asset);
        applyLogo(logo);

        return true;
    }

    /**
     * The last label is the "custom" entry that showLogoAssetMenu appends, so that position opens
     * the logo editor with no logo; every earlier position maps to the sasset at the same index.
     */
    private boolean onSassetLogoSelected(List labels, String path, List sassets, MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == labels.size() - 1) {
            openLogoEditor(null, path);
        } else {
            Sasset a = (Sasset) sassets.get(index);
            Logo logo = LogoHelper.loadSassetLogo(a, path);
            applyLogo(logo);
        }
        return true;
    }

    private boolean onLayerMenuItemClick(View eventView, MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_video) {
            startVideoPick(eventView);
            return true;
        } else if (i == R.id.action_image) {
            startImagePick(eventView);
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the layer menu is enabled the user chooses video or image; otherwise an image layer is
     * picked directly.
     */
    @Override
    public void openMenuOverlay(final View eventView) {
        Log2.debug("FragmentEditor", "openMenuOverlay at " + player.getCurrentTime());
        if (FeatureFlags.GeneralFlags.layerMenuEnabled) {
            PopupMenuHelper.showPopupMenu(eventView, R.menu.menu_layer,
                    new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            return onLayerMenuItemClick(eventView, item);
                        }
                    });
        } else {
            startImagePick(eventView);
        }
    }

    /**
     * Also called from onResume for empty or missing projects; the result always comes back as
     * ACTIVITY_RESULT_ADD_MEDIA.
     */
    @Override
    public void openGallery(boolean multiple, View eventView) {
        Log2.debug("FragmentEditor", "openGallery");
        Intent intent = MediaUiUtils.createOpenVideoAndImageIntent();
        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        MediaUiUtils.startActivityForFragment(this, intent, ACTIVITY_RESULT_ADD_MEDIA, eventView);
    }

    private void openImageGallery(int request, boolean multiple, View eventView) {
        Log2.debug("FragmentEditor", "openImageGallery");
        Intent intent = MediaUiUtils.createOpenImageIntent();
        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        MediaUiUtils.startActivityForFragment(this, intent, request, eventView);

    }

    private void openVideoGallery(int request, boolean multiple, View eventView) {
        Log2.debug("FragmentEditor", "openVideoGallery");
        Intent intent = MediaUiUtils.createOpenVideoIntent();
        if (multiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        MediaUiUtils.startActivityForFragment(this, intent, request, eventView);
    }

    /**
     * Needs at least 1000 ms of free type 7 time from the playhead to the end of the available
     * range. For example, a playhead at 4000 with the range ending at 4600 leaves 600, so the
     * toast is shown. On success the playhead is stored so the ADD_AUDIO result places the audio
     * there.
     */
    public void openAudio(final View eventView) {
        Log2.debug("FragmentEditor", "openAudio");
        long minDuration = 1000;
        long startTime = player.getCurrentTime();
        Pair<Long, Long> range = project.getAvailableTimeRange(7, startTime);
        long animationDuration = range.second - startTime;
        if (animationDuration >= minDuration) {
            seekTime = startTime;
            MediaUiUtils.startActivityForFragment(this, MediaUiUtils.createOpenAudioIntent(), ACTIVITY_RESULT_ADD_AUDIO, eventView);
        } else {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, minDuration));
        }


    }

    /**
     * Image layers need at least 1000 ms, as reported by computeMinimumAssetDuration for type 6 at
     * the playhead; the playhead is stored for the ADD_OVERLAY result.
     */
    private void startImagePick(View eventView) {
        long animationDuration = 1000;
        long startTime = player.getCurrentTime();
        long maxDuration = project.computeMinimumAssetDuration(startTime, 6);
        if (maxDuration >= animationDuration) {
            seekTime = player.getCurrentTime();
            openImageGallery(ACTIVITY_RESULT_ADD_OVERLAY, false, eventView);
        } else {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, animationDuration));
        }
    }

    /**
     * Video layers need at least 2000 ms, as reported by computeMaxAssetDuration, which matches
     * the 2000 ms minimum clip length checked when the ADD_OVERLAY result arrives.
     */
    private void startVideoPick(View eventView) {
        long animationDuration = 2000;
        long startTime = player.getCurrentTime();
        long maxDuration = project.computeMaxAssetDuration(startTime, 6);
        if (maxDuration >= animationDuration) {
            seekTime = player.getCurrentTime();
            openVideoGallery(ACTIVITY_RESULT_ADD_OVERLAY, false, eventView);
        } else {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, animationDuration));
        }
    }

    /**
     * A user logo opens the crop editor directly. Otherwise the menu style comes from the flags,
     * and each path removes an existing non-user logo rather than showing a menu.
     */
    @Override
    public void onLogoClick(View eventView) {
        Log2.debug("FragmentEditor", "openLogoEditor");
        seekTime = player.getCurrentTime();
        String folder = FileLocator.projectDirPath(project.getFolder(), project.isExternal());
        Logo logo = project.getLogo();

        boolean hasLogo = LogoHelper.isUserLogo(logo);
        if (hasLogo) {
            openLogoEditor(logo, folder);
        } else {
            boolean sassets = FeatureFlags.TimingFlags.strictMode && Preferences.getBoolean("sassets_active", false);
            boolean labelMenu = BuildFlags.logoMenuMode != 0;
            if (sassets) {
                showLogoAssetMenu(logo, folder, eventView);
            } else if (labelMenu) {
                showLogoLabelMenu(logo, folder, eventView);
            } else {
                showLogoMenuOrEditor(logo, folder, eventView);
            }
        }
    }

    /**
     * Acts as a toggle: an existing logo is removed, and with no logo the editor opens and
     * restores one from the project folder.
     */
    private void showLogoMenuOrEditor(Logo logo, String folder, View eventView) {

        if (logo != null) {
            applyLogo(null);
        } else {
            openLogoEditor(logo, folder);
        }

    }

    /**
     * Builds one label per kind-two sasset plus a trailing "custom" label. When there are no such
     * assets nothing happens.
     */
    private void showLogoAssetMenu(Logo logo, final String path, View eventView) {
        if (logo != null) {
            applyLogo(null);
        } else {
            SassetIndex index = SassetIndex.getInstance();
            List<Sasset> assets = index.getKindTwoAssets();
            int size = assets.size();
            if (size > 0) {
                final List labels = new ArrayList();
                Iterator<Sasset> iter = assets.iterator();
                while (iter.hasNext()) {
                    Sasset a = iter.next();
                    labels.add(a.getAsset().getTitle());
                }
                labels.add(getString(R.string.custom));
                MediaUiUtils.createPopupMenu(eventView, labels, new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return onSassetLogoSelected(labels, path, assets, item);
                    }
                });
            }
        }

    }

    /**
     * A logoMenuMode above 1 shows the label menu; any other value that reaches here applies the
     * default raw-resource logo directly.
     */
    private void showLogoLabelMenu(Logo logo, final String path, View eventView) {
        if (logo != null) {
            applyLogo(null);
        } else if (BuildFlags.logoMenuMode > 1) {
            final List list = Arrays.asList(getResources().getStringArray(R.array.editor_logo_labels));
            MediaUiUtils.createPopupMenu(eventView, list, new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return onLogoAssetSelected(path, item);
                }
            });
        } else {
            Logo logo1 = LogoHelper.loadDefaultRawLogo(getContext(), path);
            applyLogo(logo1);
        }

    }


    /**
     * The exists flag tells the crop editor whether it is editing a current logo; without one, a
     * logo is restored from the path first. The result comes back as ACTIVITY_RESULT_EDIT_LOGO.
     */
    private void openLogoEditor(Logo logo, String path) {
        boolean exists = logo != null;
        if (!exists) {
            logo = LogoHelper.restoreLogo(getContext(), path);
        }
        Bundle data = LogoHelper.toBundle(logo, path, getString(R.string.logo), exists);
        Fragment fragment = FragmentLogoCrop.newInstance(data);
        Log2.debug("FragmentEditor", "openLogo input  " + data.getString("input_path"));
        Log2.debug("FragmentEditor", "openLogo output " + data.getString("output_path"));
        fragment.setTargetFragment(this, ACTIVITY_RESULT_EDIT_LOGO);
        FragmentNav.replaceFragment(this, fragment, R.id.container_fragment);
    }

    /**
     * Pushes the in-memory project into the index before opening the info screen, which looks the
     * project up by id and so sees current changes.
     */
    @Override
    public void openProjectInfo() {
        player.pause();
        ProjectIndex.getInstance().replaceProject(project);
        Bundle data = new Bundle();
        data.putString(PARAMETER_PROJECT_ID, project.getId());
        Fragment fragment = FragmentInfo.newInstance(data);
        FragmentNav.replaceFragment(this, fragment, R.id.container_fragment);
    }


    /**
     * Sends the project id so the camera screen knows which project it is adding to.
     */
    @Override
    public void openCamera() {
        Log2.debug("FragmentEditor", "openCamera");

        Intent intent = new Intent(getActivity(), ActivityCamera.class);
        intent.putExtra("intent_caller", "caller_editor");
        intent.putExtra(PARAMETER_PROJECT_ID, project.getId());
        startActivityForResult(intent, REQUEST_RESULT_CAMERA);
    }

    /**
     * The project can be null when a result arrives before onResume has run; it is looked up again
     * from the arguments and the activity is finished when it is still missing. Without a context
     * nothing is handled.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        Log2.debug("FragmentEditor", "onActivityResult " + request);
        if (project == null) {
            // reload the project from the fragment arguments
            Log2.debug("FragmentEditor", "reloading project");
            String projectId = BundleUtils.getString(PARAMETER_PROJECT_ID, getArguments());
            if (null != projectId) {
                project = (Project) ProjectIndex.getInstance().findById(projectId);
            }

            if (null == project) {
                Activity activity = getActivity();
                if (null != activity) {
                    activity.finish();
                    return;
                }
            }
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        switch (request) {

            // Refreshes the timeline and reloads only when applyEditorSettings reports a change.
            case ACTIVITY_RESULT_EDITOR_SETTINGS:
                if (ConfigManager.getInstance().applyEditorSettings(getResources())) {
                    timelineFragment.refreshAdapter();
                    if (isAdded()) {
                        restartAtCurrentTime();
                    }
                }
                break;

            case ACTIVITY_RESULT_DELETE_PROJECT:
                if (result == Activity.RESULT_OK) {
                    closeProject(false);
                }
                break;

            // Ignores an empty or unchanged title. The new title is saved directly, without a
            // history snapshot, and shown in the action bar.
            case ACTIVITY_RESULT_CHANGE_TITLE: {
                BaseBundle bundle = data.getExtras();
                String title = bundle.getString("value");
                if (title.length() > 0 && !title.equals(project.getTitle())) {
                    project.setTitle(title);
                    project.save();
                    MediaUiUtils.setActionBarTitle(getActivity(), title);
                }
                break;
            }

            // Copies the project under the returned name; a failure is shown as a toast with the
            // exception message.
            case ACTIVITY_RESULT_DUPLICATE_PROJECT: {
                String name = data.getExtras().getString("value");
                if (name.length() > 0) {
                    try {
                        project.duplicate(name);
                    } catch (Exception e) {
                        MediaUiUtils.showToast(getActivity(), getString(R.string.message_error_occurred, e.getMessage()));
                    }
                }
                break;
            }

            // The emptiness check is taken before adding so a cancelled first import can close the
            // project. Each URI gets its MIME type and a read permission. A single image opens the
            // image editor, and its result returns as EDIT_IMAGE. Several images are cropped to
            // 1280x720 and added as 3000 ms Images, and videos are added with their duration and
            // size. If anything was added, the project is saved and onResume later reloads at
            // seekTime.
            case ACTIVITY_RESULT_ADD_MEDIA: {
                boolean empty = project.getMediaCount() == 0;
                boolean created = false;
                if (result == Activity.RESULT_OK) {
                    Uri[] uris = MediaUiUtils.getIntentUris(data);
                    int count = uris.length;
                    if (count > 0) {
                        File folder = FileLocator.projectDir(project.getFolder(), false);

                        for (Uri uri : uris) {
                            String path = uri.toString();
                            String type = MediaUtil.getMimeType(context, path);
                            if (type != null) {
                                Log2.debug("FragmentEditor", path + " " + type);

                                MediaStoreUtils.takeReadPermission(context, uri);
                                if (type.startsWith("image")) {

                                    // With exactly one URI the image goes through the editor
                                    // instead of the direct crop, and nothing is saved here.
                                    if (count == 1) {
                                        openImageEditorForAdding(path);
                                        return;
                                    }
                                    Pair<String, String> imageData = ImageCropper.crop(context, uri, folder, 1280, 720);
                                    if (imageData != null) {
                                        String overlayPath = imageData.first;
                                        String rect = imageData.second;
                                        long fileSize = StringUtils.fileLength(overlayPath);
                                        Image newImage = new Image(overlayPath);
                                        newImage.setRect(rect);
                                        newImage.setOrigin(uri.toString());
                                        newImage.setDuration(3000L);
                                        newImage.setSize(fileSize);
                                        project.addMedia(newImage);
                                        created = true;
                                    }

                                } else if (type.startsWith("video")) {

                                    Media newMedia = new Media(path);
                                    long duration = MediaUtil.getDuration(context, path);
                                    long sz = MediaUtil.getFileSize(context, path);
                                    newMedia.setSize(sz);
                                    newMedia.setDuration(duration);

                                    // When empty-segment skipping is enabled, the skip offset is
                                    // computed when the video is imported.
                                    if (Preferences.getBoolean("editor_empty_segments_skip_enabled", false)) {
                                        Log2.debug("FragmentEditor", "PRE SKIP " + newMedia);
                                        long skip = MediaFormatUtil.getDurationMs(context, path);
                                        newMedia.setSkip(skip);
                                        Log2.debug("FragmentEditor", "POST SKIP " + newMedia);
                                    }

                                    project.addMedia(newMedia);
                                    // Only a single imported video moves the playhead to its
                                    // start; with several, seekTime is left unchanged.
                                    if (count == 1) {
                                        seekTime = project.getMediaStartTime(newMedia);
                                    }
                                    created = true;
                                } else {
                                    MediaUiUtils.showToastResource(getActivity(), R.string.unexpected_file_type);
                                }
                            } else {
                                MediaUiUtils.showToastResource(getActivity(), R.string.cannot_read_file);
                            }
                        }

                        if (created) {
                            saveAndRefresh();
                            return;
                        }

                    }
                }

                // Reached on cancel, on an empty selection, or when no file could be used; a
                // project that was empty before is closed without the empty toast.
                if (empty) {
                    closeProject(false);
                }
                break;
            }

            // On delete the roll is removed and the playhead goes 10 ms before the end for a
            // postroll, or to 0. Otherwise the roll is rebuilt from the bundle, its file size
            // measured, stored as the preference default and set, and the playhead goes to its
            // start for a postroll. onResume then reloads at that seekTime.
            case ACTIVITY_RESULT_EDIT_PREROLL:
                if (result == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    boolean postroll = bundle.getBoolean("postroll");
                    boolean delete = bundle.getBoolean("crop_deleted");
                    if (delete) {
                        project.setPreroll(null, postroll);
                        seekTime = postroll ? project.getDuration() - 10L : 0;
                    } else {
                        Preroll preroll = PrerollFactory.fromBundle(context, bundle);
                        preroll.setSize(new File(preroll.getPath()).length());
                        PrerollFactory.savePreferences(preroll);
                        project.setPreroll(preroll, postroll);
                        seekTime = postroll ? project.getMediaStartTime(preroll) : 0;
                    }
                    saveAndRefresh();
                }
                break;

            // crop_deleted removes the logo; otherwise the cropped logo is rebuilt from the
            // bundle, stored by LogoHelper and set on the project.
            case ACTIVITY_RESULT_EDIT_LOGO:
                if (result == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle.getBoolean("crop_deleted")) {
                        project.setLogo(null);
                    } else {
                        Logo logo = LogoHelper.logoFromBundle(bundle);
                        LogoHelper.saveLogo(logo);
                        project.setLogo(logo);

                    }
                    saveAndRefresh();
                }
                break;

            // media_index is -1 when the editor was opened to add an image. A delete puts the
            // playhead 10 ms before the time getMediaTime reports and removes the item, saving
            // only if media remain. Otherwise a readable output either becomes a new Image
            // (playhead at its start) or replaces the existing one's path and duration, and the
            // crop and animation settings are copied over.
            case ACTIVITY_RESULT_EDIT_IMAGE: {
                boolean listEmpty = project.getMediaCount() == 0;

                if (result == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    int index = bundle.getInt("media_index", -1);
                    if (index != -1 && bundle.getBoolean("crop_deleted")) {
                        seekTime = project.getMediaTime(index, false) - 10L;
                        project.removeMedia(index);

                        if (project.getMediaCount() > 0) {
                            saveAndRefresh();
                        }

                    } else {
                        String overlayPath = bundle.getString("output_path");
                        if (MediaUtil.isAccessible(context, overlayPath)) {
                            long duration = bundle.getLong("duration", 3000L);
                            Image image;
                            // New images are appended and the playhead moves to their start; an
                            // existing image is changed in place.
                            if (index == -1) {
                                image = new Image(overlayPath);
                                image.setDuration(duration);
                                project.addMedia(image);
                                seekTime = project.getMediaStartTime(image);
                            } else {
                                image = (Image) project.getMedia(index);
                                image.setDuration(duration);
                                image.setPath(overlayPath);
                            }

                            image.setOrigin(bundle.getString("input_path"));
                            image.setRect(bundle.getString("crop_rect"));
                            image.setMovement(bundle.getInt("image_movement"));
                            image.setZoom(bundle.getInt("image_zoom"));
                            image.setIntensity(bundle.getInt("image_intensity"));

                            long fileSize = StringUtils.fileLength(overlayPath);
                            image.setSize(fileSize);

                            long start = project.getMediaStartTime(image);
                            long end = start + duration;
                            // Keeps the playhead inside the image. For example, a start of 6000
                            // and duration 3000 give an end of 9000, so a seekTime of 12000
                            // becomes 8990.
                            if (seekTime < start || seekTime > end) {
                                seekTime = end - 10L;
                            }
                            saveAndRefresh();
                        } else {
                            Log2.warn("FragmentEditor", "EDIT_IMAGE invalid path " + overlayPath + " " + index);
                            MediaUiUtils.showToastResource(getActivity(), R.string.cannot_read_file);
                        }
                    }
                }

                // With no media left the project is closed. The toast is shown only when the list
                // held media before this result, that is when the last item was deleted, and not
                // when a first-image add was cancelled.
                if (project.getMediaCount() == 0) {
                    Log2.debug("FragmentEditor", "EDIT_IMAGE finish");
                    closeProject(!listEmpty);
                }

                break;
            }

            // Only the first URI is used. An image is cropped to 1280x720 and becomes an Overlay
            // that runs from seekTime for the free length computeMinimumAssetDuration reports. It
            // is added to the timeline and project and kept in pendingAsset so onLoaded opens its
            // editor; nothing is saved in this branch.
            case ACTIVITY_RESULT_ADD_OVERLAY:
                if (result == Activity.RESULT_OK) {
                    Uri[] uris = MediaUiUtils.getIntentUris(data);
                    int count = uris.length;
                    if (count > 0) {
                        Uri uri = uris[0];
                        String pipPath = uri.toString();
                        String mimeType = MediaUtil.getMimeType(context, pipPath);
                        if (mimeType != null) {
                            Log2.debug("FragmentEditor", pipPath + " " + mimeType);
                            MediaStoreUtils.takeReadPermission(context, uri);

                            if (mimeType.startsWith("image")) {

                                long end = seekTime + project.computeMinimumAssetDuration(seekTime, 6);
                                Pair<String, String> imageData = ImageCropper.crop(context, uri, FileLocator.projectDir(project.getFolder(), false), 1280, 720);
                                if (imageData != null) {
                                    String overlay = imageData.first;
                                    String rect = imageData.second;
                                    long fileSize = StringUtils.fileLength(overlay);
                                    Overlay newOverlay = new Overlay(overlay);
                                    newOverlay.setSize(fileSize);
                                    newOverlay.setRect(rect);
                                    newOverlay.setOrigin(pipPath);
                                    newOverlay.setFrom(seekTime);
                                    newOverlay.setTo(end);
                                    if (timelineFragment != null) {
                                        timelineFragment.addAssetView(newOverlay);
                                    }

                                    project.addAsset(newOverlay);
                                    pendingAsset = newOverlay;
                                    // Moving 500 ms forward makes the reload land inside the new
                                    // layer rather than on its edge.
                                    seekTime = seekTime + 500;
                                } else {
                                    MediaUiUtils.showToastResource(getActivity(), R.string.cannot_read_file);
                                }
                            } else if (mimeType.startsWith("video")) {
                                // A clip needs a readable duration of at least 2000 ms. Its fit is
                                // 0 only for landscape frames: height at most width and rotation
                                // not 90 or 270. So 1920x1080 at 0 gives 0, while 1080x1920 at 0
                                // or 1920x1080 at 90 gives 2.
                                long maxVideoDuration = project.computeMaxAssetDuration(seekTime, 6);

                                String[] result2 = MediaUtil.getMetadata(context, pipPath, MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                long duration = FormatUtil.parseDuration(result2[0]);
                                if (duration > 0) {
                                    if (duration >= 2000L) {
                                        Pip newPip = new Pip(pipPath);
                                        newPip.setDuration(duration);
                                        long size = MediaUtil.getFileSize(context, pipPath);

                                        newPip.setSize(size);
                                        int alignment = 4;
                                        newPip.setAlignment(alignment);

                                        int width = FormatUtil.parseInt(result2[1]);
                                        int height = FormatUtil.parseInt(result2[2]);
                                        int rotation = FormatUtil.parseInt(result2[3]);
                                        boolean flipped = rotation == 90 || rotation == 270;
                                        boolean landscape = height <= width && !flipped;
                                        newPip.setFit(landscape ? 0 : 2);

                                        long margin = Preferences.getInt("editor_pip_cut_margin", getResources().getInteger(R.integer.editor_default_pip_cut_margin));
                                        long skip = Preferences.getBoolean("editor_empty_segments_skip_enabled", false) ? MediaFormatUtil.getDurationMs(context, pipPath) : 0;
                                        // The skip is at least the configured pip cut margin, even
                                        // when empty-segment detection is off or finds less.
                                        skip = Math.max(skip, margin);
                                        newPip.setSkip(skip);
                                        // The layer length is the smaller of the free space and
                                        // the clip's cut length. For example, 5000 ms free and a
                                        // cut of 8000 give 5000, so the Pip spans seekTime to
                                        // seekTime+5000 with markOut 5000.
                                        long animationDuration = Math.min(maxVideoDuration, newPip.getCut());

                                        long end = seekTime + animationDuration;
                                        newPip.setFrom(seekTime);
                                        newPip.setTo(end);
                                        newPip.setMarkOut(animationDuration);
                                        newPip.setVolume(DefaultSettings.pipVolume);
                                        if (timelineFragment != null) {
                                            timelineFragment.addAssetView(newPip);
                                        }

                                        project.addAsset(newPip);
                                        pendingAsset = newPip;// opened for editing once the player is ready
                                        seekTime = seekTime + 500;

                                    } else {
                                        MediaUiUtils.showToastResource(getActivity(), R.string.error_media_file_too_short);
                                    }
                                } else {
                                    MediaUiUtils.showToastResource(getActivity(), R.string.text_failed_parsing_media_track);
                                }
                            } else {

                                MediaUiUtils.showToastResource(getActivity(), R.string.unexpected_file_type);
                            }
                        } else {
                            MediaUiUtils.showToastResource(getActivity(), R.string.cannot_read_file);
                        }
                    }
                }
                break;

            // Places the audio at the playhead that openAudio stored and clips it to the free type
            // 7 range. For example, a start of 4000, a range ending at 10000 and 9000 ms of audio
            // give 6000, an end of 10000 and markOut 6000; 3000 ms of audio keeps its full length
            // and gets no markOut.
            case ACTIVITY_RESULT_ADD_AUDIO:
                if (result == Activity.RESULT_OK) {
                    Uri[] uris = MediaUiUtils.getIntentUris(data);
                    int count = uris.length;
                    if (count > 0) {
                        Uri uri = uris[0];
                        MediaStoreUtils.takeReadPermission(context, uri);
                        String speechPath = uri.toString();
                        long speechDuration = MediaUtil.getDuration(context, speechPath);
                        if (speechDuration > 0) {
                            long sz = MediaUtil.getFileSize(context, speechPath);
                            long start = seekTime;
                            Pair<Long, Long> range = project.getAvailableTimeRange(7, start);
                            long animationDuration = Math.min(range.second - start, speechDuration);
                            long end = start + animationDuration;
                            Speech speech = new Speech(speechPath, 7);
                            speech.setDuration(speechDuration);
                            speech.setSize(sz);
                            speech.setFrom(start);
                            speech.setTo(end);
                            if (animationDuration < speechDuration) {
                                speech.setMarkOut(animationDuration);
                            }
                            project.addAsset(speech);
                            // The new asset was added at an arbitrary position, so the track is
                            // re-sorted before the timeline shows it.
                            project.sortTrack(7);

                            if (timelineFragment != null) {
                                timelineFragment.addAssetView(speech);
                            }
                            saveAndRefresh();
                        } else {
                            MediaUiUtils.showToastResource(getActivity(), R.string.text_failed_parsing_media_track);
                        }
                    }
                }
                break;

            // Runs whatever the result code is; the player is updated and reloaded only when
            // applySubtitleSettings reports a change.
            case ACTIVITY_RESULT_SUBTITLE_SETTINGS:
                if (ConfigManager.getInstance().applySubtitleSettings()) {
                    player.updateAssets(project.getSubtitles());
                    if (isAdded()) {
                        restartAtCurrentTime();
                    }
                }
                break;

            // The transition is stored and applied only when it differs from the current default,
            // which avoids a needless reload.
            case ACTIVITY_RESULT_CHANGE_TRANSITION:
                if (result == Activity.RESULT_OK) {
                    String transition = data.getExtras().getString("value");
                    if (!FeatureFlags.GeneralFlags.defaultTransition.equals(transition)) {
                        Preferences.putString("editor_default_transition", transition);
                        FeatureFlags.GeneralFlags.defaultTransition = transition;
                        restartAtCurrentTime();
                    }

                }
                break;

            // Changes one media item's transition and updates only that item in the player without
            // a full reload; a missing index is ignored.
            case ACTIVITY_RESULT_MEDIA_TRANSITION:
                if (result == Activity.RESULT_OK) {
                    BaseBundle extras = data.getExtras();
                    String transition = extras.getString("value");
                    int index = extras.getInt("media_index", -1);
                    Media media;
                    if (index != -1) {
                        media = project.getMedia(index);
                        media.setTransition(transition);
                        saveAndRefresh();
                        timelineFragment.refreshAdapter();
                        player.updateMedia(media);
                    }

                }
                break;

            // Writes the project JSON from the index into the support folder as <id>.json and
            // shares a FileProvider URI for that folder; a toast is shown when no app can receive
            // it or when writing fails.
            case ACTIVITY_RESULT_SHARE_PROJECT:

                if (result == Activity.RESULT_OK) {
                    String body = ProjectIndex.getInstance().toJson(project);
                    String folder = FileLocator.supportZipPath();

                    String fileName = project.getId() + ".json";
                    if (FormatUtil.writeTextFile(body, fileName, folder)) {
                        Uri fileUri = MediaUiUtils.getFileProviderUri(getContext(), folder);
                        Intent sendIntent = MediaUiUtils.createShareIntent(context, fileUri);
                        try {
                            startActivity(sendIntent);

                        } catch (ActivityNotFoundException e) {
                            MediaUiUtils.showToastResource(getActivity(), R.string.support_email_no_app);
                        }
                    } else {
                        String message = getString(R.string.dialog_support_project_error);
                        MediaUiUtils.showToast(getActivity(), getString(R.string.message_error_occurred, message));
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Fills in data a stored project may lack. Missing asset paths are counted, a zero duration or
     * size is looked up for readable media, skips are computed for type 0 media when skipping is
     * enabled, and transitions are checked. The project is saved only when something changed.
     */
    private void validateProject() {
        Log2.debug("FragmentEditor", "--> validateProject");
        Context context = getContext();
        boolean save = false;
        int assetCount = project.validateAssetPaths(context);
        List<Asset> media = project.getMediaTrack();
        if (null != media) {
            for (Asset asset : media) {
                Media media1;
                // Every entry in the media track is cast to Media.
                media1 = (Media) asset;

                if ((media1.getDuration() == 0 || media1.getSize() == 0) && MediaUtil.isAccessible(context, media1.getPath())) {
                    if (media1.getDuration() == 0) {
                        media1.setDuration(MediaUtil.getDuration(context, media1.getPath()));
                        // Marks the project for saving only when the lookup returned a non-zero
                        // value, so an unreadable file does not cause a save.
                        if (media1.getDuration() != 0) {
                            save = true;
                        }
                    }
                    if (media1.getSize() == 0) {
                        media1.setSize(MediaUtil.getFileSize(context, media1.getPath()));
                        if (media1.getSize() != 0) {
                            save = true;
                        }
                    }

                }


                if (Preferences.getBoolean("editor_empty_segments_skip_enabled", false) &&
                        media1.getType() == 0 &&
                        !media1.hasSkip()) {

                    Log2.debug("FragmentEditor", "PRE SKIP " + media1);
                    long skip = MediaFormatUtil.getDurationMs(getContext(), media1.getPath());
                    media1.setSkip(skip);
                    Log2.debug("FragmentEditor", "POST SKIP " + media1);
                    save = true;
                }

                if (project.validateTransition(media1)) {
                    save = true;
                }
            }
        }

        // correctAssetOverlaps sits on the left of the OR, so it runs on every call even when save
        // is already true.
        if (project.correctAssetOverlaps() || save) {
            project.save();
        }
        if (assetCount > 0) {
            MediaUiUtils.showToast(getActivity(), getString(R.string.timeline_asset_not_found, assetCount));
        }
        Log2.debug("FragmentEditor", "<-- validateProject " + assetCount);
    }

    /**
     * Each save also commits a history snapshot, which reloadProject later steps through for undo
     * and redo, and asks the activity to rebuild its options menu.
     */
    private void saveAndRefresh() {
        project.save();
        ProjectHistory.getInstance().commit();
        Activity activity = getActivity();
        if (null != activity) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * A null result from the history means there is nothing to go back or forward to, and the menu
     * is still refreshed. A restored project replaces the in-memory project and its index entry
     * before the timeline and player reload it.
     */
    private void reloadProject(boolean undo) {
        Project project2 = ProjectHistory.getInstance().navigate(undo);
        if (project2 != null) {
            project = project2;
            ProjectIndex.getInstance().replaceProject(project);
            timelineFragment.restoreProject(project);
            restartAtCurrentTime();
        }
        Activity activity = getActivity();
        if (null != activity) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onProjectReloadRequested(boolean undo) {
        reloadProject(undo);
    }

    @Override
    public void onMediaChanged(Media media, long item_time) {
        player.setMedia(media, item_time);
    }

    @Override
    public void onTimeChanged(long time) {
    }

    @Override
    public void onPlaybackComplete() {
    }

    /**
     * Opens pendingAsset once the player reports it has loaded, then clears it so the editor opens
     * only once.
     */
    @Override
    public void onLoaded(long initialTime, long duration) {
        // open the editor for an asset added while the player was loading
        if (pendingAsset != null) {
            openAssetEditor(pendingAsset, true);
            pendingAsset = null;
        }
    }

    /**
     * The asset goes into the project and the player; only type 4 assets are saved at once.
     */
    @Override
    public void onViewAssetAdded(Asset asset) {
        Log2.debug("FragmentEditor", "onViewAssetAdded " + player.getCurrentTime());
        project.addAsset(asset);
        if (asset.getType() == 4) {
            saveAndRefresh();
        }
        player.addAsset(asset);
    }

    /**
     * Back handling goes in order: the open settings dialog, then a BaseCameraFragment in the
     * timeline container, then the child back stack. Only when nothing handles it are the history
     * and the project's temporary data cleared, and false lets the activity go back.
     */
    @Override
    public boolean handleBackPressed() {
        FragmentManager fb = getChildFragmentManager();
        boolean handled = false;
        if (null != toolFragment && toolFragment.isVisible()) {
            toolFragment.dismiss();
            toolFragment = null;
            handled = true;
        }
        if (!handled) {
            Fragment topFragment = fb.findFragmentById(R.id.container_timeline);
            if (topFragment instanceof BaseCameraFragment) {
                handled = ((BaseCameraFragment) topFragment).handleBackPressed();
            }
        }

        if (!handled && fb.getBackStackEntryCount() > 0) {
            fb.popBackStackImmediate();
            return true;
        }

        if (!handled) {
            ProjectHistory.getInstance().clear();
            project.cleanup();
        }

        return handled;
    }


    /**
     * With animated text enabled the popup chooses animated or plain text; otherwise plain text is
     * added directly.
     */
    @Override
    public void openSubtitle(View eventView) {
        Log2.debug("FragmentEditor", "openSubtitle");
        if (FeatureFlags.GeneralFlags.animatedTextEnabled) {
            PopupMenuHelper.showPopupMenu(eventView, R.menu.menu_subtitle, new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean animated = item.getItemId() == R.id.action_animated;
                    timelineFragment.addTextAsset(animated);
                    return true;
                }
            });
        } else {
            timelineFragment.addTextAsset(false);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        player.setMute(muted);
    }

    /**
     * Type 1 assets open the full-screen image editor, whose result returns as EDIT_IMAGE. Types 0
     * and 3 to 9 open a tool fragment over the timeline with the asset index and a deletable flag.
     * Other types do nothing, and an asset the project does not hold gets a toast.
     */
    @Override
    public void openAssetEditor(Asset asset, boolean fromTimeline) {
        int index = project.getAssetIndex(asset);
        if (index != -1) {
            if (asset.getType() == 1) {
                openImageEditorForEditing(index, (Image) asset);
            } else {

                Fragment fragment = null;

                int assetType = asset.getType();
                switch (assetType) {
                    case 7:
                        fragment = AudioEditorFragment.newInstance2();
                        break;
                    case 5:
                        fragment = SubtitleEditorFragment.newInstance();
                        break;
                    case 3:
                        fragment = EffectFragment.newInstance();
                        break;
                    case 9:
                        fragment = TextEditorFragment.newInstance();
                        break;
                    case 0:
                        fragment = CutEditorFragment.newInstance();
                        break;
                    case 6:
                        fragment = OverlayEditorFragment.newInstance();
                        break;
                    case 4:
                        fragment = SpeechEditorFragment.newInstance();
                        break;
                    case 8:
                        fragment = PipEditorFragment.newInstance();
                        break;
                }


                if (fragment != null) {
                    Log2.debug("FragmentEditor", "openAssetEditor " + fragment.getClass().getName());
                    // The playhead is saved so update and delete callbacks from the tool can
                    // reload at the same point.
                    seekTime = player.getCurrentTime();
                    Bundle data = new Bundle();
                    data.putInt("item_index", index);
                    data.putBoolean("deletable", fromTimeline);
                    fragment.setArguments(data);
                    FragmentNav.addFragment(this, fragment, R.id.container_timeline);
                }
            }

        } else {
            MediaUiUtils.showToast(getActivity(), getString(R.string.asset_to_edit_not_found));
        }
    }

    /**
     * The bundle keys are the ones the EDIT_IMAGE result reads back. output_path is set to a newly
     * generated .jpg name in the project folder on each call, delete is offered only for an
     * existing image, and the crop size matches the 1280x720 used by ImageCropper.
     */
    private void openImageEditor(int index, final long duration, String inputImage, String outputImage, final String rect, final int imageMovement, final int zoom, final int intensity) {
        Bundle data = new Bundle();
        outputImage = FileLocator.projectFile(project.getFolder(), FileLocator.imageNameWithExt(".jpg"));
        data.putInt("media_index", index);
        data.putLong("duration", duration);
        data.putString("input_path", inputImage);
        data.putString("output_path", outputImage);
        data.putBoolean("deletable", index != -1);
        data.putString("crop_rect", rect);
        data.putInt("image_movement", imageMovement);
        data.putInt("image_zoom", zoom);
        data.putInt("image_intensity", intensity);
        data.putInt("crop_width", 1280);
        data.putInt("crop_height", 720);
        data.putString("app_title", getString(R.string.image));
        Fragment fragment = ImageAnimationFragment.newInstance(data);
        fragment.setTargetFragment(this, ACTIVITY_RESULT_EDIT_IMAGE);
        FragmentNav.replaceFragment(this, fragment, R.id.container_fragment);

    }

    private void openImageEditorForEditing(int index, Image image) {
        Log2.debug("FragmentEditor", "openImageEditorForEditing");
        openImageEditor(index, image.getDuration(), image.getOrigin(), image.getPath(), image.getRect(), image.getMovement(), image.getZoom(), image.getIntensity());
    }

    /**
     * Adds start at index -1 with 3000 ms and no crop rectangle, which tells the EDIT_IMAGE
     * handler to append a new Image.
     */
    private void openImageEditorForAdding(String inputImage) {
        Log2.debug("FragmentEditor", "openImageEditorForAdding");
        openImageEditor(-1, 3000L, inputImage, FileLocator.projectFile(project.getFolder(), FileLocator.imageNameWithExt(".jpg")), null, 0, 0, 1);
    }

    @Override
    public boolean isPlayerReady() {
        return player.isReady();
    }


    @Override
    public Project getProject() {
        return project;
    }


    /**
     * With export presets, the dialog shows the preset screen, then the video screen with bitrate,
     * frame rate and size hidden; without presets it shows the video and audio screens. The dialog
     * is stored in toolFragment so onPause and back presses can dismiss it.
     */
    @Override
    public void openExportSettings() {
        Bundle data = new Bundle();
        PresetStore store = ExportPresetManager.getInstance();

        if (store.getPresetCount() > 0) {
            data.putInt("layout_1", R.xml.preferences_export_preset);
            ArrayList<String> list = new ArrayList<>();
            list.add("export_preset");
            data.putStringArrayList("list", list);
            data.putStringArray("export_preset_values", store.getValues());
            data.putStringArray("export_preset_labels", store.getLabels());

            list = new ArrayList<>();
            list.add("editor_video_bitrate");
            list.add("editor_frame_rate");
            list.add("editor_video_size");
            data.putStringArrayList("hidden", list);
            data.putInt("layout_2", R.xml.preferences_export_video);

        } else {
            data.putInt("layout_1", R.xml.preferences_export_video);
            data.putInt("layout_2", R.xml.preferences_export_audio);
        }

        toolFragment = SettingsDialog.newInstance(data);
        toolFragment.setTargetFragment(this, ACTIVITY_RESULT_EXPORT_SETTINGS);
        toolFragment.show(getParentFragmentManager(), toolFragment.getClass().getSimpleName());
    }

    /**
     * Shows three subtitle preference screens with reset enabled in portrait; on return
     * ACTIVITY_RESULT_SUBTITLE_SETTINGS applies any change and reloads the player.
     */
    @Override
    public void openSubtitleSettings() {
        Bundle data = new Bundle();
        data.putInt("layout_1", R.xml.preferences_subtitle_mode);
        data.putInt("layout_2", R.xml.preferences_subtitle_padding);
        data.putInt("layout_3", R.xml.preferences_subtitle_margin);
        data.putBoolean("reset", true);
        data.putInt("orientation", Configuration.ORIENTATION_PORTRAIT);

        toolFragment = SettingsDialog.newInstance(data);
        toolFragment.setTargetFragment(this, ACTIVITY_RESULT_SUBTITLE_SETTINGS);
        toolFragment.show(getParentFragmentManager(), toolFragment.getClass().getSimpleName());
    }

}
