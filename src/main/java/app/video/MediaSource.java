package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * A reader of decoded samples of one track. {@link #poll()} tells what comes next: 0 a sample
 * (see {@link #getNextBufferInfo()}, taken with {@link #dispatch()}), 1 the end of the stream,
 * 3 a change of the output format (see {@link #getOutputFormat()}).
 */
public interface MediaSource {
    String getName();

    void release();

    /** The sample at the current position, without reading on (used to show a frame after a seek). */
    CodecSample fetchSingle();

    MediaFormat getOutputFormat();

    int poll();

    MediaCodec.BufferInfo getNextBufferInfo() throws IOException;

    CodecSample dispatch();

    void seek(long presentationTimeUs) throws IOException;
}
