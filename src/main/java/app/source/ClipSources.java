package app.source;

import java.io.IOException;

import app.log.Log2;
import app.video.ClipRange;
import app.video.DefaultSourceFactory;
import app.video.MediaSource;
import app.video.MediaTrack;
import app.video.MovieFragmentSource;
import app.video.SurfaceSource;

import android.util.Size;

/** Readers of the video of clips. */
public final class ClipSources {
    private static final String TAG = "ClipSources";

    private ClipSources() {
    }

    /** A reader of the clip's video; black frames of its length if it can't be read. */
    public static MediaSource create(ClipRange range) {
        String name = "Clip-" + range.source;
        try {
            return new MovieFragmentSource(new DefaultSourceFactory(), new MediaTrack(range.source, range.range, "video/"), name);
        } catch (IOException e) {
            Log2.warnWithException(TAG, "Can't read " + name + ", showing it blank", e);
            return new SurfaceSource(name, range.getDuration(), new Size(16, 16));
        }
    }
}
