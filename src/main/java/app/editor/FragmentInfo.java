/*
 * Renders the opened project into a new video entry in the media store, shows the result in a
 * player, and lets the user fill in metadata before saving or uploading. The screen switches
 * between three containers: the customizer, the progress circle and the player. onResume starts an
 * export when no readable output exists and no task is running. onComplete either keeps the new
 * entry's URI as outputPath and shows the player, or deletes the entry. Saving records an Export,
 * stores the metadata on the project and returns home, while onStop and back presses cancel a
 * running export and delete its unfinished entry.
 */
package app.editor;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.audio.BuildFlags;
import app.audio.VideoSurfacePlayer;
import app.builder.ProjectHistory;
import app.camera.BaseCameraFragment;
import app.delegate.MetadataForm;
import app.media2.ProjectExportTask;
import app.index.ProjectIndex;
import app.index.VideoIndex;
import app.log.Log2;
import app.media.MediaFiles;
import app.media.MediaUtil;
import util.DisplayUtil;
import app.ui.ViewUtils;
import app.util2.FragmentNav;
import app.util2.MediaStoreUtils;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityTabHome;
import com.weldavia.archive.Export;
import com.weldavia.archive.Info;
import com.weldavia.archive.project.Logo;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Preroll;
import com.weldavia.archive.project.Project;
import com.weldavia.client.transfer.Transferrer;
import com.weldavia.editor.ViewExportConfigurator;
import com.weldavia.ui.ViewCircularProgress;
import com.weldavia.ui.ViewSurfacePlayer;

import java.util.concurrent.Executors;

public class FragmentInfo extends BaseCameraFragment implements ProjectExportTask.ExportListener, MediaScannerConnection.OnScanCompletedListener {
    private Button applyButton;
    private ProjectExportTask exportTask;
    private ViewSurfacePlayer player;
    private ViewCircularProgress countDownView;
    private ImageButton editButton;
    /**
     * Content URI string of the finished export, set in onComplete; null until an export succeeds
     * and cleared again on back press or when the view is destroyed.
     */
    private String outputPath;
    /**
     * Media store entry of the export in progress; it is non-null only between startExport and
     * onComplete or cancelExport, and is deleted if the export fails or is cancelled.
     */
    private Uri exportUri;
    private MetadataForm customizerController;
    private ViewExportConfigurator exportConfigurator;
    private ViewGroup customizerContainer, progressContainer, playerContainer;
    private Project project;
    /**
     * Takes metadata from the form and adds the value passed to setThumb and the logo, preroll and
     * postroll flags. That value is 500 ms plus any preroll duration: a 3000 ms preroll gives
     * 3500, and no preroll gives 500.
     */
    private Info buildInfo(boolean upload)
    {
        Logo logo = project.getLogo();
        boolean hasLogo = logo != null;
        boolean hasPreroll = false;
        long transitionDuration = 500;

        Media preroll = project.getPreroll();
        if (preroll != null) {
            transitionDuration = 500 + preroll.getDuration();
            hasPreroll = true;
        }

        Media postRoll = project.getPostroll();
        // A postroll counts if the project has one or if the configurator has it enabled.
        boolean hasPostroll = postRoll != null || exportConfigurator.isPostrollEnabled();

        Info info = customizerController.buildInfo(upload);
        info.setThumb(transitionDuration);
        info.setFlags(hasLogo, hasPreroll, hasPostroll);

        return info;
    }

    /**
     * Registers the exported video as an Export in the video index, writes the metadata to the
     * project, clears the project history and goes home; with upload the export is also queued on
     * the transferrer. The duration is read from the player, which shows the output whenever the
     * save items are visible.
     */
    private void saveAndExport(boolean upload) {
        Info info = buildInfo(false);

        int duration = player.getDuration();

        Export export = new Export(outputPath);
        export.assignProject(project.getId(), project.getFeelmId());
        export.setDuration(duration);
        export.setFileSize(MediaUtil.getFileSize(getContext(), outputPath));
        export.setInfo(info);

        VideoIndex.getInstance().add(export);
        ProjectHistory.getInstance().clear();
        project.setInfo(info);
        // updateProjectTitle reads project.getInfo(), so setInfo must run first.
        updateProjectTitle();
        project.cleanup();
        project.save();

        if (upload) {
            Transferrer.getInstance().add(export);
        }

        openHome();
    }

