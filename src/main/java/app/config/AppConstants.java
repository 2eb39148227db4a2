package app.config;

public abstract class AppConstants {
    // the app's id on the server, sent as "aid"
    public static long appId = 1L;
}
