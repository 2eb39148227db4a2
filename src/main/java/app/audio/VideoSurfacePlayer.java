/*
 * Plays one media source at a time through a single shared MediaPlayer onto a TextureView surface,
 * reporting progress, buffering, completion and errors to one PlayerListener. init creates the
 * instance, and playSource creates or resets the player, sets the source and starts asynchronous
 * preparation; onPrepared then starts playback. The surface is attached at once if the texture is
 * available, or later from onSurfaceTextureAvailable. While playing, a background thread polls the
 * position every progressIntervalMs. stop, release and surface destruction end playback and give
 * the listener an onReleased call.
 */
package app.audio;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import app.log.Log2;

public class VideoSurfacePlayer implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    /**
     * Polling interval for onProgress in milliseconds, which gives about four updates per second.
     */
    private static long progressIntervalMs = 250;
    private static VideoSurfacePlayer instance;

    private Context context;
    private MediaPlayer player;

    private TextureView textureView;
    private PlayerListener listener;

    private String dataSource;
    /**
     * stop resets this to false, so release captures it first to report the value set by the last
     * attach.
     */
    private boolean retainSurface;
    private Runnable progressRunnable;
    private boolean playing;
    /**
     * Each progress thread increments this token when it starts. A thread exits once the token no
     * longer matches its own, so only the newest thread keeps reporting.
     */
    private int progressToken;

    private VideoSurfacePlayer(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new VideoSurfacePlayer(context);
    }

    public static VideoSurfacePlayer getInstance() {
        return instance;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * Registers this object for every player callback and builds the progress loop that each play
     * call reuses.
     */
    public void createPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // a newer progress thread invalidates this one
                final int token = ++progressToken;
                // The loop ends when playing drops, when the listener is cleared, or when a newer
                // thread has taken the token. An outdated thread stops at most one interval after
                // the newer one starts.
                while (playing) {
                    if (listener != null) {
                        listener.onProgress(player.getCurrentPosition());

                        try {
                            Thread.sleep(progressIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (token != progressToken) {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        };
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        if(playing) {
            playing = false;
            player.pause();
        }
    }

    /**
     * playing is set before the thread starts so the loop condition holds on its first check.
     * Calling play while already playing does nothing, which prevents a second polling thread.
     */
    public void play() {
        if(!playing) {
            player.start();
            playing = true;
            new Thread(progressRunnable).start();
        }
    }

    /**
     * retainSurface is saved before stop clears it, so the return value reflects the caller's
     * setting. The listener receives onReleased through stop before it is cleared here.
     */
    public boolean release() {
        Log2.debug("SurfacePlayer", "release " + retainSurface);
        boolean keepSurface = retainSurface;
        stop();

        if (player != null) {
            player.release();
            player = null;
        }

        listener = null;

        return keepSurface;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) listener.onBuffering(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = "An error occuured";
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            message = message
                    + " Media Server Died " + extra;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            message = message + "Error Unknown " + extra;
        } else {
            message = message + " " + what + " " + extra;
        }
        Log2.debug("SurfacePlayer", message);
        if (listener != null) {
            listener.onError2(message);
        }
        // Returning false tells MediaPlayer the error was not handled; under the platform
        // contract, onCompletion is then called as well.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (listener != null) listener.onBufferingChanged(true);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (listener != null) listener.onBufferingChanged(false);
                break;
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log2.debug("SurfacePlayer", "onPrepared " + mp.getVideoWidth() + "x" + mp.getVideoHeight());

        if (listener != null) {
            listener.onPrepared2(mp.getDuration());
        }

        // Playback starts as soon as preparation finishes, after the listener has received the
        // duration.
        play();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log2.debug("SurfacePlayer", "onSurfaceTextureAvailable " + width + "x" + height);
        attachSurface(surface);
    }

    private void attachSurface(SurfaceTexture surfaceTexture) {
        // create surface and set player
        Surface surface = new Surface(surfaceTexture);
        player.setSurface(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log2.debug("SurfacePlayer", "onSurfaceTextureDestroyed");
        stop();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log2.debug("SurfacePlayer", "onSurfaceTextureSizeChanged " + width + "x" + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * First detaches this player from any previous view so that view's callbacks no longer arrive
     * here, then binds the new view. The surface is attached now only if the texture already
     * exists; otherwise onSurfaceTextureAvailable attaches it.
     */
    public void attachView(PlayerListener listener, TextureView textureView, boolean retainSurface) {
        if (this.textureView != null) {
            this.textureView.setSurfaceTextureListener(null);
        }

        this.listener = listener;
        this.textureView = textureView;
        this.retainSurface = retainSurface;

        // set current listener to textureview
        textureView.setSurfaceTextureListener(this);

        if (textureView.isAvailable()) {
            attachSurface(textureView.getSurfaceTexture());
        }
    }

    public void seekTo(int ms) {
        if (player == null) return;

        // From API 26, SEEK_CLOSEST moves to the exact requested frame rather than the nearest
        // sync frame.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            player.seekTo(ms, MediaPlayer.SEEK_CLOSEST);
        else
            player.seekTo(ms);
    }

    public void setListener(PlayerListener listener, boolean retainSurface) {
        this.listener = listener;
        this.retainSurface = retainSurface;
    }

    /**
     * Reuses one player: an existing player is stopped and reset, and the previous listener
     * receives onReleased before the new listener is stored. A failure while setting the source is
     * only logged, leaving dataSource null and preparation unstarted.
     */
    public void playSource(String dataSource, PlayerListener listener, TextureView textureView, boolean retainSurface) {
        if (player == null) {
            createPlayer();
        }
        else {
            stop();
        }

        this.listener = listener;
        this.textureView = textureView;
        this.retainSurface = retainSurface;

        try {
            player.setDataSource(context, Uri.parse(dataSource));
            this.dataSource = dataSource;
            this.textureView.setSurfaceTextureListener(this);

            if(textureView.isAvailable()) {
                attachSurface(textureView.getSurfaceTexture());
            }

            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Log2.warn("SurfacePlayer", e.getClass().getName() + " " + e.getMessage());
        }
    }

    /**
     * Ends the progress loop by clearing playing, detaches the view's callbacks, and resets the
     * player to its idle state so a new source can be set.
     */
    public void stop() {
        playing = false;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        }

        if (listener != null) {
            listener.onReleased();
            listener = null;
        }

        dataSource = null;
        retainSurface = false;
    }

    /**
     * Seeks one millisecond back from the current position.
     */
    public void seekBackOneMs() {
        if(player == null) return;
        int ms = player.getCurrentPosition();
        seekTo(ms - 1);
    }

    public interface PlayerListener {
        void onReleased();
        void onCompleted();
        void onProgress(int currentMs);
        void onBuffering(int percent);
        void onBufferingChanged(boolean buffering);
        void onPrepared2(int durationMs);
        void onError2(String message);
    }

}
