package app.editor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.archive.project.Subtitle;
import com.weldavia.editor.ContainerTrack;
import com.weldavia.editor.ViewEditorToolbar;
import com.weldavia.editor.ViewThumb;
import com.weldavia.editor.ViewTimes;
import com.weldavia.ui.ViewNestedScrollZoomable;
import com.weldavia.ui.ViewScrollHorizontalDeactivable;

import java.io.File;
import java.util.List;

import app.audio.FeatureFlags;
import app.audio.FileLocator;
import app.builder.TimelineAudioItemView;
import app.builder.TimelineFilterItemView;
import app.builder.TimelineItemView;
import app.builder.TimelineOverlayItemView;
import app.builder.TimelineSpeechItemView;
import app.builder.TimelineSubtitleItemView;
import app.builder.WavRecorder;
import app.callbacks.EditorController;
import app.callbacks.EditorListener;
import app.callbacks.PlaybackCallback;
import app.callbacks.ProjectEditor;
import app.camera.BaseCameraFragment;
import app.dialog.BaseDialog;
import app.dialog.ListDialog;
import app.log.Log2;
import app.track.TrackCallback;
import app.ui.adapter.TimelineMediaAdapter;
import app.util2.MediaUiUtils;
import contract.AssetViewCallback;
import timeline.AssetCallback;
import timeline.TimelineMoveCallback;

/**
 * The editor's timeline: the toolbar, the time ruler, the media track and the tracks of the other assets. What the
 * user does here goes to the editor (the parent fragment); the editor tells the timeline what changed.
 */
