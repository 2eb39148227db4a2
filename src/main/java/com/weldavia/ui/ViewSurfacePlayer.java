/*
 * Video and image player view that inflates its own layout and drives playback through a
 * VideoSurfacePlayer, receiving progress, buffering, completion and error callbacks from it.
 * Clicks on the play button or surface toggle playback, the seek bar seeks, and an optional
 * PlaybackCallback hears play, pause, prepare and stop. Fullscreen works by handing playback to a
 * second instance with id player_fullscreen: that instance attaches to the same manager, hides the
 * original, and remembers it in fullscreenParent so leaving fullscreen can hand playback back.
 * loadMedia shows images in a zoomable view instead of playing them.
 */
package com.weldavia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.feelmatic.trial.R;
import com.ortiz.touchview.TouchImageView;

import app.audio.VideoSurfacePlayer;
import app.log.Log2;
import app.media.MediaUtil;
import app.resources.ResourceStyleables;
import app.util2.MediaUiUtils;
import app.ui.ViewUtils;

public class ViewSurfacePlayer extends LinearLayout implements VideoSurfacePlayer.PlayerListener {
    private TextView timeText;
    private TextView durationText;
    private SeekBar seekBar;
    private ProgressBar loadingBar;
    private View toolbar;
    private VideoSurfacePlayer playerManager;
    /**
     * Reused buffer for DateUtils.formatElapsedTime so time text is built without a new builder on
     * each update.
     */
    private StringBuilder timeBuilder;
    private ImageButton playButton;
    private ImageButton fullscreenButton;
    private TextureView textureView;
    private ImageView pictureView;
    /**
     * When false, progress and buffering callbacks leave the seek bar untouched and the toolbar
     * stays hidden.
     */
    private boolean progressEnabled;
    /**
     * True while the user drags the seek bar, so player progress does not fight the thumb.
     */
    private boolean seeking;
    /**
     * Also switches the fullscreen button into an exit button.
     */
    private boolean fullscreenOnPlay;
    private String currentUrl;
    /**
     * Set only on the fullscreen instance, pointing at the player it took playback from; null
     * otherwise.
     */
    private ViewSurfacePlayer fullscreenParent;

    private TouchImageView zoomImage;
    private View imageContainer;
    private ImageButton closeButton;
    private PlaybackCallback callback;

    public ViewSurfacePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    private void stopAndHide() {
        playerManager.stop();
        clearImageAndHide();
    }

    /**
     * Example: 95000 ms becomes 95 seconds, formatted as 01:35.
     */
    private void updateTime(int millis) {
        timeText.setText(DateUtils.formatElapsedTime(timeBuilder, millis / 1000));
    }

