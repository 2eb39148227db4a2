package app.util2;

public abstract class FlagUtils {

    public static int setBit(int flags, int bit, boolean on) {
        return on ? flags | (1 << bit) : flags & ~(1 << bit);
    }
}
