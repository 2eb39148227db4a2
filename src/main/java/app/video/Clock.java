package app.video;

/** Provides the current playback time of the output (in microseconds). */
public interface Clock {
    /**
     * Value is in microseconds, the same unit as sample presentation timestamps.
     */
    long getTimeUs();
}
