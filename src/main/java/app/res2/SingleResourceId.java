/*
 * Exposes one integer constant, singleId, assigned in a static initializer.
 */
package app.res2;

public abstract class SingleResourceId {
    public static final int singleId;

    static {
        singleId = 2131165284;
    }
}
