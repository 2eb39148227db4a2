/*
 * Pairs a frame source with a time range and measures how much of that range lies inside the
 * source's duration.
 */
package app.video;

import timeline.FrameSource;
import geometry.TimeRange;

public class ClipRange {
    public final FrameSource source;
    public final TimeRange range;

    public ClipRange(FrameSource source, TimeRange range) {
        this.source = source;
        this.range = range;
    }

    /**
     * Clamps both ends of the range to the source length. For example, range 2s to 10s on a 5s
     * source gives begin 2s and end 5s, so 3s. A range starting past the end gives 0.
     */
    public static long intersectDuration(FrameSource s, TimeRange r) {
        long begin = Math.min(r.getStart(), s.getDurationUs());
        long end = Math.min(r.getEnd(), s.getDurationUs());
        return end-begin;
    }

    public long getDuration() {
        return intersectDuration(source,range);
    }

}
