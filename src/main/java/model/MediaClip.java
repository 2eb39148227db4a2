package model;

import app.model.HasEffect;
import composition.RemovableFragment;
import composition.TimelineItem;
import geometry.TimeRange;

/** A clip of a video or audio file on a track; its time range is the part of the file it plays. */
public interface MediaClip extends TimelineItem, TimedItem, HasEffect, RemovableFragment {
    /** Sets the volume (1 = unchanged). */
    MediaClip setSpeed(float volume);

    TimeRange getTimeRange();

    MediaClip setTimeRange(TimeRange timeRange);

    long getDuration();
}
