package api;

import geometry.Bounds;

public final class Interpolators {
    public static final Bounds DEFAULT = new Bounds(0, 0, 1, 1);

    private Interpolators() {
    }
}
