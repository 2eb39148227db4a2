package app.video;

/** An immutable value paired with a timestamp (microseconds). */
public class TimedValue {
    public final long timeUs;
    /**
     * Only the reference is final; the object itself is not copied.
     */
    public final Object value;

    public TimedValue(long timeUs, Object value) {
        this.timeUs = timeUs;
        this.value = value;
    }
}
