package app.device;

public abstract class AppFlags {
    public static boolean mockMode = false;
    public static boolean crashReportingDisabled = false;
    public static boolean bootFlag = false;

    public static boolean NOTIFICATIONS_ENABLED = true;
    public static boolean CONNECTIVITY_RECEIVER_ENABLED = true;
    public static int uploadChunkMegabytes = 1;

    // camera
    public static boolean inclinationDefault = false;
    public static boolean gridDefault = false;
    public static boolean fullscreenDefault = false;
    public static boolean locationEnabled = true;
    public static boolean noteEnabled = true;

    // recording metadata dialog
    public static boolean titleEnabled = true;
    public static boolean textEnabled = true;
    public static boolean categoryEnabled = true;
    public static boolean negativeButtonEnabled = true;
    public static boolean submitEnabled = true;
}
