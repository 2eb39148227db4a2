/*
 * Holds eight integer constants assigned in a static initializer, where the four preference
 * constants repeat the four rangeId values in order, so generalPreferences equals rangeIdFirst and
 * audioPreferences equals rangeIdFourth.
 */
package app.res2;

public abstract class ResourceIdRange {
    public static final int rangeIdFirst;
    public static final int rangeIdSecond;
    public static final int rangeIdThird;
    public static final int rangeIdFourth;
    public static final int generalPreferences;
    public static final int presetPreferences;
    public static final int videoPreferences;
    public static final int audioPreferences;

    static {
        rangeIdFirst = 2132082692;
        rangeIdSecond = 2132082693;
        rangeIdThird = 2132082694;
        rangeIdFourth = 2132082695;
        generalPreferences = 2132082692;
        presetPreferences = 2132082693;
        videoPreferences = 2132082694;
        audioPreferences = 2132082695;
    }
}
