/*
 * Holds four integer constants assigned in a static initializer; popupMenuStyle has the same value
 * as stringIdFirst, and the other three values differ from one another.
 */
package app.res2;

public abstract class StringResourceIds {
    public static final int stringIdFirst;
    public static final int stringIdSecond;
    public static final int stringIdThird;
    public static final int popupMenuStyle;

    static {
        stringIdFirst = 2131951930;
        stringIdSecond = 2131951963;
        stringIdThird = 2131951964;
        popupMenuStyle = 2131951930;
    }
}
