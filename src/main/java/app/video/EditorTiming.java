package app.video;

/** Timing defaults of the editor's composition (µs). */
public final class EditorTiming {
    /** Time a transition takes on each side of the cut: half of the default 1 s transition. */
    public static final long DEFAULT_EFFECT_TIME = 500000L;
    /** Audio fade in at the start of a clip (the default fade of 1 s). */
    public static final long DEFAULT_TRIM_START = 1000000L;
    /** Audio fade out at the end of a clip (the default fade of 1 s). */
    public static final long DEFAULT_TRIM_END = 1000000L;

    /** Editor settings applied by ConfigManager.applyEditorSettings: fades (ms), half transition (ms), pip redraw. */
    public static boolean needsRefresh;
    public static int audioFadeIn;
    public static int audioFadeOut;
    public static int transitionDuration;
    public static boolean pipForceRedraw;

    public static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};
    /** Texture transform of a bitmap texture (rows from the top): flips it upright. */
    public static final float[] transformMatrix = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};
    /** Show the last frame of a layer while its next one isn't decoded yet. */
    public static final boolean REDRAW_LAST_FRAME = true;
    /** Don't draw the background of a layer whose background color is transparent. */
    public static final boolean SKIP_TRANSPARENT_BACKGROUND = true;
    /** Animations without markers are told their progress in seconds rather than as a fraction. */
    public static boolean progressInSeconds = false;

    private EditorTiming() {
    }
}
