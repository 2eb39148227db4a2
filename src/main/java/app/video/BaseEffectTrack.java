package app.video;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.log.Log2;

/**
 * Plays the mixed audio and is the playback clock: while running, time goes on from the first
 * sample played, as far as the audio written reaches (like an audio device's playback head).
 * Samples are written when they are due, a little ahead of the clock.
 */
public class BaseEffectTrack implements Clock, Renderer {
    private static final String TAG = "BaseEffectTrack";
    private static final long WRITE_AHEAD_US = 100000;

    /** The position while the clock doesn't run (set by a seek, or where it stopped). */
    public long playbackPositionUs;
    private boolean running;
    private float speed = 1f;
    private long anchorUs = -1;
    private long anchorRealtimeUs;
    private long writtenEndUs;
    private AudioTrack audioTrack;
    private int frameBytes = 4;
    private int sampleRate = AudioMixState.SAMPLE_RATE;

    private static long nowUs() {
        return System.nanoTime() / 1000;
    }

    @Override
    public synchronized long getTimeUs() {
        if (!running || anchorUs < 0) {
            return playbackPositionUs;
        }
        return Math.min(anchorUs + nowUs() - anchorRealtimeUs, writtenEndUs);
    }

    public synchronized void setRunning(boolean running) {
        if (!running) {
            playbackPositionUs = getTimeUs();
            anchorUs = -1;
            if (audioTrack != null) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
        this.running = running;
        notifyAll();
    }

    public synchronized void reset() {
        playbackPositionUs = 0;
        anchorUs = -1;
        notifyAll();
    }

    public synchronized void setPositionUs(long positionUs) {
        playbackPositionUs = positionUs;
        anchorUs = -1;
        notifyAll();
    }

    /** The volume of the output (0 mutes it). */
    public synchronized void setSpeed(float speed) {
        this.speed = speed;
        if (audioTrack != null) {
            audioTrack.setVolume(speed);
        }
    }

    @Override
    public synchronized void queueFormat(MediaFormat format) {
        if (audioTrack != null) {
            audioTrack.release();
        }
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        frameBytes = 2 * channels;
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO)
                .build();
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, audioFormat.getChannelMask(), AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(Math.max(bufferSize, 4 * 1024 * frameBytes))
                .build();
        audioTrack.setVolume(speed);
    }

    @Override
    public void onSample(CodecSample sample) {
        MediaCodec.BufferInfo info = sample.getBufferInfo();
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || info.size <= 0) {
            sample.release(false);
            return;
        }
        try {
            synchronized (this) {
                long ptsUs = info.presentationTimeUs;
                while (running) {
                    if (anchorUs < 0 || anchorUs + nowUs() - anchorRealtimeUs > writtenEndUs) {
                        // starting, or the audio ran out: the clock goes on from this sample
                        anchorUs = ptsUs;
                        anchorRealtimeUs = nowUs();
                        writtenEndUs = ptsUs;
                    }
                    long aheadUs = ptsUs - getTimeUs();
                    if (aheadUs <= WRITE_AHEAD_US) {
                        break;
                    }
                    wait(Math.max(1, (aheadUs - WRITE_AHEAD_US) / 1000));
                }
                if (!running) {
                    return;
                }
                writtenEndUs = ptsUs + info.size / frameBytes * 1000000L / sampleRate;
                if (audioTrack != null) {
                    ByteBuffer buffer = sample.getBuffer().duplicate();
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    audioTrack.play();
                    audioTrack.write(buffer, info.size, AudioTrack.WRITE_NON_BLOCKING);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log2.warnWithException(TAG, "Failed playing audio", e);
        } finally {
            sample.release(false);
        }
    }

    @Override
    public Object getAttachment(Class type) {
        return null;
    }
}
