package app.res2;

public abstract class ResourceIdRange {
    public static final int rangeIdFirst;
    public static final int rangeIdSecond;
    public static final int rangeIdThird;
    public static final int rangeIdFourth;

    static {
        rangeIdFirst = 2132082692;
        rangeIdSecond = 2132082693;
        rangeIdThird = 2132082694;
        rangeIdFourth = 2132082695;
    }
}
