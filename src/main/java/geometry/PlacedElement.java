package geometry;

import api.PointParam;
import api.SizeParam;

/** An element laid out on the canvas by a size, a position and an alignment. */
public interface PlacedElement {
    SizeParam getSize();

    PointParam getPosition();

    Alignment getAlign();

    VerticalAlignment getVerticalAlignment();
}
