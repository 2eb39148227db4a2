package app.audio;

/**
 * Dirty flags: set where data changes, read and cleared by the screens that show it.
 */
public abstract class ChangeState {
    public static boolean changed;
    public static boolean dirty;
    public static boolean pending;
    public static boolean clipsChanged;
    public static boolean eventsChanged;
    public static boolean invitesChanged;
    public static boolean projectsChanged;
    public static boolean friendsChanged;
    public static boolean contactsChanged;
    public static boolean followingChanged;
    public static boolean engagesChanged;
    public static boolean teamsChanged;
    public static boolean usersChanged;
    public static boolean usersSynced;
    public static boolean contactsSynced;
    public static boolean feelmsChanged;
    public static boolean feelmsSynced;
    public static boolean profileDirty;
    public static boolean stopRequested;
    public static boolean finishRequested;
}
