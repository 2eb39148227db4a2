package geometry;

import android.content.res.Resources;

/**
 * Conversions of positions and sizes given in a {@link Unit} against the size of the canvas (in pixels).
 * Normalized sizes are fractions of the canvas; converted points and bounds are in the canvas' GL coordinates
 * (-1..1 from left to right and from bottom to top).
 */
public final class Units {
    private Units() {
    }

    private static float toPixels(Unit unit, float value, float canvasLength) {
        switch (unit) {
            case DIPX:
                return value * Resources.getSystem().getDisplayMetrics().density;
            case PCT:
                return value * canvasLength / 100f;
            default:
                return value;
        }
    }

    public static Vector2 toPixels(Unit unit, Vector2 size, Vector2 canvas) {
        return new Vector2(toPixels(unit, size.x, canvas.x), toPixels(unit, size.y, canvas.y));
    }

    public static Dimension toPixelPoint(Unit unit, Object point, Vector2 canvas) {
        Dimension p = (Dimension) point;
        return new Dimension(toPixels(unit, p.x, canvas.x), toPixels(unit, p.y, canvas.y));
    }

    public static Vector2 toNormalized(Unit unit, Vector2 size, Vector2 canvas) {
        Vector2 px = toPixels(unit, size, canvas);
        return new Vector2(px.x / canvas.x, px.y / canvas.y);
    }

    public static Dimension convertSize(Unit unit, float width, float height, Vector2 canvas) {
        return new Dimension(toPixels(unit, width, canvas.x) / canvas.x, toPixels(unit, height, canvas.y) / canvas.y);
    }

    public static Dimension convertPoint(Unit unit, Dimension point, Vector2 canvas) {
        Dimension px = toPixelPoint(unit, point, canvas);
        return new Dimension(px.x / canvas.x * 2 - 1, 1 - px.y / canvas.y * 2);
    }

    public static Bounds convertBounds(Unit unit, Bounds bounds, Vector2 canvas) {
        float x = toPixels(unit, bounds.x, canvas.x);
        float y = toPixels(unit, bounds.y, canvas.y);
        float width = toPixels(unit, bounds.width, canvas.x);
        float height = toPixels(unit, bounds.height, canvas.y);
        return new Bounds(x / canvas.x * 2 - 1, 1 - (y + height) / canvas.y * 2, width / canvas.x * 2, height / canvas.y * 2);
    }
}
