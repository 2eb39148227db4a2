package geometry;

/** A rectangle given by its top-left corner and its size. */
public class Bounds {
    /** The whole texture. */
    public static final Bounds FULL = new Bounds(0, 0, 1, 1);

    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Bounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Bounds fromCenter(Dimension center, Vector2 size) {
        return new Bounds(center.x - size.x / 2, center.y - size.y / 2, size.x, size.y);
    }

    public boolean contains(Dimension point) {
        return point.x >= x && point.x < x + width && point.y >= y && point.y < y + height;
    }

    public Dimension getCenter() {
        return new Dimension(x + width / 2, y + height / 2);
    }

    public Vector2 getSize() {
        return new Vector2(width, height);
    }

    /** This rect measured in units of the given full size: percent to 0..1 with 100. */
    public Bounds scaled(float fullSize) {
        return new Bounds(x / fullSize, y / fullSize, width / fullSize, height / fullSize);
    }

    @Override
    public String toString() {
        return "Bounds(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
