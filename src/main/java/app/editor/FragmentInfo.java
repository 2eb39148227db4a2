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
import app.export.ExportTask;
import app.index.ProjectIndex;
import app.index.VideoIndex;
import app.log.Log2;
import app.media.MediaFiles;
import app.media.MediaUtil;
import app.ui.DisplayUtil;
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

public class FragmentInfo extends BaseCameraFragment implements ExportTask.Listener, MediaScannerConnection.OnScanCompletedListener {
    private Button applyButton;
    private ExportTask exportTask;
    private ViewSurfacePlayer player;
    private ViewCircularProgress countDownView;
    private ImageButton editButton;
    private String outputPath;
    private Uri exportUri;
    private MetadataForm customizerController;
    private ViewExportConfigurator exportConfigurator;
    private ViewGroup customizerContainer, progressContainer, playerContainer;
    private Project project;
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
        boolean hasPostroll = postRoll != null || exportConfigurator.isPostrollEnabled();

        Info info = customizerController.buildInfo(upload);
        info.setThumb(transitionDuration);
        info.setFlags(hasLogo, hasPreroll, hasPostroll);

        return info;
    }

    private void saveAndExport(boolean upload) {
        Info info = buildInfo(false);

        int duration = player.getDuration();

        Export export = new Export(outputPath);
        export.assignProject(project.getId(), project.getFeelmId());
        export.setDuration(duration);
        export.setFileSize(MediaUtil.getFileSize(S1(), outputPath));
        export.setInfo(info);

        VideoIndex.getInstance().add(export);
        ProjectHistory.getInstance().clear();
        project.setInfo(info);
        updateProjectTitle();
        project.cleanup();
        project.save();

        if (upload) {
            Transferrer.getInstance().add(export);
        }

        openHome();
    }

    private void startExport()
    {
        exportUri = MediaStoreUtils.insertMovieVideo(S1());
        if (exportUri != null) {
            // export project
            exportTask = new ExportTask(M1(), project,this.exportUri.toString(), this);
            exportConfigurator.applySettings();

            Preroll postRoll = project.getPostroll();
            if (exportConfigurator.isCustomizable()) {
                if (postRoll != null && !exportConfigurator.isPostrollEnabled()) {
                    exportTask.skipPostroll();
                }

                if (exportConfigurator.hasMaxVideoBitrate()) {
                    exportTask.setMaxVideoBitrate(exportConfigurator.getMaxVideoBitrate());
                }
            }

            exportTask.setExportPreset(exportConfigurator.getExportPreset());
            countDownView.setProgress(0);
            exportTask.executeOnExecutor(Executors.newCachedThreadPool());
            customizerContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        } else {
            MediaUiUtils.showToastResource(M1(), R.string.text_video_save_failed);
        }
    }

    private void openHome() {
        Activity activity = M1();
        // clear back stack and open home screen
        Intent intent = new Intent(M1(), ActivityTabHome.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("page_index", 2);
        u4(intent);

        activity.finish();
    }

    private void onEditClick(View v)
    {
        showCustomizer();
    }

    private void onApplyClick(View v)
    {
        if (outputPath == null || exportConfigurator.hasChanges()) {
            startExport();
        } else {
            showPlayer(true);
        }
    }

    public static FragmentInfo newInstance(Bundle fragmentArguments)
    {
        FragmentInfo fragment = new FragmentInfo();
        fragment.f4(fragmentArguments);
        return fragment;
    }

    private void finishWithExport(boolean upload) {
        ViewUtils.hideKeyboard(M1());

        if (customizerController.validate()) {
            saveAndExport(upload);
        }
    }

    private void showCustomizer() {
        player.releasePlayer();
        playerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.INVISIBLE);
        customizerContainer.setVisibility(View.VISIBLE);
        M1().invalidateOptionsMenu();
    }

    private void showPlayer(boolean autoStart) {
        customizerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.INVISIBLE);
        playerContainer.setVisibility(View.VISIBLE);
        M1().invalidateOptionsMenu();
        player.loadWithAutoPlay(outputPath, autoStart);
    }

    private void cancelExport() {
        if (exportTask != null) {
            exportTask.cancel(true);
            exportTask = null;
        }

        if (exportUri != null) {
            MediaFiles.delete(S1(), exportUri);
            exportUri = null;
        }
    }

    private void updateProjectTitle() {
        String projectTitle = project.getTitle();
        String tmpTitle = project.getInfo().getTitle();

        if (tmpTitle.length() > 0 && projectTitle.equals(u2(R.string.default_project_title))) {
            project.setTitle(tmpTitle);
        }
    }

    @Override
    public void onProgress(int progress, String trackName, long updateTime) {
        if (progress > countDownView.getProgress()) {
            countDownView.setProgress(progress);
        }
    }

    @Override
    public void P2(int requestCode, int resultCode, Intent data) {
        super.P2(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 1256) {
            Bundle extras = data.getExtras();
            int selectedCategory = extras.getInt("value");
            customizerController.setCategoryId(selectedCategory);
        }
    }

    @Override
    public void X2(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_process_metadata, menu);
        super.X2(menu, inflater);
    }

    @Override
    public View Y2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        j4(true);
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        return view;
    }

    @Override
    public void b3() {
        super.b3();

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
    public boolean i3(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            finishWithExport(false);
            return true;
        } else if (id == R.id.action_upload) {
            finishWithExport(true);
            return true;
        }

        return super.i3(item);
    }

    @Override
    public void k3() {
        Log2.debug("FragmentInfo", "onPause");
        customizerController.closeCategoryDialog();
        VideoSurfacePlayer.getInstance().release();
        super.k3();
    }

    @Override
    public void m3(Menu menu) {
        super.m3(menu);

        boolean showSave = MediaUtil.exists(S1(), outputPath) && customizerContainer.getVisibility() != View.VISIBLE;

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

    @Override
    public void onExportFinished(boolean success, Exception e) {
        Activity activity = M1();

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
            if (exportConfigurator.isCustomizable()) {
                customizerContainer.setVisibility(View.VISIBLE);
            }

            progressContainer.setVisibility(View.INVISIBLE);
            MediaUiUtils.showToast(activity, v2(R.string.text_video_export_failed, e != null ? e.getMessage() : ""));
        }
    }

    @Override
    public void p3() {
        super.p3();

        if (project == null || project.getMediaCount() <= 0) {
            FragmentNav.popOrFinishWithMessage(FragmentInfo.this, "No clips to process");
            return;
        }

        if (customizerContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (MediaUtil.exists(S1(), outputPath)) {
            showPlayer(false);
        } else if (exportTask == null) {
            startExport();
        }
    }

    @Override
    public void s3() {
        super.s3();
        cancelExport();
    }

    @Override
    public void t3(View view, Bundle savedInstanceState) {
        super.t3(view, savedInstanceState);

        exportConfigurator = view.findViewById(R.id.view_profile);
        customizerContainer = view.findViewById(R.id.container_customizer);
        progressContainer = view.findViewById(R.id.container_progress);
        playerContainer = view.findViewById(R.id.container_player);

        customizerController = new MetadataForm(this);

        customizerContainer.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);
        progressContainer.getLayoutTransition().enableTransitionType(LayoutTransition.APPEARING);

        applyButton = view.findViewById(R.id.button_apply);
        editButton = view.findViewById(R.id.button_edit);
        player = view.findViewById(R.id.player);
        countDownView = view.findViewById(R.id.circle_count_down_view);

        View topContainer = view.findViewById(R.id.container_top);
        topContainer.getLayoutParams().height = (int) (
                9F * DisplayUtil.getScreenSize(S1()).x / 16F + n2().getDimension(R.dimen.toolbar_surface_player_height));

        progressContainer.setVisibility(View.GONE);
        playerContainer.setVisibility(View.GONE);

        Bundle fragmentArguments = Q1();

        if (fragmentArguments != null) {
            String projectId = fragmentArguments.getString("project_id");
            if (projectId != null) {
                ProjectIndex projectIndex = ProjectIndex.getInstance();
                project = (Project) projectIndex.get(projectId);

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
            String defaultTitle = project.getTitle();
            Preroll preroll = project.getPreroll();

            if (preroll != null) {
                defaultTitle = preroll.getTitle();
            }

            Info info = project.getInfo();
            customizerController.bind(defaultTitle, info);

            if (project.getFeelmId() != null) {
                customizerController.hidePrivacy();
                if (info != null && info.getCategory() != 0) {
                    customizerController.onDetach();
                }
            }
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        Log2.debug("FragmentInfo", "onBackPressed");

        cancelExport();
        if (outputPath != null) {
            MediaFiles.delete(S1(), Uri.parse(outputPath));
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
