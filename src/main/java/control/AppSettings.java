/*
 * Reads on/off settings from Preferences, keyed by each enum constant's name and falling back to
 * that constant's default.
 */
package control;

/** Switches the user sets for the app's look; each is stored under its own name. */
public class AppSettings {
    public enum AppSetting {
        show_SmallContactAvatars(true),
        show_LargeContactAvatars(false);

        final boolean defaultValue;

        AppSetting(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private final Preferences preferences;

    public AppSettings(Preferences preferences) {
        this.preferences = preferences;
    }

    public boolean isEnabled(AppSetting setting) {
        // Renaming a constant changes its key, so a value stored under the old name is no longer
        // read.
        return preferences.getBoolean(setting.name(), setting.defaultValue);
    }
}
