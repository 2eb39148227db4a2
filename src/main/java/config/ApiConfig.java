package config;

/**
 * The server the app talks to. Every API base URL comes from one setting, {@link #serverUrl}: the system
 * property "feelmatic.server" when it is set, else the local server on 127.0.0.1 (stubs/server). Runs and tests
 * point the app elsewhere by setting it before ConfigManager.init; ConfigManager derives the other URLs from it
 * (and from an organisation's URL after personalisation).
 */
public abstract class ApiConfig {
    public static String serverUrl = System.getProperty("feelmatic.server", "http://127.0.0.1:8080/");

    public static String baseUrl = serverUrl;
    public static String uploadUrl = serverUrl + "upload/";
}