    /**
     * Creates a new movie entry in the media store and, if that works, runs a ProjectExportTask
     * writing to it on a background executor, then shows the progress circle. If no entry can be
     * created, only a toast is shown.
     */
    private void startExport()
    {
        exportUri = MediaStoreUtils.insertMovieVideo(getContext());
        if (exportUri != null) {
            // export project
            exportTask = new ProjectExportTask(getActivity(), project,this.exportUri.toString(), this);
            // The configurator state is saved here so that hasChangedSinceSave can later tell
            // whether this export is out of date.
            exportConfigurator.saveState();

            Preroll postRoll = project.getPostroll();
            // Customizer options apply only when the configurator is customizable: an existing
            // postroll is skipped if the user turned it off, and a checked size limit overrides
            // the bitrate.
            if (exportConfigurator.isCustomizable()) {
                if (postRoll != null && !exportConfigurator.isPostrollEnabled()) {
                    exportTask.skipPostroll();
                }

                if (exportConfigurator.isSizeLimitChecked()) {
                    exportTask.setBitrateOverride(exportConfigurator.getMaxVideoBitrate());
                }
            }

            exportTask.setPreset(exportConfigurator.getExportPreset());
            // Progress starts at zero because onProgress only ever raises it.
            countDownView.setProgress(0);
            exportTask.executeOnExecutor(Executors.newCachedThreadPool());
            customizerContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            MediaUiUtils.showToastResource(getActivity(), R.string.text_video_save_failed);
        }
    }

    /**
     * Opens the home activity on the tab given by page_index 2, clearing the activities above it,
     * and finishes the current activity.
     */
    private void openHome() {
        Activity activity = getActivity();
        // clear back stack and open home screen
        Intent intent = new Intent(getActivity(), ActivityTabHome.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page_index", 2);
        startActivity(intent);

        activity.finish();
    }

    private void onEditClick(View v)
    {
        showCustomizer();
    }

    /**
     * Starts a new export when nothing has been exported yet or the export settings changed since
     * the last save; otherwise it shows and plays the existing output.
     */
    private void onApplyClick(View v)
    {
        if (outputPath == null || exportConfigurator.hasChangedSinceSave()) {
            startExport();
        } else {
            showPlayer(true);
        }
    }

    public static FragmentInfo newInstance(Bundle fragmentArguments)
    {
        FragmentInfo fragment = new FragmentInfo();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    /**
     * Hides the keyboard and saves only if the metadata form validates; an invalid form leaves the
     * screen as it is.
     */
    private void finishWithExport(boolean upload) {
        ViewUtils.hideKeyboard(getActivity());

        if (customizerController.validate()) {
            saveAndExport(upload);
        }
    }

    /**
     * Releases the player before hiding it, then refreshes the menu so onPrepareOptionsMenu hides
     * save and upload while the customizer is on screen.
     */
    private void showCustomizer() {
        player.releasePlayer();
        playerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.INVISIBLE);
        customizerContainer.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Refreshes the menu so save and upload can appear, then loads outputPath into the player.
     */
    private void showPlayer(boolean autoStart) {
        customizerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.INVISIBLE);
        playerContainer.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
        player.loadWithAutoPlay(outputPath, autoStart);
    }

    /**
     * Both fields are cleared, so a second call does nothing. A finished output in outputPath is
     * left alone, because exportUri is already null after onComplete.
     */
    private void cancelExport() {
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }

        if (exportUri != null) {
            MediaFiles.delete(getContext(), exportUri);
            exportUri = null;
        }
    }

