package geometry;

/** A point: x, y. */
public class Dimension {
    public static final Dimension ZERO = new Dimension(0, 0);

    public final float x;
    public final float y;

    public Dimension(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Dimension(" + x + ", " + y + ")";
    }
}
