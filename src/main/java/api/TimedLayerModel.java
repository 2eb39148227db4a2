package api;

import geometry.TimeRange;
import model.TimedItem;

/** A clip placed on a numbered layer at a time offset (ms). */
public interface TimedLayerModel extends TimedHandle, TimedItem {
    TimedLayerModel setWeight(float weight);

    TimedLayerModel setTimeOffset(long timeOffsetMs);

    long getTimeOffset();

    TimedLayerModel withTimeRange(TimeRange timeRange);

    int getIndex();

    void remove();
}
