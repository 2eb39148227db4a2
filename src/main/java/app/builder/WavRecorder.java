/*
 * Records 16-bit stereo PCM at 44.1 kHz from the microphone into a WAV file through WavWriter, on
 * its own thread. Calls go in order: the constructor, then prepare, which creates the AudioRecord,
 * effects and buffer, writes the header and silences the ringer. start2 then loops reading into
 * the buffer, passing it to the listener and appending it to the writer until recording turns
 * false or maxDurationMs passes. The recording flag is shared by the caller and the record thread.
 * stop clears it, and the thread then finishes the file, reports, and releases everything.
 */
package app.builder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;

import app.audio.WavWriter;
import app.device.RingerSilencer;
import app.log.Log2;

import app.track.TrackCallback;

public class WavRecorder {

    public static String TAG = "WavRecorder";

    private int bufferSize;
    private byte[] buffer;
    private Thread recordThread;

    private WavWriter encoder;
    private AudioRecord recorder;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl automaticGainControl;

    private TrackCallback listener;
    private long maxDurationMs;
    private boolean recording;

    private RingerSilencer ringerSilencer;

    public WavRecorder(
            Context context,
            String outputUri,
            long maxDurationMs,
            TrackCallback listener) {

        Log2.debug(TAG, "new WavRecorder for file " + outputUri);

        // Silenced in prepare and restored in releaseResources.
        this.ringerSilencer = new RingerSilencer(context);

        Uri uri = Uri.parse(outputUri);
        if (uri.getScheme() == null) {
            // Local files get the file scheme
            outputUri = "file://" + outputUri;
        }
        this.encoder = new WavWriter(context, outputUri);

        this.maxDurationMs = maxDurationMs;
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Each effect is attached to the recorder's session only if the device reports it available.
     * Otherwise it stays null and releaseEffects skips it.
     */
    private void enableEffects(int sessionId) {

        // NS
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            noiseSuppressor.setEnabled(true);
        } else
            Log2.warn(TAG, "NoiseSuppressor is not available");

        // AGC
        if (AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(sessionId);
            automaticGainControl.setEnabled(true);
        } else
            Log2.warn(TAG, "AutomaticGainControl is not available");
    }

    /**
     * Small minimums are rounded up to 2048 or 4096 bytes, and larger ones are kept. Examples:
     * 1792 becomes 2048, 3584 becomes 4096 and 7104 stays 7104. A negative error code from
     * getMinBufferSize also becomes 2048.
     */
    private static int computeBufferSize() {

        int bufferSize = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        int minBufferSize = bufferSize;
        if (bufferSize > 4096)
            bufferSize = minBufferSize;
        else if (bufferSize > 2048)
            bufferSize = 4096;
        else
            bufferSize = 2048;

        Log2.debug(TAG, "bufferSize " + minBufferSize + "->" + bufferSize);
        return bufferSize;
    }

    /**
     * stop and release are guarded separately so a failed stop still releases the recorder. The
     * writer is closed only when enc is true; after a normal end finish() has already run. The
     * recorder and effect steps are skipped when they were already released.
     */
    private void releaseResources(boolean enc) {

        if (recorder != null) {

            try {
                this.recorder.stop();
            } catch (Exception e) {
                Log2.errorWithThrowable(TAG, "Failed stop", e);
            }

            try {
                this.recorder.release();
            } catch (Exception e) {
                Log2.errorWithThrowable(TAG, "Failed release", e);
            }

            this.recorder = null;
        }

        if (enc)
            this.encoder.close();

        recording = false;

        this.ringerSilencer.restore();

        releaseEffects();
        Log2.debug(TAG, "released");
    }

    private void releaseEffects() {

        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

        if (automaticGainControl != null) {
            automaticGainControl.setEnabled(false);
            automaticGainControl.release();
            automaticGainControl = null;
        }
    }

    /**
     * Returns true only when the AudioRecord reaches STATE_INITIALIZED. It returns false when that
     * state is not reached or construction throws. start2 relies on the recorder and buffer set
     * here.
     */
    public boolean prepare() {
        try {

            // Buffer size
            this.bufferSize = computeBufferSize();

            // AudioRecord
            this.recorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);

            if (this.recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                // Noise suppression and gain control
                enableEffects(recorder.getAudioSessionId());

                // Byte buffer
                this.buffer = new byte[bufferSize];

                // Encoder header
                this.encoder.start(2, 44100);

                // The ringer is silenced only after every other step succeeded, and
                // releaseResources restores it.
                this.ringerSilencer.silence();

                return true;
            }

        } catch (Exception e) {
            Log2.errorWithThrowable(TAG, "Failed preparing AudioRecorder", e);
            // On failure the writer is closed and the recorder released.
            releaseResources(true);
        }

        return false;
    }

    /**
     * Must follow a successful prepare. The start time is taken before the thread starts, so
     * elapsed time includes thread startup.
     */
    public void start2() {
        Log2.debug(TAG, "start");

        recording = true;
        final long startTime = System.currentTimeMillis();

        this.recordThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The writer is only closed here when recording failed
                boolean closeWriter = false;
                long lastMs = 0;

                try {
                    // Urgent audio priority helps the loop keep up with the input so reads don't
                    // fall behind.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                    recorder.startRecording();

                    // Reports the same two channels and 44100 Hz that were written into the
                    // header.
                    listener.onRecordingStarted(2, 44100);

                    while (recording) {

                        // Read from audio input
                        int sampleRead = recorder.read(buffer, 0, bufferSize);
                        // Elapsed wall-clock time, not a count of samples. Example: with
                        // maxDurationMs 60000, the loop ends after the first read at or past 60 s.
                        lastMs = System.currentTimeMillis() - startTime;

                        // Forward and write the samples
                        if (sampleRead > 0) {
                            // The listener gets the shared buffer, which the next read overwrites,
                            // so it must copy anything it keeps.
                            listener.onSamples(buffer, lastMs);
                            encoder.writeData(buffer, 0, sampleRead);
                        }

                        // End recording when max duration is reached
                        if (lastMs >= maxDurationMs)
                            recording = false;
                    }

                    // On a normal end the file is finished here, and closeWriter stays false so
                    // finally does not close it again.
                    encoder.finish();

                    listener.onRecordingFinished(true, lastMs);

                } catch (Exception e) {
                    closeWriter = true;
                    Log2.errorWithThrowable(TAG, "Error recording audio", e);
                    listener.onRecordingFinished(false, lastMs);

                } finally {
                    // Runs on the record thread on both the normal and the failed path.
                    releaseResources(closeWriter);
                }
            }
        });

        this.recordThread.start();
    }

    /**
     * While recording, this only clears the flag and the thread does the release. Otherwise it
     * releases directly without closing the writer, for example after a prepare with no start.
     */
    public void stop() {
        Log2.debug(TAG, "stop");

        if (recording)
            recording = false;
        else
            releaseResources(false);
    }

}
