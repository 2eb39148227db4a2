/*
 * Lets the user choose a start and end point inside a media item's cut. It keeps the two markers
 * in step across a trim view, three time labels and the host's player, and writes them to the
 * media only in applyEdit. onCreateView binds the views and listeners; onViewCreated then loads
 * the media's marks, cut bounds and track details before restoreState puts the trim view into
 * range mode. Drags, taps and label clicks move startMarker/endMarker and seek the player, while
 * onTimeChanged uses PreviewState to pause when playback crosses a marker. Volume changes reach
 * the media at once, and resetEdits, also run on back press, restores the values captured at load.
 */
package app.editor;

import app.delegate.TimeInterval;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import app.log.Log2;
import app.util2.FormatUtil;
import app.util2.MediaUiUtils;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Media;
import com.weldavia.editor.ViewRoll;
import com.weldavia.editor.ViewTrim;
import com.weldavia.editor.ViewTrim.TrimListener;
import com.weldavia.ui.ViewSeekbar;
import com.weldavia.ui.ViewSeekbar.ViewSeekbarListener;

import app.callbacks.PlaybackCallback;

import app.media.MediaUtil;
import app.media2.MediaFormatUtil;

public abstract class CutFragment extends EditorFragment2 implements TrimListener, PlaybackCallback
{
    private TextView audioPropertiesView;
    private TextView videoPropertiesView;

    private HorizontalScrollView scrollView;

    protected ViewSeekbar volumeSeekbar;
    private ViewRoll viewRoll;
    protected ViewTrim viewTrim;
    private TextView pathView;
    protected Button previewButton;
    private Button zoomInButton;
    private Button zoomOutButton;
    private Button playButton;
    protected TextView timeStartView;
    protected TextView timeEndView;
    protected TextView timeTotalView;
    /**
     * Highest zoom level; zoomLevel runs from 1 up to this value, and updateZoomButtons disables
     * whichever button would leave that range.
     */
    private static int maxZoom = 3;

    /**
     * Working marker positions edited by drags, taps and label clicks; they reach the media only
     * through applyEdit.
     */
    protected int startMarker;
    protected int endMarker;

    /**
     * Values captured from the media in loadMediaInfo; volume, markIn and markOut are the
     * originals that resetEdits writes back.
     */
    protected int volume;
    protected long markIn;
    protected long markOut;
    protected long cutIn;
    protected long cutOut;
    protected long cutDuration;
    protected StringBuilder formatBuffer;
    /**
     * Judges the marker span for the total label's colour and, through computeSchedule, whether a
     * proposed marker position is applied.
     */
    protected TimeInterval rangeValidator;
    private int zoomLevel = 1;
    protected Media media;
    protected boolean hasMedia;
    protected PreviewState previewState = new PreviewState();

    /**
     * Tells onTimeChanged where to pause: fromStart pauses at startMarker and inRange pauses at
     * endMarker. With both false, the markers never pause playback.
     */
    protected static class PreviewState
    {
        protected boolean loopEnabled;
        protected boolean split;

        private boolean fromStart;
        private boolean inRange;

        protected void reset()
        {
            fromStart = false;
            inRange = false;
        }

        protected void playFromStart()
        {
            fromStart = true;
            inRange = false;
        }

        protected void playInRange()
        {
            fromStart = false;
            // With looping on, inRange stays false, so playback runs past the end marker without
            // pausing.
            inRange = !loopEnabled;
        }

        // split mode: from the split marker to the end
        protected void selectSecondPart()
        {
            fromStart = false;
            inRange = false;
        }
    }

    protected Media getMediaFromArguments() {
        return project.getMedia(itemIndex);
    }

    @Override
    protected Asset getAsset()
    {
        return media;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_cut;
    }

    @Override
    protected int getTitleRes() {
        return R.string.cut;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // loadMediaInfo needs media and sets hasMedia, which restoreState checks, so this order
        // must hold.
        media = getMediaFromArguments();
        updateZoomButtons();
        loadMediaInfo();
        restoreState();
    }

    @Override
    protected void restoreState()
    {
        // Without media (an inaccessible path or zero duration), the trim view is never given its
        // range or markers.
        if (hasMedia)
        {
            enableRangeMode();
            volumeSeekbar.setProgress(volume);
        }
    }

    private void resetTrimMarkers()
    {
        // Markers restart from the saved mark in/out, narrowed to int, and the trim view's maximum
        // is the cut length.
        startMarker = (int)markIn;
        endMarker = (int)markOut;
        Log2.debug("FragmentCut", "resetTrimMarkers S=" + startMarker + "  E=" + endMarker + " D=" + cutDuration);
        viewTrim.setMaxAndRange((int)cutDuration, startMarker, endMarker);
    }

