/*
 * Reports the application type as a fixed value and forwards toasts to the UserInterface it was
 * built with.
 */
package control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

/** What kind of application this build is. */
public class Configuration {
    private final UserInterface userInterface;

    public Configuration(UserInterface userInterface) {
        this.userInterface = userInterface;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        // This is always the same constant; no stored setting changes it.
        return IConfigurationStorage.ApplicationType.FreeCall;
    }

    public void showToast(String text, int duration, int gravity) {
        userInterface.showToast(text, duration, gravity);
    }
}
