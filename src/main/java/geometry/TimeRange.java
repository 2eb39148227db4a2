package geometry;

/** A half-open interval [start, end) of presentation time, kept in microseconds. */
public class TimeRange {
    /** From 0 on, without end. */
    public static final TimeRange DEFAULT = new TimeRange(0, Long.MAX_VALUE);
    public static final TimeRange EMPTY = new TimeRange(0, 0);

    private final long startUs;
    private final long endUs;

    private TimeRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /** @param startMs start in milliseconds, @param endMs end in milliseconds */
    public static TimeRange of(long startMs, long endMs) {
        return new TimeRange(startMs * 1000, endMs * 1000);
    }

    public static TimeRange ofMicros(long startUs, long endUs) {
        return new TimeRange(startUs, endUs);
    }

    public static TimeRange startingAt(long startUs) {
        return new TimeRange(startUs, Long.MAX_VALUE);
    }

    /** Start in microseconds. */
    public long getStart() {
        return startUs;
    }

    /** End in microseconds. */
    public long getEnd() {
        return endUs;
    }

    public long getStartMs() {
        return startUs / 1000;
    }

    public long getEndMs() {
        return endUs / 1000;
    }

    public boolean contains(long timeUs) {
        return timeUs >= startUs && timeUs < endUs;
    }

    @Override
    public String toString() {
        return "[" + startUs + "us, " + endUs + "us)";
    }
}