    /**
     * All three labels share formatBuffer. The total turns red when rangeValidator rejects the
     * span, e.g. markers 2000 and 2500 give 500, which is red only if outside the validator's
     * interval.
     */
    protected void updateTimeLabels()
    {
        timeStartView.setText(FormatUtil.formatTime(startMarker, formatBuffer));
        timeStartView.setTextColor(Color.WHITE);

        timeEndView.setText(FormatUtil.formatTime(endMarker, formatBuffer));

        long duration = endMarker - startMarker;

        timeTotalView.setText(String.format(getString(R.string.duration), FormatUtil.formatTime(duration, formatBuffer)));

        boolean inRange = rangeValidator.inRange(duration);

        timeTotalView.setTextColor(inRange ? Color.WHITE : Color.RED);
    }

    private void togglePlayback()
    {
        // Pauses if playing and otherwise starts playback, then syncs the button icon and text
        // with the resulting state.
        if (activityHost.isPlaying())
            activityHost.pausePlayback();
        else
            activityHost.onPlayClicked();

        updatePlayButton();
    }

    private void updatePlayButton()
    {
        if (activityHost.isPlaying())
        {
            MediaUiUtils.setButtonBottomDrawable(playButton, R.drawable.ic_pause_white_36dp);
            playButton.setText(getString(R.string.pause));
        }
        else
        {
            MediaUiUtils.setButtonBottomDrawable(playButton, R.drawable.ic_jf_player_play_white_36dp);
            playButton.setText(getString(R.string.play));
        }
    }

