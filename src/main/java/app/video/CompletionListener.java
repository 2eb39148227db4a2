package app.video;

/** Callback invoked when rendering of the current composition has completed. */
public interface CompletionListener {
    /**
     * PlaybackController posts this on the main looper, half a second after both sinks end.
     */
    void onCompleted(); // This is invoked when rendering ends.
}
