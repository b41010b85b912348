/*
 * Closes the call screen when the call manager reports the call as Ended or Idle. While the call
 * is Calling or Connected, or when no call screen is open, end does nothing.
 */
package calls;

import control.CallStatus.CallState;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;

/** The call screen's session: it ends, and the app leaves the call screen, once the call is over. */
public class CallSessionManager {
    private static final CallSessionManager instance = new CallSessionManager();

    public static CallSessionManager getInstance() {
        return instance;
    }

    public void end() {
        CallState state = MobileVoipApplication.instance.callManager.getCallState();
        // CallActivity.instance is null once the screen has been destroyed, and in that case
        // finish is skipped.
        if ((state == CallState.Ended || state == CallState.Idle) && CallActivity.instance != null) {
            CallActivity.instance.finish();
        }
    }
}
