package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.log.Log2;

/**
 * A track read from its segments one after the other: each segment's reader is opened when the
 * track reaches it and its times are moved to where the segment starts on the track. A segment
 * that can't be opened is played as black frames (video) or silence (audio) of its length.
 */
public class MediaSources implements MediaSource {
    private static final String TAG = "MediaSources";

    private final List<Segment> segments = new ArrayList<>();
    private final SourceFactory factory;
    private final boolean video;
    private int current = -1;
    private boolean formatChanged;
    private long lastPresentationUs;
    private boolean lowLatency;
    private String tag = TAG;

    private static class Segment {
        final MediaSource2 definition;
        MediaSource reader;
        long startUs;

        Segment(MediaSource2 definition, MediaSource reader, long startUs) {
            this.definition = definition;
            this.reader = reader;
            this.startUs = startUs;
        }
    }

    private MediaSources(SourceFactory factory, boolean video) {
        this.factory = factory;
        this.video = video;
    }

    private static MediaSources of(List segments, long startOffsetUs, SourceFactory factory, boolean video) {
        MediaSources result = new MediaSources(factory, video);
        long startUs = startOffsetUs;
        for (MediaSource2 segment : (List<MediaSource2>) segments) {
            result.segments.add(new Segment(segment, null, startUs));
            startUs += segment.getDuration();
        }
        return result;
    }

    public static MediaSources video(List segments, long startOffsetUs, SourceFactory factory) {
        return of(segments, startOffsetUs, factory, true);
    }

    public static MediaSources audio(List segments, long startOffsetUs, SourceFactory factory) {
        return of(segments, startOffsetUs, factory, false);
    }

    /** Plays open readers back to back; where each one starts is known when the one before it ends. */
    public static MediaSource concat(List<MediaSource> sources, long startOffsetUs, SourceFactory factory) {
        MediaSources result = new MediaSources(factory, true);
        for (MediaSource source : sources) {
            result.segments.add(new Segment(null, source, result.segments.isEmpty() ? startOffsetUs : -1));
        }
        return result;
    }

    /** Opens the reader of the next segment ahead of time, so that playing on into it doesn't wait. */
    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private MediaSource open(int index) {
        Segment segment = segments.get(index);
        if (segment.reader == null) {
            String name = tag + "-" + index;
            try {
                segment.reader = segment.definition.createReader(factory, name);
            } catch (IOException e) {
                Log2.warnWithException(TAG, "Can't read segment " + name + ", playing it blank", e);
                long durationUs = segment.definition.getDuration();
                segment.reader = video ? new SurfaceSource(name, durationUs, new Size(16, 16)) : new SilenceSource(durationUs);
            }
        }
        return segment.reader;
    }

    private void close(int index) {
        Segment segment = segments.get(index);
        if (segment.definition != null && segment.reader != null) {
            segment.reader.release();
            segment.reader = null;
        }
    }

    private void moveTo(int index, long segmentTimeUs) throws IOException {
        for (int i = 0; i < segments.size(); i++) {
            if (i != index && !(lowLatency && i == index + 1)) {
                close(i);
            }
        }
        formatChanged = index != current || formatChanged;
        current = index;
        open(index).seek(segmentTimeUs);
        if (lowLatency && index + 1 < segments.size() && segments.get(index + 1).definition != null) {
            open(index + 1);
        }
    }

    private MediaSource reader() {
        return segments.get(current).reader;
    }

    private long offset() {
        return segments.get(current).startUs;
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public void release() {
        for (Segment segment : segments) {
            if (segment.reader != null) {
                segment.reader.release();
                segment.reader = null;
            }
        }
        current = -1;
    }

    @Override
    public void seek(long presentationTimeUs) throws IOException {
        if (segments.isEmpty()) {
            return;
        }
        int index = 0;
        for (int i = 1; i < segments.size(); i++) {
            long startUs = segments.get(i).startUs;
            if (startUs >= 0 && startUs <= presentationTimeUs) {
                index = i;
            }
        }
        lastPresentationUs = segments.get(index).startUs;
        moveTo(index, Math.max(0, presentationTimeUs - segments.get(index).startUs));
    }

    @Override
    public int poll() {
        if (segments.isEmpty()) {
            return 1;
        }
        try {
            if (current < 0) {
                seek(segments.get(0).startUs);
            }
            int status = reader().poll();
            while (status == 1 && current + 1 < segments.size()) {
                Segment next = segments.get(current + 1);
                if (next.startUs < 0) {
                    next.startUs = lastPresentationUs + 1;
                }
                moveTo(current + 1, 0);
                status = reader().poll();
            }
            // a segment of another format: the format of its reader comes before its samples
            if (formatChanged && (status == 0 || status == 3)) {
                formatChanged = false;
                return 3;
            }
            return status;
        } catch (IOException e) {
            Log2.warnWithException(TAG, tag + " failed moving to the next segment", e);
            return 1;
        }
    }

    @Override
    public MediaFormat getOutputFormat() {
        return reader().getOutputFormat();
    }

    @Override
    public MediaCodec.BufferInfo getNextBufferInfo() throws IOException {
        MediaCodec.BufferInfo info = reader().getNextBufferInfo();
        MediaCodec.BufferInfo result = new MediaCodec.BufferInfo();
        result.set(info.offset, info.size, info.presentationTimeUs + offset(), info.flags);
        return result;
    }

    private CodecSample moved(CodecSample sample) {
        if (sample != null) {
            sample.getBufferInfo().presentationTimeUs += offset();
            lastPresentationUs = sample.getBufferInfo().presentationTimeUs;
        }
        return sample;
    }

    @Override
    public CodecSample dispatch() {
        return moved(reader().dispatch());
    }

    @Override
    public CodecSample fetchSingle() {
        return moved(reader().fetchSingle());
    }
}
