package app.model;

import composition.TimelineItem;
import geometry.TimeRange;
import model.TimedItem;

/** An overlay of a composition shown during its time range (bitmap, text, animation). */
public interface BaseEffect extends TimelineItem, TimedItem {
    BaseEffect setTimeRange(TimeRange timeRange);

    boolean remove();
}