    /**
     * Copies the source player's duration and position, then takes over the texture output and
     * starts playback if it was paused; the source is hidden and this view shown.
     */
    private void attachTo(ViewSurfacePlayer player) {
        onPrepared2(player.seekBar.getMax());
        onProgress(player.seekBar.getProgress());

        Log2.debug("ViewListPlayer", "attaching to " + textureView);
        playerManager.attachView(this, textureView, fullscreenOnPlay);
        currentUrl = player.currentUrl;
        playButton.setVisibility(playerManager.isPlaying() ? View.INVISIBLE : View.VISIBLE);
        if (!playerManager.isPlaying())
            playerManager.play();

        player.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    private void togglePlayback() {
        if (textureView.isAvailable()) {
            // A matching data source means this URL is already loaded, so the click pauses or
            // resumes; otherwise the URL is loaded from scratch.
            if(currentUrl != null && currentUrl.equals(playerManager.getDataSource())) {
                if (playerManager.isPlaying()) {
                    playerManager.pause();
                    playButton.setVisibility(View.VISIBLE);
                    // The callback is optional and stays null until bindCallback sets it.
                    if(callback != null)
                        callback.onPause();
                }
                else {
                    playerManager.play();
                    playButton.setVisibility(View.INVISIBLE);
                    if(callback != null)
                        callback.onPlay();
                }
            }
            else {
                // The loading bar stays up until onPrepared2 hides it.
                loadingBar.setVisibility(View.VISIBLE);
                playerManager.playSource(currentUrl, this, textureView, fullscreenOnPlay);
                playButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on the fullscreen instance; attachTo on the parent hides this instance and resumes
     * playback in the parent.
     */
    private void restoreParent() {
        Activity activity = (Activity) getContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hand playback back to the player that went fullscreen
        if (fullscreenParent != null) {
            fullscreenParent.attachTo(ViewSurfacePlayer.this);
        }
        fullscreenParent = null;
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        timeBuilder = new StringBuilder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout as this view's child, and the returned
        // view is this view itself.
        View view = inflater.inflate(R.layout.view_surface_player, this, true);

        textureView = view.findViewById(R.id.surface);
        pictureView = view.findViewById(R.id.picture);
        playButton = view.findViewById(R.id.button_play);
        loadingBar = view.findViewById(R.id.progress);
        toolbar = view.findViewById(R.id.toolbar);
        timeText = toolbar.findViewById(R.id.time);
        durationText = toolbar.findViewById(R.id.duration);
        seekBar = toolbar.findViewById(R.id.seekbar);
        fullscreenButton = toolbar.findViewById(R.id.button_fullscreen);
        imageContainer = view.findViewById(R.id.container_image);
        zoomImage = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.button_close);

        toolbar.setVisibility(INVISIBLE);
        // Every listener and playback call below goes through this manager.
        playerManager = VideoSurfacePlayer.getInstance();

        // The indices used below are positions in ResourceStyleables.surfacePlayerAttrs, not
        // resource ids.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceStyleables.surfacePlayerAttrs, defStyleAttr, defStyleRes);
        try {
            progressEnabled = a.getBoolean(3, false);

            if(a.hasValue(1))
                playButton.setImageDrawable(a.getDrawable(1));
            if(a.hasValue(0))
                fullscreenButton.setImageDrawable(a.getDrawable(0));
            fullscreenOnPlay = a.getBoolean(2, false);
            boolean fullLayout = a.getBoolean(4, true);
            // Removing the ABOVE rule lets the content container extend under the toolbar instead
            // of stopping above it.
            if(fullLayout)
                ((RelativeLayout.LayoutParams) view.findViewById(R.id.container).getLayoutParams()).removeRule(RelativeLayout.ABOVE);
        }
        catch(Exception e) {

        }
        // Recycled outside the try so it is released even if reading an attribute threw.
        a.recycle();

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the fullscreen instance the same button exits, on a normal instance it enters
                // fullscreen.
                if(fullscreenOnPlay)
                    leaveFullscreen();
                else
                    enterFullscreen();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the drag ends, so intermediate thumb positions never
                // reach the player.
                seeking = false;
                int progress = seekBar.getProgress();
                updateTime(progress);
                playerManager.seekTo(progress);
            }
        });

        textureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImageAndHide();
            }
        });
    }

    /**
     * Tells the parent playback ended, shows it again, and hides this instance; the parent link is
     * cleared so a later release does not repeat this.
     */
    private void exitFullscreen() {
        if(fullscreenParent != null) {
            fullscreenParent.onReleased();
            fullscreenParent.setVisibility(VISIBLE);
            fullscreenParent = null;
        }

        setVisibility(GONE);
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Cancels any pending or shown Glide image in the zoom view before hiding.
     */
    private void clearImageAndHide() {
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        com.bumptech.glide.Glide.with(zoomImage)
                .clear(zoomImage);
        setVisibility(GONE);
    }

    private void enterFullscreen() {
        // Any step that finds nothing (no activity, or no fullscreen player in it) leaves the view
        // unchanged.
        Activity activity = ViewUtils.findActivity(getContext());
        if (activity != null) {
            ViewSurfacePlayer player = activity.findViewById(R.id.player_fullscreen);
            if (player != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // Playback moves to the fullscreen instance, which hides this view.
                player.attachTo(ViewSurfacePlayer.this);
                // track where we came from
                player.fullscreenParent = this;
            }
        }
    }

    /**
     * Load and play video for view, or display image in fullscreen
     */
    public void loadMedia(String url) {
        // The context is cast to Activity without a check, so this view must live directly in an
        // Activity context.
        Context context = getContext();
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        currentUrl = url;
        setVisibility(VISIBLE);
        playButton.setVisibility(INVISIBLE);

        // Images go to the zoomable view instead of the player.
        if(MediaUtil.isImageFile(context, url)) {
            zoomImage.resetZoom();
            // load at original size
            ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                    .load(url).into(zoomImage);

            imageContainer.setVisibility(View.VISIBLE);
            // The view still registers as the player listener even though nothing is played.
            playerManager.setListener(this, true);
        }
        else {
            imageContainer.setVisibility(View.GONE);
            // Video path: the image overlay is hidden and the manager loads and plays the URL into
            // the texture.
            playerManager.playSource(url, this, textureView, fullscreenOnPlay);
        }
    }

    @Override
    public void onReleased() {
        playButton.setVisibility(INVISIBLE);
        pictureView.setVisibility(VISIBLE);
        toolbar.setVisibility(INVISIBLE);
        // Only a fullscreen instance hides itself here, returning to its parent when it has one.
        if(fullscreenOnPlay) {
            if (fullscreenParent != null)
                exitFullscreen();
            else
                clearImageAndHide();
        }

        if(callback != null)
            callback.onStopped();
    }

    @Override
    public void onCompleted() {
        Log2.debug("ViewListPlayer", "onComplete");
        playButton.setVisibility(VISIBLE);
    }

    @Override
    public void onProgress(final int progress) {
        // skip updates while the user drags the seek bar
        if(progressEnabled && !seeking) {
            // Posting runs the update on the UI thread through the view's message queue, so this
            // callback may arrive from any thread.
            timeText.post(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(progress);
                    updateTime(progress);
                }
            });
        }
    }

    @Override
    public void onBuffering(int percent) {
        if(progressEnabled) {
            // The max is divided before multiplying, so with a max of 250000 and 40 percent the
            // secondary progress is 2500 * 40 = 100000.
            seekBar.setSecondaryProgress(seekBar.getMax() / 100 * percent);
        }
    }

    @Override
    public void onBufferingChanged(boolean start) {
        loadingBar.setVisibility(start ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPrepared2(final int duration) {
        loadingBar.setVisibility(INVISIBLE);
        seekBar.setProgress(0);
        // The seek bar range is the duration in milliseconds, which getDuration later returns.
        seekBar.setMax(duration);
        if(progressEnabled) {
            toolbar.setVisibility(VISIBLE);
            durationText.setText(DateUtils.formatElapsedTime(timeBuilder, duration / 1000));
        }
        pictureView.setVisibility(INVISIBLE);

        if(callback != null)
            callback.onPrepared();
    }

    @Override
    public void onError2(String message) {
        // Errors reset the view exactly as a normal release does before the message is shown.
        onReleased();
        MediaUiUtils.postViewToast(this, message);
    }

    public int getDuration() {
        return seekBar.getMax();
    }

    public ImageView getPictureView() {
        return  pictureView;
    }

    /**
     * On the fullscreen instance playback returns to the parent; otherwise playback stops and the
     * view hides.
     */
    public void leaveFullscreen() {
        if(fullscreenParent != null)
            restoreParent();
        else
            stopAndHide();
    }

    public void releasePlayer() {
        if(playerManager != null)
            playerManager.pause();
    }

    /**
     * Stores the URL without loading it, so the first toggle loads it from scratch.
     */
    public void bindCallback(String url, PlaybackCallback callback) {
        currentUrl = url;
        this.callback = callback;
    }

    /**
     * With autoPlay false only the URL is remembered for a later toggle.
     */
    public void loadWithAutoPlay(String url, boolean autoPlay) {
        currentUrl = url;
        if(autoPlay) {
            playerManager.playSource(url, this, textureView, fullscreenOnPlay);
            playButton.setVisibility(INVISIBLE);
        }
    }

    public interface PlaybackCallback {
        void onPlay();
        void onPause();
        void onPrepared();
        void onStopped();
    }

    /**
     * Both constructors end here, so the layout is inflated and listeners wired before the view is
     * used.
     */
    public ViewSurfacePlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs, defStyleAttr, defStyleRes);
    }
}
