package app.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import geometry.TimeRange;
import timeline.FrameSource;

/** The part of a file's track (the first one of a kind, "video/" or "audio/") a fragment plays. */
public class MediaTrack {
    public final FrameSource extractorSource;
    public final int trackIndex;
    /** Where the fragment starts in the file, in ms. */
    public final long startOffset;
    private final long durationMs;

    public MediaTrack(FrameSource source, TimeRange range, String mimePrefix) {
        this.extractorSource = source;
        this.trackIndex = findTrack(source, mimePrefix);
        this.startOffset = range.getStartMs();
        this.durationMs = ClipRange.intersectDuration(source, range) / 1000;
    }

    /** The index of the first track of the kind, -1 if the file has none. */
    private static int findTrack(FrameSource source, String mimePrefix) {
        MediaExtractor extractor = source.createExtractor();
        try {
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(mimePrefix)) {
                    return i;
                }
            }
            return -1;
        } finally {
            extractor.release();
        }
    }

    public long getDurationMs() {
        return durationMs;
    }
}
