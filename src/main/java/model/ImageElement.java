package model;

import app.model.HasEffect;
import composition.RemovableFragment;
import composition.TimelineItem;

/** A still image on a track. */
public interface ImageElement extends TimelineItem, HasEffect, RemovableFragment {
    ImageElement setDuration(long durationMs);
}
