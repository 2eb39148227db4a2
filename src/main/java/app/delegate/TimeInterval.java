package app.delegate;

public class TimeInterval {
    public static long NONE = Long.MIN_VALUE;

    private long minWindow = 1000;
    private long maxWindow = Long.MAX_VALUE;

    // Returns a time shifted by the window bound that the span (min - count) falls outside of, or NONE when inside
    public long computeSchedule(long now, long deadline, int count, int min, boolean up) {
        long next = NONE;
        // Example: min 5000, count 4500 gives diff 500, below the default 1000, so deadline - 1000
        // or now + 1000.
        int diff = min - count;
        if (diff < minWindow) {
            next = up ? deadline - minWindow : now + minWindow;
        } else if (diff > maxWindow) {
            next = up ? deadline - maxWindow : now + maxWindow;
        }
        return next;
    }

    public boolean inRange(long value) {
        return (value >= minWindow && value <= maxWindow);
    }

    public void setRange(long min, long max) {
        this.minWindow = min;
        this.maxWindow = max;
    }
}