public class EditorTimelineFragment extends BaseCameraFragment implements PlaybackCallback, AssetViewCallback,
        AssetCallback, TimelineMoveCallback, ZoomCallback, TrackCallback {
    private static final String TAG = "FragmentTimeline";
    // request codes the editor answers
    private static final int ACTIVITY_RESULT_MEDIA_TRANSITION = 1245;
    private static final int REQUEST_RECORD_AUDIO = 1250;
    // the shortest asset added at the current time
    private static final long MIN_ASSET_DURATION = 1000;

    private EditorController controller;
    private EditorListener listener;
    private ProjectEditor projectEditor;
    private Project project;

    private ViewEditorToolbar toolbar;
    private Button postrollButton;
    private ViewTimes timesView;
    private ViewThumb thumbView;
    private ViewNestedScrollZoomable zoomView;
    private ViewScrollHorizontalDeactivable scrollView;
    private View tracksView;
    private RecyclerView mediaList;
    private TimelineMediaAdapter mediaAdapter;
    private ContainerTrack[] tracks;

    private float basePixelsPerMs;
    private float pixelsPerMs;
    private long currentTime;
    private long zoomTime;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WavRecorder recorder;
    private Speech recordingSpeech;
    private TimelineSpeechItemView recordingView;

    public static EditorTimelineFragment newInstance(Bundle data) {
        EditorTimelineFragment fragment = new EditorTimelineFragment();
        fragment.setArguments(data);
        return fragment;
    }

    // == the editor tells

    public void setProject(Project project) {
        this.project = project;
        if (getView() != null) {
            bindProject();
        }
    }

    /** The project after undo or redo: every track is built again. */
    public void restoreProject(Project project) {
        setProject(project);
    }

    public void updateMediaList() {
        if (mediaAdapter != null) {
            mediaAdapter.setProject(project);
            updateWidths();
            updatePrerollButton();
            updatePostrollButton();
        }
    }

    public void refreshAdapter() {
        if (mediaAdapter != null) {
            mediaAdapter.notifyDataSetChanged();
        }
    }

    public void addAssetView(Asset asset) {
        if (tracks == null) {
            return;
        }
        TimelineItemView view = createItemView(asset);
        view.setPixelForMs(pixelsPerMs);
        trackOf(asset.getType()).addView(view);
    }

    /** Adds a text at the current time (a Lottie animation when animated) and opens its editor. */
    public void addTextAsset(boolean animated) {
        long time = projectEditor.getCurrentTime();
        int type = animated ? Asset.TYPE_LOTTIE : Asset.TYPE_SUBTITLE;
        long duration = freeDuration(type, time);
        if (duration < MIN_ASSET_DURATION) {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, MIN_ASSET_DURATION));
            return;
        }
        Asset asset;
        if (animated) {
            Lottie lottie = new Lottie((String) FeatureFlags.GeneralFlags.textOverlayValues.get(0), time, time + duration);
            lottie.setText(getString(R.string.editor_overlay_default_text));
            asset = lottie;
        } else {
            Subtitle subtitle = new Subtitle(getString(R.string.editor_subtitle_default_text), time, time + duration);
            subtitle.setTextSize(FeatureFlags.UiFlags.subtitleFontSize);
            subtitle.setTextColor(FeatureFlags.UiFlags.subtitleTextColor);
            subtitle.setAlignment(FeatureFlags.UiFlags.subtitleAlignment);
            asset = subtitle;
        }
        addNewAsset(asset);
    }

    /** The asset was edited: its item shows its times and content again. */
    public void selectAsset(Asset asset, boolean fromTimeline) {
        TimelineItemView view = findItemView(asset);
        if (view != null) {
            view.reloadFromAsset(true);
            view.bindContent();
            if (!fromTimeline) {
                view.requestFocus();
            }
        }
    }

    public void removeAsset(Asset asset) {
        TimelineItemView view = findItemView(asset);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void updatePrerollButton() {
        if (toolbar != null) {
            toolbar.setButtonPrerollSelected(project.getPreroll() != null);
        }
    }

    public void updatePostrollButton() {
        if (postrollButton != null) {
            postrollButton.setSelected(project.getPostroll() != null);
        }
    }

    public void updateLogoButton() {
        if (toolbar != null) {
            toolbar.setButtonLogoSelected(project.getLogo() != null);
        }
    }

    // == lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment editor = getParentFragment();
        controller = (EditorController) editor;
        listener = (EditorListener) editor;
        projectEditor = (ProjectEditor) editor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_editor_timeline, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        basePixelsPerMs = 0.05f * getResources().getDisplayMetrics().density;
        pixelsPerMs = basePixelsPerMs;

        toolbar = view.findViewById(R.id.toolbar_editor);
        toolbar.setCallback(this);
        postrollButton = view.findViewById(R.id.button_postroll);
        postrollButton.setOnClickListener(v -> controller.openPrerollEditor(v, true));
        timesView = view.findViewById(R.id.view_times);
        thumbView = view.findViewById(R.id.view_thumb);
        zoomView = view.findViewById(R.id.scroll_zoomable);
        zoomView.setZoomCallback(this);
        scrollView = view.findViewById(R.id.scroll_timeline);
        scrollView.setOnScrollListener((v, scrollX, oldScrollY) -> onTimelineScrolled(scrollX));
        tracksView = view.findViewById(R.id.container_tracks);

        mediaList = view.findViewById(R.id.list_media);
        mediaList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mediaAdapter = new TimelineMediaAdapter(this);
        mediaList.setAdapter(mediaAdapter);

        tracks = new ContainerTrack[]{view.findViewById(R.id.track_filter), view.findViewById(R.id.track_layer),
                view.findViewById(R.id.track_subtitle), view.findViewById(R.id.track_speech),
                view.findViewById(R.id.track_audio)};
        for (ContainerTrack track : tracks) {
            track.setViewAssetCallback(this);
        }

        // time 0 and the project's end can come under the playhead in the middle
        scrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int half = (right - left) / 2;
            if (tracksView.getPaddingStart() != half) {
                tracksView.setPaddingRelative(half, 0, half, 0);
                v.post(() -> scrollToTime(currentTime));
            }
        });

        if (project != null) {
            bindProject();
        }
    }

    @Override
    public void onPause() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toolbar = null;
        postrollButton = null;
        timesView = null;
        thumbView = null;
        zoomView = null;
        scrollView = null;
        tracksView = null;
        mediaList = null;
        mediaAdapter = null;
        tracks = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        controller = null;
        listener = null;
        projectEditor = null;
    }

    @Override
    public boolean handleBackPressed() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
            return true;
        }
        return false;
    }

    // == the tracks

    private void bindProject() {
        mediaAdapter.setProject(project);
        for (ContainerTrack track : tracks) {
            track.removeAllViews();
        }
        addAssetViews(project.getFilters());
        addAssetViews(project.getLayers());
        addAssetViews(project.getSubtitles());
        addAssetViews(project.getSpeeches());
        addAssetViews(project.getAudios());
        setPixelsPerMs(pixelsPerMs);
        updatePrerollButton();
        updatePostrollButton();
        updateLogoButton();
    }

    private void addAssetViews(List<? extends Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                addAssetView(asset);
            }
        }
    }

    private ContainerTrack trackOf(int type) {
        switch (type) {
            case Asset.TYPE_FILTER:
                return tracks[0];
            case Asset.TYPE_OVERLAY:
            case Asset.TYPE_PIP:
                return tracks[1];
            case Asset.TYPE_SUBTITLE:
            case Asset.TYPE_LOTTIE:
                return tracks[2];
            case Asset.TYPE_SPEECH:
                return tracks[3];
            default:
                return tracks[4];
        }
    }

    private TimelineItemView createItemView(Asset asset) {
        switch (asset.getType()) {
            case Asset.TYPE_FILTER:
                return new TimelineFilterItemView(getContext(), asset);
            case Asset.TYPE_OVERLAY:
            case Asset.TYPE_PIP:
                return new TimelineOverlayItemView(getContext(), asset);
            case Asset.TYPE_SUBTITLE:
            case Asset.TYPE_LOTTIE:
                return new TimelineSubtitleItemView(getContext(), asset);
            case Asset.TYPE_SPEECH:
                return new TimelineSpeechItemView(getContext(), asset);
            default:
                return new TimelineAudioItemView(getContext(), asset);
        }
    }

    private TimelineItemView findItemView(Asset asset) {
        if (tracks == null) {
            return null;
        }
        ContainerTrack track = trackOf(asset.getType());
        for (int i = 0; i < track.getChildCount(); i++) {
            TimelineItemView view = (TimelineItemView) track.getChildAt(i);
            if (view.getAsset() == asset) {
                return view;
            }
        }
        return null;
    }

    /** The room for an asset from the time on: up to 3 s, until the next asset or the end. */
    private long freeDuration(int type, long time) {
        return project.isAssetAtTime(type, time) ? 0 : project.computeMinimumAssetDuration(time, type);
    }

    private void addNewAsset(Asset asset) {
        addAssetView(asset);
        listener.onViewAssetAdded(asset);
        controller.openAssetEditor(asset, true);
    }

    private void updateWidths() {
        int width = (int) (project.getDurationForTimeline() * pixelsPerMs);
        MediaUiUtils.setViewWidth(mediaList, (int) (project.getDuration() * pixelsPerMs));
        for (ContainerTrack track : tracks) {
            MediaUiUtils.setViewWidth(track, width);
        }
        int visible = scrollView.getWidth();
        long duration = project.getDurationForTimeline();
        if (visible > 0 && duration > 0) {
            zoomView.setMinZoom(Math.min(1f, visible / (duration * basePixelsPerMs)));
        }
    }

    private void setPixelsPerMs(float value) {
        pixelsPerMs = value;
        mediaAdapter.setZoom(value);
        for (ContainerTrack track : tracks) {
            track.setPixelForMs(value);
        }
        timesView.setPixelForMs(value);
        updateWidths();
    }

    private void showTime(long time) {
        currentTime = time;
        timesView.setTime(time);
        thumbView.setTime(time);
    }

    private void scrollToTime(long time) {
        if (scrollView != null) {
            showTime(time);
            scrollView.setSilentScrollX((int) (time * pixelsPerMs));
        }
    }

    private void onTimelineScrolled(int scrollX) {
        if (!projectEditor.isPlaying()) {
            long time = (long) (scrollX / pixelsPerMs);
            showTime(time);
            projectEditor.seekTo(time);
        }
    }

    // keeps the dragged item in sight
    private void scrollWhileDragging(int left, int right) {
        int edge = scrollView.getWidth() / 8;
        int[] location = new int[2];
        scrollView.getLocationOnScreen(location);
        if (left < location[0] + edge) {
            scrollView.scrollBy(-edge / 4, 0);
        } else if (right > location[0] + scrollView.getWidth() - edge) {
            scrollView.scrollBy(edge / 4, 0);
        }
    }

    // == PlaybackCallback

    @Override
    public void onTimeChanged(long time) {
        if (scrollView != null) {
            scrollToTime(time);
        }
    }

    @Override
    public void onPlaybackComplete() {
    }

    @Override
    public void onLoaded(long initialTime, long duration) {
        if (scrollView != null) {
            updateWidths();
            scrollView.setActive(true);
            scrollToTime(initialTime);
        }
    }

    // == AssetViewCallback (toolbar)

    @Override
    public void onImportClick(View view) {
        controller.showImportMenu(view);
    }

    @Override
    public void onCameraClick(View view) {
        controller.openCamera();
    }

    @Override
    public void onGalleryClick(View view) {
        controller.openGallery(true, view);
    }

    @Override
    public void onFilterClick(View view) {
        long time = projectEditor.getCurrentTime();
        long duration = freeDuration(Asset.TYPE_FILTER, time);
        if (duration < MIN_ASSET_DURATION) {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, MIN_ASSET_DURATION));
            return;
        }
        addNewAsset(new Filter((String) FeatureFlags.GeneralFlags.effectNames.get(0), time, time + duration));
    }

    @Override
    public void onSubtitleClick(View view) {
        controller.openSubtitle(view);
    }

    @Override
    public void onSpeechClick(View view) {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        long time = projectEditor.getCurrentTime();
        long maxDuration = project.isAssetAtTime(Asset.TYPE_SPEECH, time) ? 0
                : Math.min(project.getAvailableTimeRange(Asset.TYPE_SPEECH, time).second, project.getDuration()) - time;
        if (maxDuration < MIN_ASSET_DURATION) {
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, MIN_ASSET_DURATION));
            return;
        }
        String path = FileLocator.projectFile(project.getFolder(), FileLocator.newAudioName());
        recorder = new WavRecorder(getContext(), path, maxDuration, this);
        if (!recorder.prepare()) {
            recorder = null;
            MediaUiUtils.showToastResource(getActivity(), R.string.request_failed);
            return;
        }
        recordingSpeech = new Speech(path, Asset.TYPE_SPEECH);
        recordingSpeech.setFrom(time);
        recordingSpeech.setTo(time);
        recordingView = new TimelineSpeechItemView(getContext(), recordingSpeech, true);
        recordingView.setPixelForMs(pixelsPerMs);
        trackOf(Asset.TYPE_SPEECH).addView(recordingView);
        toolbar.setRecordingMode(true);
        projectEditor.setMuted(true);
        projectEditor.onPlayClicked();
        recorder.start2();
    }

    @Override
    public void onLogoClick(View view) {
        controller.onLogoClick(view);
    }

    @Override
    public void onPrerollClick(View view) {
        controller.openPrerollEditor(view, false);
    }

    @Override
    public void onOverlayClick(View view) {
        controller.openMenuOverlay(view);
    }

    @Override
    public void onSplitClick(View view) {
        Media media = project.getMediaAtTime(projectEditor.getCurrentTime());
        if (media != null) {
            listener.onMediaSplit(project.getMediaIndex(media));
        }
    }

    // == TrackCallback (voice-over recording, on the recorder's thread)

    @Override
    public void onRecordingStarted(int channels, int sampleRate) {
        Log2.debug(TAG, "recording " + channels + " " + sampleRate);
    }

    @Override
    public void onSamples(byte[] buffer, long timeMs) {
        byte[] samples = buffer.clone();
        handler.post(() -> {
            if (recordingView != null) {
                recordingSpeech.setTo(recordingSpeech.getFrom() + timeMs);
                recordingView.reloadFromAsset(true);
                recordingView.setSamples(samples);
            }
        });
    }

    @Override
    public void onRecordingFinished(boolean success, long timeMs) {
        handler.post(() -> finishRecording(success, timeMs));
    }

    private void finishRecording(boolean success, long timeMs) {
        Speech speech = recordingSpeech;
        TimelineSpeechItemView view = recordingView;
        recorder = null;
        recordingSpeech = null;
        recordingView = null;
        if (listener == null) {
            return;
        }
        if (toolbar != null) {
            toolbar.setRecordingMode(false);
        }
        projectEditor.pausePlayback();
        projectEditor.setMuted(false);
        if (success && timeMs >= MIN_ASSET_DURATION) {
            speech.setDuration(timeMs);
            speech.setTo(speech.getFrom() + timeMs);
            speech.setSize(new File(speech.getPath()).length());
            view.loadWaveform();
            view.reloadFromAsset(true);
            listener.onViewAssetAdded(speech);
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
            new File(speech.getPath()).delete();
            MediaUiUtils.showToast(getActivity(), getString(R.string.editor_not_enough_space, MIN_ASSET_DURATION));
        }
    }

    // == AssetCallback (the asset tracks)

    @Override
    public void onAssetDelete(TimelineItemView view) {
        listener.onAssetDeleteRequested(view.getAsset());
    }

    @Override
    public void onAssetTap(TimelineItemView view, MotionEvent event) {
        if (!projectEditor.isPlaying()) {
            long time = (long) (event.getX() / pixelsPerMs);
            scrollToTime(time);
            projectEditor.seekTo(time);
        }
    }

    @Override
    public void onAssetDoubleTap(TimelineItemView view, MotionEvent event) {
        controller.openAssetEditor(view.getAsset(), false);
    }

    @Override
    public void onAssetDrag(TimelineItemView view, MotionEvent event, boolean toLeft) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        scrollWhileDragging(location[0], location[0] + view.getWidth());
    }

    @Override
    public void onAssetDrop(TimelineItemView view) {
        view.commitToAsset(true);
        listener.onAssetMoved(view.getAsset());
    }

    @Override
    public void onAssetEdit(TimelineItemView view, MotionEvent event) {
        projectEditor.pausePlayback();
    }

    // == TimelineMoveCallback (pinch zoom)

    @Override
    public void onZoomStart() {
        zoomTime = currentTime;
    }

    @Override
    public void onZoomEnd() {
        controller.onEditorIdle();
    }

    @Override
    public void onZoomChanged(View view, float zoomFactor) {
        setPixelsPerMs(basePixelsPerMs * zoomFactor);
        scrollToTime(zoomTime);
    }

    // == ZoomCallback (the media track)

    @Override
    public void onTransitionSelected(int position) {
        Media media = project.getMedia(position);
        String[] labels = (String[]) FeatureFlags.GeneralFlags.transitionLabels.toArray(new String[0]);
        String[] values = (String[]) FeatureFlags.GeneralFlags.transitionValues.toArray(new String[0]);
        BaseDialog dialog = ListDialog.newInstance(R.string.editor_transition, labels, values, media.getTransition());
        dialog.putArgument("media_index", position);
        dialog.showForResult(getParentFragment(), ACTIVITY_RESULT_MEDIA_TRANSITION);
    }

    @Override
    public void onMediaDoubleTap(int position) {
        Media media = project.getMedia(position);
        if (media.getType() == Asset.TYPE_PREROLL) {
            boolean postroll = media == project.getPostroll();
            controller.openPrerollEditor(postroll ? postrollButton : toolbar.getButtonPreroll(), postroll);
        } else {
            controller.openAssetEditor(media, false);
        }
    }

    @Override
    public void onMediaDelete(int position) {
        listener.onAssetDeleteRequested(project.getMedia(position));
    }

    @Override
    public void onMediaMoved(int fromPosition, int toPosition) {
        listener.onMediaMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragRequested() {
        projectEditor.pausePlayback();
    }

    @Override
    public void onMediaDragging(int position, boolean toLeft, int left, int right) {
        scrollWhileDragging(left, right);
    }

    @Override
    public void onDragFinished() {
        controller.onEditorIdle();
    }
}
