package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Log2;

/**
 * Mixes the audio tracks of a presentation into one 16 bit stereo stream, each track with the
 * volume of its volume points ({@link Presentation.SpeedChange}: time, gain; linear in between).
 * Read as one source; the mix ends when every track has ended.
 */
public class AudioMixState implements MediaSource {
    private static final String TAG = "AudioMixState";
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 2;
    private static final int FRAMES_PER_SAMPLE = 1024;

    private final Map<String, Track> tracks = new ConcurrentHashMap<>();
    private final MediaFormat format;
    private boolean formatSent;
    private long startUs;
    private long framesMixed;

    private static class Track {
        final MediaSource source;
        volatile List volumePoints;
        MediaFormat format;
        short[] pending = new short[0];
        int pendingFrames;
        long pendingStartUs = -1;
        long inputFrames;
        long outputFrames;
        boolean ended;

        Track(MediaSource source) {
            this.source = source;
        }
    }

    public AudioMixState() {
        format = MediaFormat.createAudioFormat("audio/raw", SAMPLE_RATE, CHANNELS);
    }

    public void addTrack(MediaSource source, String id) {
        tracks.put(id, new Track(source));
    }

    /** Sets the volume points (a list of {@link Presentation.SpeedChange}) of a track. */
    public void setExtraSegments(String id, List volumePoints) {
        Track track = tracks.get(id);
        if (track != null) {
            track.volumePoints = volumePoints;
        }
    }

    private static long framesToUs(long frames) {
        return frames * 1000000L / SAMPLE_RATE;
    }

    private long positionUs() {
        return startUs + framesToUs(framesMixed);
    }

    /** The gain of the volume points at a time. */
    static float gainAt(List points, long timeUs) {
        if (points == null || points.isEmpty()) {
            return 1f;
        }
        Presentation.SpeedChange previous = null;
        for (Presentation.SpeedChange point : (List<Presentation.SpeedChange>) points) {
            if (point.timeUs > timeUs) {
                if (previous == null) {
                    return point.speed;
                }
                float t = (float) (timeUs - previous.timeUs) / (point.timeUs - previous.timeUs);
                return previous.speed + (point.speed - previous.speed) * t;
            }
            previous = point;
        }
        return previous.speed;
    }

    /** Reads samples of the track until it holds the frames up to the end time, or the track ends. */
    private void fill(Track track, long endUs) throws IOException {
        while (!track.ended && (track.pendingStartUs < 0 || track.pendingStartUs + framesToUs(track.pendingFrames) < endUs)) {
            int status = track.source.poll();
            if (status == 3) {
                track.format = track.source.getOutputFormat();
            } else if (status != 0) {
                track.ended = true;
            } else {
                CodecSample sample = track.source.dispatch();
                if (sample != null) {
                    append(track, sample);
                    sample.release(false);
                }
            }
        }
    }

    private void append(Track track, CodecSample sample) {
        MediaCodec.BufferInfo info = sample.getBufferInfo();
        if (info.size <= 0 || track.format == null) {
            return;
        }
        if (track.pendingStartUs < 0) {
            track.pendingStartUs = info.presentationTimeUs;
        } else {
            long gapUs = info.presentationTimeUs - (track.pendingStartUs + framesToUs(track.pendingFrames));
            if (gapUs > framesToUs(FRAMES_PER_SAMPLE)) {
                addFrames(track, (int) (gapUs * SAMPLE_RATE / 1000000L));
            }
        }
        int channels = track.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int rate = track.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        ByteBuffer buffer = sample.getBuffer().duplicate();
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        ShortBuffer in = buffer.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int frames = in.remaining() / channels;
        for (int i = 0; i < frames; i++) {
            track.inputFrames++;
            long target = track.inputFrames * SAMPLE_RATE / rate;
            int count = (int) (target - track.outputFrames);
            if (count > 0) {
                short left = in.get(i * channels);
                short right = in.get(i * channels + Math.min(1, channels - 1));
                int at = addFrames(track, count);
                for (int j = 0; j < count; j++) {
                    track.pending[(at + j) * 2] = left;
                    track.pending[(at + j) * 2 + 1] = right;
                }
                track.outputFrames = target;
            }
        }
    }

