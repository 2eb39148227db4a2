/*
 * Base frame source for videos. Subclasses supply the metadata retriever and extractor. Duration,
 * size and rotation are read once, on first use. Frame images are decoded at a timestamp through a
 * shared asset cache keyed by source and time.
 */
package app.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Size;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import keyframes.AssetCache;
import app.log.Log2;
import timeline.FrameSource;
import tools.FrameGrabber;

/**
 * Generic video source
 */

public abstract class VideoFrameSource implements FrameSource {
    public static final String TAG = "a";

    /**
     * Rotation in degrees from the container metadata; 90 and 270 swap the decode size.
     */
    private int rotation;
    private Size videoSize;
    protected final AssetCache frameCache;

    public Long durationUs = null;

    public VideoFrameSource(AssetCache c) {
        this.frameCache = c;
    }

    /**
     * Defaults of 0 are set first, so a failure part-way leaves the already parsed fields and
     * zeros for the rest. Duration comes in milliseconds and is scaled to microseconds; for
     * example, "12345" becomes 12,345,000.
     */
    private void loadMetadata() throws IOException {
        MediaMetadataRetriever mmr = getRetriever();

        durationUs = 0L;
        videoSize = new Size(0, 0);
        try {
            durationUs = extractLong(mmr, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) * 1000;
            int width = (int) extractLong(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 0);
            int height = (int) extractLong(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 0);
            videoSize = new Size(width, height);
            rotation = (int) extractLong(mmr, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0);
        } catch (Exception e) {
        }
        mmr.release();
    }

    private void ensureMetadata() {
        // A null videoSize marks metadata as not yet loaded. After one load it is non-null, even
        // on failure, so the load never repeats.
        if (videoSize == null)
            try {
                loadMetadata();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * For 90 or 270 degrees, width and height are swapped; for example, 1920x1080 becomes
     * 1080x1920. Any failure is logged and yields a null bitmap. The decoder session is released
     * in every case once it has been created.
     */
    private Bitmap grabFrame(Size size, int rotation, long timeUs) {
        Bitmap bitmap = null;
        try {
            DecoderSession session = createDecoder("video/");

            try {
                Size requestedSize = size;
                if (rotation == 90 || rotation == 270)
                    requestedSize = new Size(size.getHeight(), size.getWidth());
                bitmap = FrameGrabber.decodeFrame(session, requestedSize, timeUs);
            } finally {
                session.release();
            }
        } catch (Exception e) {
            Log2.errorWithThrowable(TAG, "Failed grabbing bitmap ", e);
        }
        return bitmap;
    }

    /**
     * Returns the default for a missing key or for text that does not parse as a long.
     */
    private static long extractLong(MediaMetadataRetriever retriever, int key, long defaultValue) {
        String value = retriever.extractMetadata(key);
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            // Invalid / corrupted data
            return defaultValue;
        }
    }

    @Override
    synchronized public long getDurationUs() {
        ensureMetadata();
        return durationUs;
    }

    /**
     * The decoder session is built on a fresh extractor from the subclass, so each call is
     * independent.
     */
    public DecoderSession createDecoder(String mimeTypePrefix) throws IOException {
        return new DecoderSession(createExtractor(), mimeTypePrefix);
    }

    @Override
    public Future getFrame(final long timeUs) {
        // The key joins toString with the timestamp, so sources with equal toString share cache
        // entries.
        String k = toString() + (timeUs);
        return frameCache.submitOnce(k, new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                // Arguments evaluate left to right, so getSize loads the metadata before rotation
                // is read.
                return grabFrame(getSize(), rotation, timeUs);
            }
        });
    }

    protected abstract MediaMetadataRetriever getRetriever();

    synchronized public Size getSize() {
        ensureMetadata();
        return videoSize;
    }

}
