package app.video;

import timeline.FrameSource;
import timeline.TimeWindow;

public class ClipRange {
    public final FrameSource source;
    public final TimeWindow range;

    public ClipRange(FrameSource source, TimeWindow range) {
        this.source = source;
        this.range = range;
    }

    public static long intersectDuration(FrameSource s, TimeWindow r) {
        long begin = Math.min(r.getStart(), s.getDurationUs());
        long end = Math.min(r.getEnd(), s.getDurationUs());
        return end-begin;
    }

    public long getDuration() {
        return intersectDuration(source,range);
    }

}
