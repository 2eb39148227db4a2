/*
 * Models a presentation as a list of tracks, each with a type, an id, a leading start offset and a
 * list of MediaSource2 segments whose durations add up to the track length. SpeedChange pairs a
 * time with a playback speed.
 */
package app.video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Describes a presentation, i.e. its tracks, their segments, and timing. */
public class Presentation {
    public List tracks = new ArrayList();

    public static class Track{
        public List segments = new ArrayList();
        public final TrackType type;
        public long startOffsetUs;
        public List extraSegments;
        public final String id;

        public Track(TrackType type) {
            this.type = type;
            // A random UUID per track, so two tracks built with the same type still get distinct
            // ids.
            this.id = UUID.randomUUID().toString();
        }

        /** Sum of the durations of all segments. */
        public long getSegmentsDuration(){
            long durationUs = 0L;
            for (MediaSource2 source : (List<MediaSource2>) segments)
                durationUs += source.getDuration();
            return durationUs;
        }

        /** Total track duration: segments plus leading offset. */
        public long getDuration(){
            // Example: a start offset of 500000 and segments lasting 2000000 and 3000000 give
            // 5500000 microseconds.
            return startOffsetUs + getSegmentsDuration();
        }
    }

    public static class SpeedChange{
        public final long timeUs;
        public final float speed;

        public SpeedChange(long timeUs, float speed){
            this.timeUs = timeUs;
            this.speed = speed;
        }
    }
    public static enum TrackType {VIDEO, AUDIO}
}
