package app.video;

import java.io.IOException;

/** A source of media: reports its duration and creates reader instances. */
public interface MediaSource2 {
    /** Total length of the source in microseconds. */
    long getDuration();

    /**
     * Creates a reader instance using the given factory.
     *
     * @param debugLabel label for the created reader
     *
     */
    MediaSource createReader(SourceFactory syncClock, String debugLabel) throws IOException;
}
