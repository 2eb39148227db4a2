package app.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/** A sample of a buffer and its info, or standing for another sample (a codec output) it releases. */
public class BufferSample implements CodecSample {
    private final CodecSample source;
    private final ByteBuffer buffer;
    private final MediaCodec.BufferInfo info;
    private boolean released;

    public BufferSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        this.source = null;
        this.buffer = buffer;
        this.info = info;
    }

    public BufferSample(CodecWrapper.OutputSample sample) {
        this(sample, sample.getBufferInfo());
    }

    /** Stands for another sample with other info (e.g. its time moved). */
    public BufferSample(CodecSample source, MediaCodec.BufferInfo info) {
        this.source = source;
        this.buffer = null;
        this.info = info;
    }

    /** An empty sample marking the end of a stream. */
    public static BufferSample endOfStream() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return new BufferSample(ByteBuffer.allocate(0), info);
    }

    /** An empty sample at a time: nothing to show, the stream goes on. */
    public static BufferSample blank(long presentationTimeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 0, presentationTimeUs, 0);
        return new BufferSample(ByteBuffer.allocate(0), info);
    }

    public int getIndex() {
        return source instanceof CodecWrapper.OutputSample ? ((CodecWrapper.OutputSample) source).getIndex() : -1;
    }

    @Override
    public ByteBuffer getBuffer() {
        return source != null ? source.getBuffer() : buffer;
    }

    @Override
    public Object getAttachment(Class valueClass) {
        return source != null ? source.getAttachment(valueClass) : null;
    }

    @Override
    public int release(boolean render) {
        if (source != null) {
            return source.release(render);
        }
        synchronized (this) {
            if (released) {
                return -1;
            }
            released = true;
        }
        return 0;
    }

    @Override
    public MediaCodec.BufferInfo getBufferInfo() {
        return info;
    }
}
