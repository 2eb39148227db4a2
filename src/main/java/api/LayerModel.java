package api;

import geometry.Alignment;
import geometry.PlacedElement;
import geometry.TimeRange;

/** A layer of source media placed over the main track. */
public interface LayerModel extends PlacedElement, Listenable {
    /** A part of a media file played by the layer. */
    interface Entry {
        TimeRange getEase();

        long getDuration();

        Entry setEase(TimeRange ease);
    }

    SizeParam getSize();

    ColorParam getBackgroundColor();

    PointParam getPosition();

    Anchor getAnchor();

    Alignment getAlign();

    void remove();
}