    /** Adds silent frames at the end of the track's pending frames; returns where they start. */
    private static int addFrames(Track track, int count) {
        int at = track.pendingFrames;
        if ((at + count) * 2 > track.pending.length) {
            short[] grown = new short[Math.max((at + count) * 2, track.pending.length * 2)];
            System.arraycopy(track.pending, 0, grown, 0, at * 2);
            track.pending = grown;
        }
        track.pendingFrames += count;
        return at;
    }

    private static void drop(Track track, int frames) {
        frames = Math.min(frames, track.pendingFrames);
        System.arraycopy(track.pending, frames * 2, track.pending, 0, (track.pendingFrames - frames) * 2);
        Arrays.fill(track.pending, (track.pendingFrames - frames) * 2, track.pendingFrames * 2, (short) 0);
        track.pendingFrames -= frames;
        track.pendingStartUs += framesToUs(frames);
    }

    private boolean allEnded() {
        for (Track track : tracks.values()) {
            if (!track.ended || track.pendingFrames > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public synchronized void release() {
        for (Track track : tracks.values()) {
            track.source.release();
        }
        tracks.clear();
    }

    @Override
    public CodecSample fetchSingle() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public MediaFormat getOutputFormat() {
        return format;
    }

    @Override
    public synchronized int poll() {
        if (!formatSent) {
            formatSent = true;
            return 3;
        }
        try {
            for (Track track : tracks.values()) {
                fill(track, positionUs() + framesToUs(FRAMES_PER_SAMPLE));
            }
        } catch (IOException e) {
            Log2.warnWithException(TAG, "Failed reading a track", e);
        }
        return allEnded() ? 1 : 0;
    }

    @Override
    public synchronized MediaCodec.BufferInfo getNextBufferInfo() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, FRAMES_PER_SAMPLE * CHANNELS * 2, positionUs(), 0);
        return info;
    }

    @Override
    public synchronized CodecSample dispatch() {
        MediaCodec.BufferInfo info = getNextBufferInfo();
        long timeUs = info.presentationTimeUs;
        int[] mix = new int[FRAMES_PER_SAMPLE * CHANNELS];
        for (Track track : tracks.values()) {
            if (track.pendingStartUs < 0) {
                continue;
            }
            // frames of the track before this sample's time are late: drop them
            long lateFrames = (timeUs - track.pendingStartUs) * SAMPLE_RATE / 1000000L;
            if (lateFrames > 0) {
                drop(track, (int) lateFrames);
            }
            int skip = (int) Math.max(0, (track.pendingStartUs - timeUs) * SAMPLE_RATE / 1000000L);
            int frames = Math.min(FRAMES_PER_SAMPLE - skip, track.pendingFrames);
            for (int i = 0; i < frames; i++) {
                float gain = gainAt(track.volumePoints, timeUs + framesToUs(skip + i));
                mix[(skip + i) * 2] += (int) (track.pending[i * 2] * gain);
                mix[(skip + i) * 2 + 1] += (int) (track.pending[i * 2 + 1] * gain);
            }
            if (frames > 0) {
                drop(track, frames);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(info.size).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : mix) {
            buffer.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        }
        buffer.rewind();
        framesMixed += FRAMES_PER_SAMPLE;
        return new BufferSample(buffer, info);
    }

    @Override
    public synchronized void seek(long presentationTimeUs) throws IOException {
        startUs = presentationTimeUs;
        framesMixed = 0;
        for (Track track : tracks.values()) {
            track.source.seek(presentationTimeUs);
            track.pendingFrames = 0;
            track.pendingStartUs = -1;
            track.inputFrames = 0;
            track.outputFrames = 0;
            track.ended = false;
        }
    }
}