    /**
     * With maxZoom 3, level 1 disables zoom-out and level 3 disables zoom-in; the roll view is
     * re-zoomed on every call.
     */
    private void updateZoomButtons()
    {
        zoomInButton.setEnabled(zoomLevel < maxZoom);
        zoomOutButton.setEnabled(zoomLevel > 1);
        viewRoll.setZoom(zoomLevel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The helpers are created anew for each view because onDestroyView nulls them.
        rangeValidator = new TimeInterval();
        formatBuffer = new StringBuilder();
        previewState = new PreviewState();
        interactive = true;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        viewRoll = view.findViewById(R.id.view_roll);
        viewTrim = view.findViewById(R.id.view_trim);
        timeStartView = view.findViewById(R.id.time_start);
        timeEndView = view.findViewById(R.id.time_end);
        timeTotalView = view.findViewById(R.id.time_total);
        previewButton = view.findViewById(R.id.button_preview_1);
        playButton = view.findViewById(R.id.button_play);
        scrollView = view.findViewById(R.id.scroll_view);
        zoomInButton = view.findViewById(R.id.button_zoom_in);
        zoomOutButton = view.findViewById(R.id.button_zoom_out);
        pathView = view.findViewById(R.id.text_path);
        videoPropertiesView = view.findViewById(R.id.text_video_properties);
        audioPropertiesView = view.findViewById(R.id.text_audio_properties);
        volumeSeekbar = view.findViewById(R.id.seekbar_volume);

        viewTrim.setListener(this);

        int marginHorizontal = getResources().getDimensionPixelOffset(R.dimen.editor_trim_margin_horizontal);
        // Page width leaves four horizontal margins off the screen width, e.g. a 1080 px screen
        // with 16 px margins gives 1016.
        int pageWidth = MediaUiUtils.getScreenWidth() - 4 * marginHorizontal;

        viewRoll.setPageWidth(pageWidth);

        zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zoomLevel < maxZoom) {
                    zoomLevel++;
                    updateZoomButtons();
                }
            }
        });

        zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zoomLevel > 1) {
                    zoomLevel--;
                    updateZoomButtons();
                }
            }
        });

        previewButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Arms a pause at the end marker (unless looping), then seeks to the start;
                // previewAt toggles playback, so pressing it while playing pauses instead.
                previewState.playInRange();
                previewAt(startMarker);
            }
        });

        playButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePlayback();
            }
        });

        volumeSeekbar.setViewSeekbarListener(new ViewSeekbarListener()
        {
            @Override
            public void onValueChanged(int value)
            {
                // Volume is written to the media live and the host is told; resetEdits can undo it
                // using the captured volume.
                if (hasMedia)
                {
                    media.setVolume(value);
                    host.onAssetEditing(media);
                }
            }
        });

        timeStartView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves the start marker to the current playback position, but only when
                // computeSchedule, given the start flag, returns NONE.
                int pos = (int)activityHost.getCurrentTime();

                if (rangeValidator.computeSchedule(startMarker, endMarker, pos, endMarker, true) == TimeInterval.NONE)
                {
                    startMarker = pos;
                    updateTimeLabels();
                    viewTrim.setRange(startMarker, endMarker);
                }
            }
        });

        timeEndView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same as the start label, but it moves the end marker and passes false as the
                // start flag.
                int pos = (int)activityHost.getCurrentTime();

                if (rangeValidator.computeSchedule(startMarker, endMarker, startMarker, pos, false) == TimeInterval.NONE)
                {
                    endMarker = pos;
                    updateTimeLabels();
                    viewTrim.setRange(startMarker, endMarker);
                }
            }
        });

        return view;
    }


    protected void loadMediaInfo()
    {
        // Captures every original value before any edit, so resetEdits can restore them.
        long duration = media.getDuration();

        volume = media.getVolume();

        markIn = media.getMarkIn();
        markOut = media.getMarkOut();
        cutIn = media.getCutIn();
        cutOut = media.getCutOut();
        cutDuration = media.getCut();

        Log2.debug("FragmentCut", "S=" + cutIn + "/" + markIn + "  E=" + markOut + "/" + cutOut + " D=" + cutDuration + "/" + duration);

        String path = media.getPath();
        Context context = getContext();

        // When the path is inaccessible, only the raw path is shown and hasMedia keeps its value
        // (false on a fresh fragment), so play, preview and trim stay disabled.
        if (MediaUtil.isAccessible(context, path))
        {
            pathView.setText(MediaUtil.getDisplayName(context, path));

            long size = MediaUtil.getFileSize(getContext(), path);

            videoPropertiesView.setText(getString(R.string.media_size, FormatUtil.formatSize(size, true)));

            MediaFormat format = MediaFormatUtil.findTrackFormat(getContext(), path, "video");

            if (format != null)
            {
                // A missing format key makes the getter throw; the catch logs it and leaves
                // whatever text was already appended.
                try
                {
                    videoPropertiesView.append(" - ");
                    videoPropertiesView.append(getString(R.string.media_resolution, format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)));
                    videoPropertiesView.append(" - ");
                    // KEY_DURATION is in microseconds, so dividing by 1000 prints milliseconds.
                    videoPropertiesView.append(getString(R.string.duration, (format.getLong(MediaFormat.KEY_DURATION)/1000) + "ms"));

                    // The cut summary appears only when the cut differs from the whole media;
                    // cutIn 0 with cutOut equal to duration adds nothing.
                    if (cutIn != 0 || cutOut != duration)
                    {
                        videoPropertiesView.append(" - ");
                        videoPropertiesView.append(getString(R.string.media_cut, FormatUtil.formatTime(cutOut - cutIn, formatBuffer), FormatUtil.formatTime(cutIn, formatBuffer), FormatUtil.formatTime(cutOut, formatBuffer)));
                    }
                }
                catch (Exception e)
                {
                    Log2.warn("FragmentCut", "Failed getting audio info");
                }
            }

            // Cleared first because the audio line is built entirely by appends.
            audioPropertiesView.setText("");

            MediaFormat audio = MediaFormatUtil.findTrackFormat(getContext(), path, "audio");

            if (audio != null)
            {
                try
                {
                    audioPropertiesView.append(getString(R.string.media_channels, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
                    audioPropertiesView.append(" - ");
                    audioPropertiesView.append(getString(R.string.media_sample_rate, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE)));
                    audioPropertiesView.append(" - ");
                    audioPropertiesView.append(getString(R.string.duration, (audio.getLong(MediaFormat.KEY_DURATION)/1000) + "ms"));
                    audioPropertiesView.append(" - " + MediaFormatUtil.getFormatName(getContext(), path));
                }
                catch (Exception e)
                {
                    Log2.warn("FragmentCut", "Failed getting audio info");
                }
            }

            // A zero duration counts as no media even when the file is readable.
            hasMedia = duration != 0;

            if (hasMedia)
            {
                viewRoll.setSource(path, cutIn, cutOut);
                activityHost.onMediaChanged(media, markIn);

                // A cut under 1000 is locked and its total shown red, matching the 1000 minimum
                // that validateCutInterval enforces on the marker span.
                if (cutDuration < 1000)
                {
                    viewTrim.setEnabled(false);
                    viewTrim.setClickable(false);
                    timeTotalView.setTextColor(Color.RED);
                }
            }
        }
        else
        {
            pathView.setText(path);
        }

        playButton.setEnabled(hasMedia);
        previewButton.setEnabled(hasMedia);
        viewTrim.setVisibility(hasMedia ? View.VISIBLE : View.INVISIBLE);
    }

    protected void enableRangeMode()
    {
        viewTrim.setRangeMode(true);
        resetTrimMarkers();
        viewTrim.setProgress(-1);
        updateTimeLabels();
    }

    @Override
    protected void applyEdit()
    {
        // Only the markers are written here; volume was already applied as the seekbar moved.
        media.setMarkIn(startMarker);
        media.setMarkOut(endMarker);
    }

    @Override
    protected void resetEdits()
    {
        media.setVolume(volume);
        media.setMarkIn(markIn);
        media.setMarkOut(markOut);
    }

    protected boolean validateCutInterval()
    {
        // e.g. markers 2000 and 2800 give a span of 800, which shows a toast and returns false.
        if (endMarker - startMarker < 1000)
        {
            MediaUiUtils.showToast(getActivity(), getString(R.string.error_too_short_interval));

            return false;
        }

        return true;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Registered for the whole attachment, so time callbacks can still arrive after
        // onDestroyView; the handlers guard against the nulled views.
        activityHost.addPlaybackCallback(this);
    }

    @Override
    public void onDetach()
    {
        activityHost.removePlaybackCallback(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        media = null;
        viewRoll = null;
        viewTrim = null;
        playButton = null;
        previewButton = null;
        timeStartView = null;
        timeEndView = null;
        timeTotalView = null;
        volumeSeekbar = null;
        formatBuffer = null;
        zoomInButton = null;
        zoomOutButton = null;
        scrollView = null;
        pathView = null;
        videoPropertiesView = null;
        audioPropertiesView = null;
        previewState = null;
        rangeValidator = null;
    }

    protected void previewAt(int position)
    {
        Log2.debug("FragmentCut", "previewAt " + position);

        activityHost.seekTo(position);

        // Scroll offset is the position's fraction of the cut times the trim view's width, e.g.
        // 5000 in a 20000 cut on a 2000 px view scrolls to 500.
        float span = (float)position/cutDuration;
        float offset = span * viewTrim.getWidth();

        scrollView.scrollTo((int)offset, 0);

        togglePlayback();
    }

    @Override
    public void onDragStart()
    {
    }

    @Override
    public void onDragEnd(int startEndFlag, int pressSlop, int visualRange)
    {
        // computeSchedule checks the released marker against the other one; any result other than
        // NONE becomes the marker's new position through onDragMove, which also seeks and
        // refreshes the labels.
        long result = rangeValidator.computeSchedule(startMarker, endMarker, pressSlop, visualRange, startEndFlag == 1);

        if (result != TimeInterval.NONE)
        {
            onDragMove(startEndFlag, (int)result);

            viewTrim.setRange(startMarker, endMarker);
        }

        updatePreviewState(startEndFlag);
    }

    protected void updatePreviewState(int startEndFlag)
    {
        // Releasing the start marker arms a pause at the end marker; releasing the end marker
        // clears any pending pause.
        if (startEndFlag == 1)
            previewState.playInRange();
        else
            previewState.reset();
    }

    // flag 1 is the start marker, any other value the end marker
    @Override
    public void onDragMove(int startEndFlag, int offset)
    {
        if (startEndFlag == 1)
            startMarker = offset;
        else
            endMarker = offset;

        updateTimeLabels();

        activityHost.seekTo(offset);

        updatePlayButton();

        viewTrim.setProgress(offset);
    }

    @Override
    public void onTap(int offset)
    {
        activityHost.seekTo(offset);
        viewTrim.setProgress(offset);

        updatePlayButton();

        // A tap before the start plays up to startMarker and then switches to in-range mode, a tap
        // inside the range pauses at endMarker, and a tap past it plays on unchecked.
        if (offset < startMarker)
            previewState.playFromStart();
        else if (offset < endMarker)
            previewState.playInRange();
        else
            previewState.reset();
    }

    @Override
    public void onTimeChanged(long position)
    {
        // Playback callbacks can outlive the view, so a nulled viewTrim means there is nothing to
        // update.
        if (viewTrim == null)
            return;

        boolean stopPlayback = false;

        // fromStart takes precedence, e.g. with startMarker 3000, playback from 1000 pauses at
        // 3000 and arms inRange, so the next play stops at endMarker.
        if (previewState.fromStart)
            stopPlayback = position >= startMarker;
        else if (previewState.inRange)
            stopPlayback = position >= endMarker;

        if (stopPlayback)
        {
            if (previewState.fromStart)
                previewState.playInRange();
            else
                previewState.reset();
            
            activityHost.pausePlayback();
            updatePlayButton();
        }
        else
        {
            // The playhead moves only while playback continues; on a stop it stays where the last
            // update left it.
            viewTrim.setProgress((int)position);
        }
    }

    @Override
    public void onLoaded(long start, long seg)
    {
    }

    @Override
    public void onPlaybackComplete()
    {
        // Completion can arrive after onDestroyView has nulled the button.
        if (playButton == null)
            return;

        updatePlayButton();
    }

    @Override
    public boolean handleBackPressed()
    {
        // Back discards the session's edits by restoring the captured volume and marks before the
        // base handling.
        resetEdits();

        return super.handleBackPressed();
    }

}
