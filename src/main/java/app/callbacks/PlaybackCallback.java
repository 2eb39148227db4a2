package app.callbacks;

/** Told by the editor's player how playback goes. */
public interface PlaybackCallback {
    /** The position while playing (ms). */
    void onTimeChanged(long timeMs);

    void onPlaybackComplete();

    /** The composition is ready to play from the initial time; its duration (ms). */
    void onLoaded(long initialTimeMs, long durationMs);
}
