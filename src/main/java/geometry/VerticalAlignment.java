package geometry;

public enum VerticalAlignment {
    TOP, CENTER, BOTTOM
}
