/*
 * Pairs a time with a value; both are fixed once constructed.
 */
package keyframes;

public class TimedValue {
  public final Object value;
  public final long time;

  public TimedValue(long time, Object value) {
    this.time = time;
    this.value = value;
  }
}
