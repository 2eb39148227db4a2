package listener;

/** What the pages of the settings tab ask of their activity */
public interface SettingsListener {
    void onLogoutDone();

    void sendSupportEmail();

    void openTutorial();

    void showDeleteAccountDialog();

    void openProfile();

    void showTitledPage(String title, int itemId);

    void showAboutPage();

    void showAdvancedSettings();

    void showPrivacyPage();

    void logout();
}
