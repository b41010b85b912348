/*
 * Sets the static instance first, then builds each app object once in dependency order and keeps
 * it in a public field for the rest of the app. Last, it applies the stored logcat, file and
 * network trace settings.
 */
package solredor.MobileVoip.application;

import android.app.Application;

import control.AppSettings;
import control.CallManager;
import control.Configuration;
import control.ContactManager;
import control.MediaControl;
import control.Preferences;
import control.UserInterface;

import service.DebugTimer;
import service.ServiceTestConfig;

import tracing.TraceManager;

/**
 * Creates the app's objects at start and applies the stored trace outputs.
 */
public class MobileVoipApplication extends Application {
    public static MobileVoipApplication instance;

    public Preferences preferences;
    public UserInterface userInterface;
    public ServiceTestConfig serviceTest;
    public DebugTimer debugTimer;
    public CallManager callManager;
    public MediaControl mediaControl;
    public ContactManager contactManager;
    public Configuration configuration;
    public AppSettings appSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since other classes such as AudioManagerHelper reach the app
        // objects through this static.
        instance = this;
        preferences = new Preferences(this);
        userInterface = new UserInterface(this);
        serviceTest = new ServiceTestConfig();
        debugTimer = new DebugTimer();
        // Created before CallManager, which takes it in its constructor. Likewise, preferences
        // comes before AppSettings and userInterface before Configuration.
        contactManager = new ContactManager(this);
        callManager = new CallManager(this, contactManager);
        mediaControl = new MediaControl(this);
        configuration = new Configuration(userInterface);
        appSettings = new AppSettings(preferences);
        // The trace settings are applied only after every app object exists.
        TraceManager.getInstance().updateLogCatTraces();
        TraceManager.getInstance().updateFileTraces();
        TraceManager.getInstance().updateNetworkTraces();
    }
}
