package app.listener;

/**
 * Result of configuring the device for an organisation (Personalizer.configure2).
 */
public interface ConfigureListener {
    void onConfigured();

    void onConfigureFailed(String error);
}
