package keyframes;

/** An object that has a defined duration. */
public interface HasDuration {
  /**
   * computeDuration requires every track entry to implement this and adds the values.
   */
  long getDuration();
}
