package animation;

public final class Animations {
    /** The name of "no animation". */
    public static final String EMPTY = "NullTransition";

    private Animations() {
    }
}
