package model;

import api.ColorParam;
import api.FillMode;
import api.SizeParam;
import geometry.Alignment;
import geometry.TimeRange;
import geometry.VerticalAlignment;

/** A video placed over the main track (picture in picture). */
public interface SourceClip extends Animatable {
    ColorParam getBackgroundColor();

    SourceClip setFillMode(FillMode fillMode);

    SourceClip setHorizontalAlignment(Alignment align);

    SourceClip setVerticalAlignment(VerticalAlignment align);

    SizeParam getSize();

    /** @param startTime start on the timeline, µs */
    SourceClip setStartTime(long startTime);

    /** The part of the file that plays. */
    TimeRange getEase();

    /** @param range the part of the file that plays */
    SourceClip applyEasing(TimeRange range);

    /** Duration of the part that plays, µs. */
    long getDuration();

    /** Start on the timeline, ms. */
    long getStartTimeMs();

    void remove();
}
