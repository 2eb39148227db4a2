package app.track;

/** Told by app.builder.WavRecorder how the recording goes, on the recorder's thread. */
public interface TrackCallback {
    void onRecordingStarted(int channels, int sampleRate);

    /** The samples just read (16-bit PCM, interleaved) at timeMs from the start. */
    void onSamples(byte[] buffer, long timeMs);

    void onRecordingFinished(boolean success, long timeMs);
}
