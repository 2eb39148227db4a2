/*
 * Read-only view of a decoded sample: its data, buffer metadata, optional attachments, and a
 * release that reports a status code.
 */
package app.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Interface for immutable decoded samples
 */
public interface CodecSample {
    public ByteBuffer getBuffer();
    public Object getAttachment(Class valueClass);
    public int release(boolean render);
    public MediaCodec.BufferInfo getBufferInfo();
}
