package timeline;

import android.media.MediaExtractor;

import java.util.concurrent.Future;

/** A media file: its duration, its frames and an extractor of its tracks. */
public interface FrameSource {
    long getDurationUs();

    /** @return a future of the Bitmap shown at that time */
    Future getFrame(long timeUs);

    MediaExtractor createExtractor();

    /** Duration in ms. */
    default long getDuration() {
        return getDurationUs() / 1000;
    }
}