    /**
     * Takes the metadata title only when one was entered and the project still has its default
     * title, so a title the user chose earlier is kept. The project must already hold an Info.
     */
    private void updateProjectTitle() {
        String projectTitle = project.getTitle();
        String tmpTitle = project.getInfo().getTitle();

        if (tmpTitle.length() > 0 && projectTitle.equals(getString(R.string.default_project_title))) {
            project.setTitle(tmpTitle);
        }
    }

    @Override
    public void onProgress(int progress, String trackName, long updateTime) {
        // Values that do not exceed the current progress are dropped, so the circle never moves
        // backwards: 40 arriving after 55 is ignored.
        if (progress > countDownView.getProgress()) {
            countDownView.setProgress(progress);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1256 returns the chosen category id in the "value" extra.
        if (resultCode == Activity.RESULT_OK && requestCode == 1256) {
            Bundle extras = data.getExtras();
            int selectedCategory = extras.getInt("value");
            customizerController.setCategoryId(selectedCategory);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_process_metadata, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops references to the project and the views; onViewCreated loads them again if the
        // view is recreated.
        project = null;
        exportTask = null;
        player = null;
        countDownView = null;
        outputPath = null;
        exportUri = null;
        exportConfigurator = null;
        customizerContainer = null;
        progressContainer = null;
        playerContainer = null;
        editButton = null;
        applyButton = null;
        customizerController = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            finishWithExport(false);
            return true;
        } else if (id == R.id.action_upload) {
            finishWithExport(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Log2.debug("FragmentInfo", "onPause");
        // Closes the category dialog and releases the shared VideoSurfacePlayer when the screen
        // loses focus.
        customizerController.closeCategoryDialog();
        VideoSurfacePlayer.getInstance().release();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Save and upload are offered only when the exported output is readable and the customizer
        // is hidden; upload is also hidden when the build turns uploading off.
        boolean showSave = MediaUtil.isAccessible(getContext(), outputPath) && customizerContainer.getVisibility() != View.VISIBLE;

        // show save/upload depending on exported
        menu.findItem(R.id.action_save).setVisible(showSave);
        menu.findItem(R.id.action_upload).setVisible(showSave && !BuildFlags.uploadDisabled);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (uri != null) {
            Log2.debug("FragmentInfo", "exported to " + uri);
        } else {
            Log2.warn("FragmentInfo", "Failed to add " + path + " to content provider");
        }
    }

    /**
     * On success the pending flag is cleared on the entry and its URI becomes outputPath; on
     * failure the entry is deleted. Both fields are cleared before the activity check, so the
     * state stays consistent even when the screen is finishing and no UI is touched.
     */
    @Override
    public void onComplete(boolean success, Exception e) {
        Activity activity = getActivity();

        if (success) {
            MediaStoreUtils.clearPending(activity, exportUri);

            outputPath = exportUri.toString();
        } else {
            MediaFiles.delete(activity, exportUri);
        }
        exportUri = null;
        exportTask = null;

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (success) {
            showPlayer(true);
        } else {
            // After a failure the customizer comes back when it is customizable, and the toast
            // shows the exception message, or an empty text when there is no exception.
            if (exportConfigurator.isCustomizable()) {
                customizerContainer.setVisibility(View.VISIBLE);
            }

            progressContainer.setVisibility(View.INVISIBLE);
            MediaUiUtils.showToast(activity, getString(R.string.text_video_export_failed, e != null ? e.getMessage() : ""));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a project or without any media there is nothing to export, so the screen is
        // popped or finished.
        if (project == null || project.getMediaCount() <= 0) {
            FragmentNav.popOrFinishWithMessage(FragmentInfo.this, "No clips to process");
            return;
        }

        // No export is started while the user is editing metadata.
        if (customizerContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        // A readable output is shown without autoplay; otherwise an export starts unless one is
        // already running.
        if (MediaUtil.isAccessible(getContext(), outputPath)) {
            showPlayer(false);
        } else if (exportTask == null) {
            startExport();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen aborts any running export and removes its partial entry, so the next
        // onResume starts a new export.
        cancelExport();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        exportConfigurator = view.findViewById(R.id.view_profile);
        customizerContainer = view.findViewById(R.id.container_customizer);
        progressContainer = view.findViewById(R.id.container_progress);
        playerContainer = view.findViewById(R.id.container_player);

        customizerController = new MetadataForm(this);

        // Animates views as they appear in these two containers; getLayoutTransition returns null
        // unless the layout sets up a LayoutTransition.
        customizerContainer.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);
        progressContainer.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);

        applyButton = view.findViewById(R.id.button_apply);
        editButton = view.findViewById(R.id.button_edit);
        player = view.findViewById(R.id.player);
        countDownView = view.findViewById(R.id.circle_count_down_view);

        View topContainer = view.findViewById(R.id.container_top);
        // Gives the top area a 16:9 player height based on screen width, plus the toolbar
        // dimension: a 1080 px wide screen gives 607.5, which is truncated after the toolbar
        // height is added.
        topContainer.getLayoutParams().height = (int) (
                9F * DisplayUtil.getScreenSize(getContext()).x / 16F + getResources().getDimension(R.dimen.toolbar_surface_player_height));

        progressContainer.setVisibility(View.GONE);
        playerContainer.setVisibility(View.GONE);

        Bundle fragmentArguments = getArguments();

        if (fragmentArguments != null) {
            String projectId = fragmentArguments.getString("project_id");
            if (projectId != null) {
                ProjectIndex projectIndex = ProjectIndex.getInstance();
                // The project is looked up by project_id, and the configurator gets its postroll
                // and duration.
                project = (Project) projectIndex.findById(projectId);

                exportConfigurator.setPostroll(project.getPostroll());
                exportConfigurator.setDuration(project.getDuration());
            }
        }

        if (exportConfigurator.isCustomizable()) {
            editButton.setOnClickListener(view1 -> onEditClick(view1));
            applyButton.setOnClickListener(view12 -> onApplyClick(view12));
            customizerContainer.setVisibility(View.VISIBLE);

            if (project != null) {
                Logo logo = project.getLogo();

                if (logo != null) {
                    int alignment = logo.getAlignment();

                    // Logo alignments 4 and 1 move the edit button to the top start corner.
                    if (alignment == 4 || alignment == 1) {
                        ((FrameLayout.LayoutParams) editButton.getLayoutParams()).gravity = Gravity.TOP | Gravity.START;
                    }
                }
            }
        } else {
            customizerContainer.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }

        if (project != null) {
            // A preroll's title takes precedence over the project title as the form's default.
            String defaultTitle = project.getTitle();
            Preroll preroll = project.getPreroll();

            if (preroll != null) {
                defaultTitle = preroll.getTitle();
            }

            Info info = project.getInfo();
            customizerController.bind(defaultTitle, info);

            // Projects with a feelm id hide the privacy option, and when a category is already set
            // the form's onDetach is also called.
            if (project.getFeelmId() != null) {
                customizerController.hidePrivacy();
                if (info != null && info.getCategory() != 0) {
                    customizerController.onDetach();
                }
            }
        }
    }

    /**
     * Cancels any export and deletes the finished output, so the next visit exports again. A
     * customizable screen goes back to the customizer and consumes the event; otherwise the form's
     * metadata is stored in the project and the back press goes through.
     */
    @Override
    public boolean handleBackPressed()
    {
        Log2.debug("FragmentInfo", "onBackPressed");

        cancelExport();
        if (outputPath != null) {
            MediaFiles.delete(getContext(), Uri.parse(outputPath));
            outputPath = null;
        }

        if (exportConfigurator.isCustomizable()) {
            showCustomizer();
            return true;
        }

        // save metadata into the project
        if (project != null) {
            Info info = buildInfo(true);
            project.setInfo(info);
            updateProjectTitle();
            project.save();
        }

        return false;
    }
}
