package model;

import geometry.TimeRange;

/** An element of a composition that has a time range. */
public interface TimedItem {
    TimeRange getTimeRange();

    TimedItem setTimeRange(TimeRange timeRange);
}
