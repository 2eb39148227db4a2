/*
 * Holds five integer constants assigned in a static initializer; snackbarBackground carries the
 * same value as miscIdThird.
 */
package app.res2;

public abstract class MiscResourceIds {
    public static final int miscIdFirst;
    public static final int miscIdSecond;
    public static final int miscIdThird;
    public static final int miscIdFourth;
    public static final int snackbarBackground;

    static {
        miscIdFirst = 2131099696;
        miscIdSecond = 2131099701;
        miscIdThird = 2131099707;
        miscIdFourth = 2131099708;
        snackbarBackground = 2131099707;
    }
}
