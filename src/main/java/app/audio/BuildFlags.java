package app.audio;

/**
 * Switches of this build. It is the trial build (com.feelmatic.trial): {@link #trial} is a constant that nothing
 * turns off.
 */
public abstract class BuildFlags {
    public static final boolean trial = true;

    public static boolean lite = false;
    public static boolean skipSync = false;
    public static boolean uploadDisabled = false;
    public static boolean disabled = false;
    public static boolean prerollEnabled = false;
    public static boolean postrollEnabled = false;

    public static int logoMenuMode = 0;
    public static int logoAlignment = 1;
    public static float logoX = 0f;
    public static float logoY = 0f;

    public static int planJobId = 1001;
}
