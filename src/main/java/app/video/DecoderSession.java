package app.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A media extractor reading one selected track. */
public class DecoderSession {
    private final MediaExtractor extractor;
    private final int trackIndex;

    public DecoderSession(MediaExtractor extractor, int trackIndex) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        extractor.selectTrack(trackIndex);
    }

    /** Selects the first track whose mime type starts with the prefix ("video/", "audio/"). */
    public DecoderSession(MediaExtractor extractor, String mimePrefix) throws IOException {
        this(extractor, findTrack(extractor, mimePrefix));
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        extractor.release();
        throw new IOException("No " + mimePrefix + " track");
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public MediaFormat getFormat() {
        return extractor.getTrackFormat(trackIndex);
    }

    public void release() {
        extractor.release();
    }

    public void seek(long timeUs, int mode) {
        extractor.seekTo(timeUs, mode);
    }

    /** Reads the next sample of the track, null at its end. */
    public Buffer nextBuffer() {
        MediaFormat format = getFormat();
        int capacity = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_MAX_INPUT_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        int size = extractor.readSampleData(buffer, 0);
        if (size < 0) {
            return null;
        }
        buffer.position(0);
        buffer.limit(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        info.set(0, size, extractor.getSampleTime(), flags);
        extractor.advance();
        return new Buffer(buffer, info);
    }

    private static final int DEFAULT_MAX_INPUT_SIZE = 1 << 20;

    /** A sample as read from the file. */
    public static class Buffer extends BufferSample {
        public Buffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            super(buffer, info);
        }
    }
}
