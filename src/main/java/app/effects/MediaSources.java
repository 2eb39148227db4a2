/*
 * Wraps clip ranges and durations as MediaSource2 objects for the presentation tracks. Each source
 * keeps only what it needs to describe itself and creates its reader later, through createReader
 * with the factory and id it is given. File-backed video and audio tracks are read through
 * MovieFragmentSource, blank audio through SilenceSource, and filler video through a
 * SurfaceSource.
 */
package app.effects;

import android.util.Size;

import java.io.IOException;

import keyframes.VideoClip;

import app.video.ClipRange;
import app.video.MediaSource;
import app.video.MediaSource2;
import app.video.MediaTrack;
import app.video.MovieFragmentSource;
import app.video.SilenceSource;
import app.video.SourceFactory;
import app.video.SurfaceSource;

/**
 * A factory for Media2 instances
 */
public abstract class MediaSources {
    public static MediaSource2 createAudioSource(VideoClip view) {
        // The clip's own ClipRange is used, and the track is narrowed to audio inside AudioSource.
        return new AudioSource(view.createSource());
    }

    public static MediaSource2 createBlankSource(long durationMs) {
        return new BlankSource(durationMs);
    }

    public static MediaSource2 createVideoSource(ClipRange segment) {
        return new VideoSource(segment);
    }

    public static class ImageSource implements MediaSource2 {
        private final long durationMs;

        public ImageSource(long durationMs) {
            this.durationMs = durationMs;
        }

        @Override
        public MediaSource createReader(SourceFactory factory, String id) {
            // The surface size is fixed at 10 by 10 whatever the output size; the duration goes to
            // SurfaceSource as given.
            return new SurfaceSource(id, durationMs, new Size(10, 10));
        }

        @Override
        public long getDuration() {
            // Returned without scaling, unlike the other sources, which multiply by 1000;
            // TimelineComposer passes a value already in the scaled unit.
            return durationMs;
        }
    }

    private static class VideoSource implements MediaSource2 {
        private final MediaTrack mediaTrack;

        public VideoSource(ClipRange segment) {
            // The mime prefix selects which track of the source the MediaTrack covers; AudioSource
            // uses audio/ instead.
            mediaTrack = new MediaTrack(segment.source, segment.range, "video/");
        }

        @Override
        public MediaSource createReader(SourceFactory factory, String id) throws IOException {
            return new MovieFragmentSource(factory, mediaTrack, id);
        }

        @Override
        public long getDuration() {
            // The track length in milliseconds times 1000, so a 2500 ms track reports 2,500,000.
            return mediaTrack.getDurationMs() * 1000;
        }
    }

    public static class AudioSource implements MediaSource2 {
        private final MediaTrack mediaTrack;


        public AudioSource(ClipRange segment) {
            mediaTrack = new MediaTrack(segment.source, segment.range, "audio/");
        }

        @Override
        public MediaSource createReader(SourceFactory factory, String id) throws IOException {
            return new MovieFragmentSource(factory, mediaTrack, id);
        }

        @Override
        public long getDuration() {
            return mediaTrack.getDurationMs() * 1000;
        }
    }

    private static class BlankSource implements app.video.MediaSource2 {
        private final long durationMs;

        public BlankSource(long durationMs) {
            this.durationMs = durationMs;
        }

        @Override
        public app.video.MediaSource createReader(app.video.SourceFactory factory, String id) {
            // The silence length and the reported duration both use the millisecond count times
            // 1000, so a 40 ms blank gives 40,000.
            return new SilenceSource(durationMs * 1000);
        }

        @Override
        public long getDuration() {
            return durationMs * 1000;
        }
    }
}
