/*
 * Base for overlay items that live in an ElementContainer and are active during a time range,
 * which defaults to TimeRange.DEFAULT.
 */
package keyframes;

import app.model.BaseEffect;
import geometry.TimeRange;

public abstract class TimedElement extends ListenableBase implements BaseEffect {
  private ElementContainer parent;
  private TimeRange timeRange = TimeRange.DEFAULT;

  TimedElement(TimedElement src) {
    // A copy starts with no container and shares the source's range object.
    parent = null;
    timeRange = src.timeRange;
  }

  TimedElement(ElementContainer parent) {
    this.parent = parent;
  }

  @Override
  public TimeRange getTimeRange() {
    return timeRange;
  }

  @Override
  public boolean remove() {
    // parent is cleared only after the container confirms removal, so a second call returns false.
    if (parent == null || !parent.removeChild(this)) {
      return false;
    }
    parent = null;
    return true;
  }

  /**
   * @param timeUs position that is tested against.
   * @return true if the position lies within the time range.
   */
  public boolean isActiveAt(long timeUs) {
    // The range is half-open: with start 1000 and end 2000, 1000 is active and 2000 is not.
    return timeUs >= timeRange.getStart() && timeUs < timeRange.getEnd();
  }

  @Override
  public TimedElement setTimeRange(TimeRange timeRange) {
    if (timeRange == null) throw new IllegalArgumentException("timeRange should not be null");

    this.timeRange = timeRange;
    this.notifyChanged();
    return this;
  }
}
