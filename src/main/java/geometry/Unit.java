package geometry;

/** Unit of a position or size: pixels, density-independent pixels, or percent of the canvas. */
public enum Unit {
    PX, DIPX, PCT
}
