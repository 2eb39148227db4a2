/*
 * Drives the editor screen for one speech clip: it draws the clip's waveform, lets the user drag
 * trim handles, previews the trimmed part through the host player, and edits volume and weight.
 * onViewCreated binds views and calls loadSpeech, which snapshots the stored values, fetches the
 * time range the clip may occupy, and widens the clip to its whole file so any part can be played.
 * Drags, taps and player progress all work on trimStart and trimEnd, file positions in
 * milliseconds, and absoluteFrom turns them into project time. applyEdit writes the trim back
 * clamped into that range, and resetEdits restores the snapshot.
 */
package app.editor;

import app.media2.MediaFormatUtil;
import app.delegate.TimeInterval;
import app.dialog.DialogFactory;
import app.log.Log2;
import app.media.MediaUtil;
import app.callbacks.PlaybackCallback;
import app.util2.FormatUtil;
import app.util2.MediaUiUtils;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Speech;
import com.weldavia.editor.ViewTrim;
import com.weldavia.editor.ViewWaveform;
import com.weldavia.ui.ViewSeekbar;

/**
 * Acts as the trim view's listener and, between onAttach and onDetach, as a playback callback of
 * the host activity, so player progress can still arrive after onDestroyView has cleared the
 * views.
 */
public class SpeechEditorFragment extends EditorFragment2
        implements ViewTrim.TrimListener, PlaybackCallback {
    // Lead time added to the player position when checking for the end marker
    private static long progressOffsetMs = 25;
    /**
     * Upper bound for zoomLevel, which runs from 1 to this value; each step adds one screen width
     * to the waveform.
     */
    private static int maxZoomLevel = 4;
    private int zoomLevel;
    /**
     * Current trim handles as file positions in milliseconds; they start from markIn and markOut
     * and are what applyEdit writes back.
     */
    protected int trimStart;
    protected int trimEnd;
    /**
     * Original volume and weight read in loadSpeech, pushed to the seekbars by restoreState and
     * restored by resetEdits; live changes go straight to the speech.
     */
    protected int volume;
    protected int weight;
    private int screenWidth;
    /**
     * Twice the horizontal trim margin dimension, set in onViewCreated; updateZoom then subtracts
     * it twice from the waveform width.
     */
    private int trimMargin;
    /**
     * Reused buffer for FormatUtil.formatTime, so label updates during drags share one builder.
     */
    private StringBuilder timeBuilder;
    private HorizontalScrollView scrollView;
    protected ViewWaveform waveform;
    private ViewTrim trimView;
    private Button replayButton;
    private Button playButton;
    private Button zoomInButton;
    private Button zoomOutButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView totalTimeText;
    protected ViewSeekbar volumeSeekbar;
    private ViewSeekbar weightSeekbar;

    private TextView pathText;
    private TextView propertiesText;

    protected Speech speech;
    /**
     * True only when the file is accessible and both its duration and stored end time are
     * non-zero; it gates the playback buttons, seekbar edits and restoreState.
     */
    protected boolean hasMedia;
    /**
     * Pair of Long project times, start and end, that the speech may occupy; its width bounds the
     * trim length.
     */
    protected Pair availableRange;
    protected long speechDuration;
    /**
     * Snapshot of the stored markers and project times, taken before loadSpeech widens the speech;
     * used by resetEdits and as the baseline in applyEdit.
     */
    protected long markIn;
    protected long markOut;
    protected long fromTime;
    protected long toTime;
    /**
     * Created in onViewCreated before loadSpeech, which sets its range from a 1000 ms minimum up
     * to the available width; onDragEnd consults it.
     */
    protected TimeInterval trimController;
    // Project time that corresponds to position 0 of the speech file
    protected long absoluteFrom;

    public SpeechEditorFragment() {
        this.zoomLevel = 1;
        this.timeBuilder = new StringBuilder();
        this.hasMedia = false;
    }

    /**
     * Zoom steps stop at 1 and maxZoomLevel, so clicks past a bound do nothing and updateZoom is
     * not called.
     */
    private void onZoomIn(View view) {
        if (this.zoomLevel < maxZoomLevel) {
            ++this.zoomLevel;
            this.updateZoom();
        }

    }

    private void onZoomOut(View view) {
        if (this.zoomLevel > 1) {
            --this.zoomLevel;
            this.updateZoom();
        }

    }

    public static SpeechEditorFragment newInstance() {
        return new SpeechEditorFragment();
    }

    /**
     * Copies the stored markers into the handles and sizes the trim view to the whole file; the
     * casts to int mean handle positions live in int range.
     */
    private void syncTrimView() {
        this.trimStart = (int)this.markIn;
        this.trimEnd = (int)this.markOut;
        this.trimView.setMaxAndRange((int)this.speechDuration, this.trimStart, this.trimEnd);
    }

    /**
     * updatePlayButton reads isPlaying again after the call, so the button shows the host's state
     * as it stands afterwards.
     */
    private void togglePlayback() {
        if (this.activityHost.isPlaying()) {
            this.activityHost.pausePlayback();
        } else {
            this.activityHost.onPlayClicked();
        }

        this.updatePlayButton();
    }

    private void updatePlayButton() {
        if (this.activityHost.isPlaying()) {
            MediaUiUtils.setButtonBottomDrawable(this.playButton, R.drawable.ic_pause_white_36dp);
            this.playButton.setText(this.getString(R.string.pause));
        } else {
            MediaUiUtils.setButtonBottomDrawable(this.playButton, R.drawable.ic_jf_player_play_white_36dp);
            this.playButton.setText(this.getString(R.string.play));
        }

    }

    /**
     * Width grows by one screen width per zoom level, minus the margins. For a 1080 px screen, a
     * margin dimension of 16 px (trimMargin 32) and zoom 2: 2 * 1080 - 64 = 2096 px. The buttons
     * are disabled at each end of the zoom range.
     */
    private void updateZoom() {
        MediaUiUtils.setViewWidth(this.waveform, this.zoomLevel * this.screenWidth - this.trimMargin * 2);
        this.zoomInButton.setEnabled(this.zoomLevel < maxZoomLevel);
        this.zoomOutButton.setEnabled(this.zoomLevel > 1);
    }

    @Override
    protected void applyEdit() {
        long newFrom = ((Long)this.availableRange.first).longValue();
        long rangeEnd = ((Long)this.availableRange.second).longValue();
        long length = (long)(this.trimEnd - this.trimStart);
        long requestedFrom = this.absoluteFrom + (long)this.trimStart - this.markIn;
        StringBuilder sb;
        String message;
        if (requestedFrom < newFrom) {
            sb = new StringBuilder();
            sb.append("Adjusting newFrom from ");
            sb.append(this.absoluteFrom);
            sb.append(" to ");
            sb.append(newFrom);
            message = sb.toString();
            Log2.debug("FragmentSpeech", message);
        } else {
            newFrom = requestedFrom;
            if (requestedFrom + length > rangeEnd) {
                newFrom = rangeEnd - length;
                sb = new StringBuilder();
                sb.append("Adjusting newTo from ");
                sb.append(this.absoluteFrom + (long)this.trimEnd);
                sb.append(" to ");
                sb.append(rangeEnd);
                message = sb.toString();
                Log2.debug("FragmentSpeech", message);
            }
        }

        // Markers keep the handles' file positions while from and to keep the clamped project
        // times, so both spans are the same length.
        this.speech.setMarkIn((long)this.trimStart);
        this.speech.setMarkOut((long)this.trimEnd);
        this.speech.setFrom(newFrom);
        this.speech.setTo(newFrom + length);
        sb = new StringBuilder();
        sb.append("apply Markers: ");
        sb.append(this.speech.getMarkIn());
        sb.append(" - ");
        sb.append(this.speech.getMarkOut());
        sb.append(" Times:");
        sb.append(this.speech.getFrom());
        sb.append(" - ");
        sb.append(this.speech.getTo());
        Log2.debug("FragmentSpeech", sb.toString());
    }

    @Override
    protected void restoreState() {
        // Runs only with media, since availableRange and the trim view range are set up only in
        // that case.
        if(this.hasMedia) {
            this.syncTrimView();
            this.updateTimeLabels();
            this.volumeSeekbar.setProgress(this.volume);
            this.weightSeekbar.setProgress(this.weight);
            // Re-applies the label colour using only the 1000 ms minimum that trimController was
            // also given.
            if(this.trimEnd - this.trimStart < 1000L) {
                this.totalTimeText.setTextColor(-65536);
            } else {
                this.totalTimeText.setTextColor(-1);
            }
        }

    }

    @Override
    public boolean canApply() {
        // A trim longer than the available width is refused with a dialog giving the width in
        // seconds, e.g. range (2000, 10000) gives 8000 ms, shown as 8.0; shorter trims pass, so
        // applyEdit only has to shift the start.
        long available = ((Long)this.availableRange.second).longValue() - ((Long)this.availableRange.first).longValue();
        long length = (long)(this.trimEnd - this.trimStart);
        if(length > available) {
            this.dialogFragment = DialogFactory.create(this.getString(R.string.asset_not_fit, new Object[]{Float.valueOf((float)available / 1000.0F)}));
            this.dialogFragment.showFor(this);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void finish() {
        // Pauses the host player before leaving so the preview does not keep playing after the
        // editor closes.
        this.activityHost.pausePlayback();
        super.finish();
    }

    @Override
    protected Asset getAsset() {
        return this.speech;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_speech;
    }

    @Override
    protected int getTitleRes() {
        return R.string.speech;
    }

    @Override
    protected void resetEdits() {
        // Puts back the values snapshotted in loadSpeech, undoing both user edits and the
        // whole-file widening that loadSpeech applied.
        this.speech.setVolume(this.volume);
        this.speech.setWeight(this.weight);
        this.speech.setMarkIn(this.markIn);
        this.speech.setMarkOut(this.markOut);
        this.speech.setFrom(this.fromTime);
        this.speech.setTo(this.toTime);
    }

    protected void loadSpeech() {
        this.loadSpeechFromProject();
        this.volume = this.speech.getVolume();
        this.weight = this.speech.getWeight();
        // Duration is narrowed to int and widened back, matching the int positions the trim view
        // uses.
        this.speechDuration = (long)((int)this.speech.getDuration());
        this.markIn = this.speech.getMarkIn();
        this.markOut = this.speech.getMarkOut();
        this.fromTime = this.speech.getFrom();
        this.toTime = this.speech.getTo();
        StringBuilder sb = new StringBuilder();
        sb.append("load Markers:");
        sb.append(this.speech.getMarkIn());
        sb.append(" - ");
        sb.append(this.speech.getMarkOut());
        sb.append(" Times:");
        sb.append(this.speech.getFrom());
        sb.append(" - ");
        sb.append(this.speech.getTo());
        sb.append(" Duration:");
        sb.append(this.speech.getDuration());
        Log2.debug("FragmentSpeech", sb.toString());
        // With no accessible file only the raw path is shown and hasMedia keeps its value (false
        // on a fresh instance), so the controls below end up disabled.
        Context context = this.getContext();
        String path = this.speech.getPath();
        if(MediaUtil.isAccessible(context, path)) {
            this.waveform.load(context, path);
            // Channel count and sample rate are shown only when an audio track format is found;
            // file size and display name are shown either way.
            MediaFormat format = MediaFormatUtil.findTrackFormat(context, path, "audio");
            this.propertiesText.setText("");
            if(format != null) {
                this.propertiesText.append(this.getString(R.string.media_channels, new Object[]{Integer.valueOf(format.getInteger("channel-count"))}));
                this.propertiesText.append(" - ");
                this.propertiesText.append(this.getString(R.string.media_sample_rate, new Object[]{Integer.valueOf(format.getInteger("sample-rate"))}));
            }

            long size = MediaUtil.getFileSize(context, path);
            this.propertiesText.append(" - ");
            this.propertiesText.append(this.getString(R.string.media_size, new Object[]{FormatUtil.formatSize(size, true)}));
            this.pathText.setText(MediaUtil.getDisplayName(context, path));
            boolean playable;
            // A zero duration or zero end time leaves the clip unplayable and skips all the range
            // setup below.
            if(this.speechDuration != 0L && this.toTime != 0L) {
                playable = true;
            } else {
                playable = false;
            }

            this.hasMedia = playable;
            if(this.hasMedia) {
                this.availableRange = this.project.getAvailableTimeRange(this.speech);
                // Example: range (2000, 10000) lets the trim length run from 1000 to 8000 ms.
                this.trimController.setRange(1000L, ((Long)this.availableRange.second).longValue() - ((Long)this.availableRange.first).longValue());
                // Uses trimStart before restoreState below overwrites it with markIn; on a fresh
                // instance it is 0, so absoluteFrom equals the stored start time.
                this.absoluteFrom = this.fromTime - (long)this.trimStart;
                sb = new StringBuilder();
                sb.append("load mAbsoluteFrom:");
                sb.append(this.absoluteFrom);
                Log2.debug("FragmentSpeech", sb.toString());
                // Widens the speech to the whole file from absoluteFrom, so the host can play any
                // part while handles move; applyEdit or resetEdits later replaces these values.
                this.speech.setFrom(this.absoluteFrom);
                this.speech.setMarkIn(0L);
                this.speech.setMarkOut(this.speechDuration);
                Speech current = this.speech;
                current.setTo(this.absoluteFrom + current.getDuration());
                // Seeks before restoreState copies the markers into the handles, so the player
                // starts at absoluteFrom.
                this.activityHost.seekTo(this.absoluteFrom);
                this.restoreState();
            }
        } else {
            this.pathText.setText(path);
        }

        // Zoom out is not touched here; updateZoom already disabled it at zoom level 1.
        this.playButton.setEnabled(this.hasMedia);
        this.replayButton.setEnabled(this.hasMedia);
        this.zoomInButton.setEnabled(this.hasMedia);
        ViewTrim trim = this.trimView;
        byte visibility;
        // Without media the trim view is hidden but keeps its layout space.
        if(!this.hasMedia) {
            visibility = 4;
        } else {
            visibility = 0;
        }

        trim.setVisibility(visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with removal in onDetach; callbacks therefore span the gap between onDestroyView
        // and onDetach.
        this.activityHost.addPlaybackCallback(this);
    }

    protected void loadSpeechFromProject() {
        // itemIndex selects which entry of the project's speech list is edited.
        this.speech = (Speech)this.project.getSpeeches().get(this.itemIndex);
    }

    @Override
    public void onPlaybackComplete() {
        Log2.debug("FragmentSpeech", "onPlayerComplete");
    }

    protected void updateTimeLabels() {
        // Shows both handle positions and their difference; a length below 1000 ms or above the
        // available width gets the warning colour, e.g. range (2000, 10000) flags anything over
        // 8000 ms.
        this.startTimeText.setText(FormatUtil.formatTime(this.trimStart, this.timeBuilder));
        this.endTimeText.setText(FormatUtil.formatTime(this.trimEnd, this.timeBuilder));
        long length = (long)(this.trimEnd - this.trimStart);
        this.totalTimeText.setText(String.format(this.getString(R.string.duration), new Object[]{FormatUtil.formatTime(length, this.timeBuilder)}));
        boolean valid;
        if (length < 1000L || length > ((Long)this.availableRange.second).longValue() - ((Long)this.availableRange.first).longValue()) {
            valid = false;
        } else {
            valid = true;
        }
        this.totalTimeText.setTextColor(valid? -1 :-65536);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views and the speech are dropped here, yet playback callbacks keep coming until
        // onDetach, which is why onTimeChanged checks trimView for null.
        this.scrollView = null;
        this.waveform = null;
        this.trimView = null;
        this.replayButton = null;
        this.playButton = null;
        this.zoomInButton = null;
        this.zoomOutButton = null;
        this.startTimeText = null;
        this.endTimeText = null;
        this.totalTimeText = null;
        this.volumeSeekbar = null;
        this.weightSeekbar = null;
        this.speech = null;
        this.pathText = null;
        this.propertiesText = null;
        this.trimController = null;
    }

    @Override
    public void onDragEnd(int handle, int from, int to) {
        boolean isStart;
        if(handle == 1) {
            isStart = true;
        } else {
            isStart = false;
        }

        long adjusted = this.trimController.computeSchedule(this.trimStart, this.trimEnd, from, to, isStart);
        if(adjusted != TimeInterval.NONE && adjusted != (long)(to - from)) {
            this.onDragMove(handle, (int)adjusted);
            ViewTrim trim = this.trimView;
            int start = this.trimStart;
            trim.setRange(start, this.trimEnd);
        }

    }

    @Override
    public void onDragMove(int handle, int position) {
        if(handle == 1) {
            this.trimStart = position;
        } else {
            this.trimEnd = position;
        }

        this.updateTimeLabels();
        this.activityHost.seekTo(this.absoluteFrom + (long)position);
        this.updatePlayButton();
        this.trimView.setProgress(position);
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onDetach() {
        this.activityHost.removePlaybackCallback(this);
        super.onDetach();
    }

    @Override
    public void onTimeChanged(long time) {
        // Turns project time into a file position plus the 25 ms lead, so playback stops just
        // before trimEnd. Example: time 10000, absoluteFrom 6000 and trimEnd 3980 give offset
        // 4025, which counts as the end and pauses.
        int offset = (int)((int)(time - this.absoluteFrom) + progressOffsetMs);
        StringBuilder sb = new StringBuilder();
        sb.append("onPlayerProgress ");
        sb.append(time);
        sb.append(" ");
        sb.append(offset);
        sb.append(" ");
        sb.append(this.trimEnd);
        Log2.debug("FragmentSpeech", sb.toString());
        boolean reachedEnd;
        if(offset >= this.trimEnd) {
            reachedEnd = true;
        } else {
            reachedEnd = false;
        }

        if(reachedEnd) {
            // The pause happens even after the views are gone; only the view updates are skipped
            // when trimView is null.
            this.activityHost.pausePlayback();
            if(this.trimView == null) {
                return;
            }
            this.updatePlayButton();
            this.trimView.setProgress(-1);
        } else if(this.trimView != null) {
            this.trimView.setProgress(offset);
        }
    }

    @Override
    public void onLoaded(long position, long length) {
    }

    @Override
    public void onTap(int position) {
        // While zoomed in and playing, taps are ignored; otherwise the player seeks to the tapped
        // file position in project time.
        if(this.zoomLevel == 1 || !this.activityHost.isPlaying()) {
            this.activityHost.seekTo(this.absoluteFrom + (long)position);
            this.trimView.setProgress(position);
            this.updatePlayButton();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        this.scrollView = (HorizontalScrollView)view.findViewById(R.id.scroll_view);
        this.waveform = (ViewWaveform)view.findViewById(R.id.view_waveform);
        this.trimView = (ViewTrim)view.findViewById(R.id.view_trim);
        this.startTimeText = (TextView)view.findViewById(R.id.time_start);
        this.endTimeText = (TextView)view.findViewById(R.id.time_end);
        this.totalTimeText = (TextView)view.findViewById(R.id.time_total);
        this.replayButton = (Button)view.findViewById(R.id.button_replay);
        this.playButton = (Button)view.findViewById(R.id.button_play);
        this.zoomInButton = (Button)view.findViewById(R.id.button_zoom_in);
        this.zoomOutButton = (Button)view.findViewById(R.id.button_zoom_out);
        this.volumeSeekbar = (ViewSeekbar)view.findViewById(R.id.seekbar_volume);
        this.weightSeekbar = (ViewSeekbar)view.findViewById(R.id.seekbar_weight);
        this.pathText = (TextView)view.findViewById(R.id.text_path);
        this.propertiesText = (TextView)view.findViewById(R.id.text_properties);
        this.screenWidth = MediaUiUtils.getScreenWidth();
        // The dimension is doubled, one margin per side; updateZoom must run only after both this
        // and screenWidth are set.
        this.trimMargin = this.getResources().getDimensionPixelOffset(R.dimen.editor_trim_margin_horizontal) * 2;
        this.updateZoom();
        this.trimView.setProgress(-1);
        this.trimView.setListener(this);
        this.replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewinds to the trim start and scrolls that point into view: trimStart /
                // speechDuration * waveform width, e.g. 1500 / 6000 * 2096 = 524 px. The button is
                // enabled only with media, when speechDuration is non-zero.
                SpeechEditorFragment.this.activityHost.seekTo(SpeechEditorFragment.this.absoluteFrom + (long)SpeechEditorFragment.this.trimStart);
                float scrollX = (float)SpeechEditorFragment.this.trimStart / (float)SpeechEditorFragment.this.speechDuration * (float)SpeechEditorFragment.this.waveform.getWidth();
                SpeechEditorFragment.this.scrollView.scrollTo((int)scrollX, 0);
                if(!SpeechEditorFragment.this.activityHost.isPlaying()) {
                    SpeechEditorFragment.this.activityHost.onPlayClicked();
                }
                SpeechEditorFragment.this.updatePlayButton();
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SpeechEditorFragment.this.activityHost.isPlaying()) {
                    long position = SpeechEditorFragment.this.activityHost.getCurrentTime();
                    // When stopped at or past the trim end, playback restarts from the trim start
                    // instead of continuing past the trimmed part.
                    if(position >= SpeechEditorFragment.this.absoluteFrom + (long)SpeechEditorFragment.this.trimEnd) {
                        SpeechEditorFragment.this.activityHost.seekTo(SpeechEditorFragment.this.absoluteFrom + (long)SpeechEditorFragment.this.trimStart);
                    }
                }

                SpeechEditorFragment.this.togglePlayback();
            }
        });
        this.zoomInButton.setOnClickListener(v -> this.onZoomIn(v));
        this.zoomOutButton.setOnClickListener(v -> this.onZoomOut(v));
        this.volumeSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {
            @Override
            public void onValueChanged(int value) {
                // Seekbar values reach the speech only when media is loaded, and the host is
                // notified after each change.
                if(SpeechEditorFragment.this.hasMedia) {
                    SpeechEditorFragment.this.speech.setVolume(value);
                    SpeechEditorFragment.this.host.onAssetEditing(SpeechEditorFragment.this.speech);
                }
            }
        });
        this.weightSeekbar.setViewSeekbarListener(new ViewSeekbar.ViewSeekbarListener() {
            @Override
            public void onValueChanged(int value) {
                if(SpeechEditorFragment.this.hasMedia) {
                    SpeechEditorFragment.this.speech.setWeight(value);
                    SpeechEditorFragment.this.host.onAssetEditing(SpeechEditorFragment.this.speech);
                }
            }
        });
        // Must exist before loadSpeech, which sets its range.
        this.trimController = new TimeInterval();
        this.loadSpeech();
    }
}
