/*
 * Hides or shows an activity's whole content view to blank the call screen, using one shared
 * instance for all callers. unlock is setScreenLocked with false.
 */
package control;

import android.app.Activity;
import android.view.View;

import solredor.MobileVoip.ui.activities.BaseActivity;

/** Blanks the call screen while the ear is near the phone, and shows it again. */
public class ScreenLockController {
    private static final ScreenLockController instance = new ScreenLockController();

    public static ScreenLockController getInstance() {
        return instance;
    }

    public void setScreenLocked(Activity activity, boolean locked) {
        // A null activity is ignored, and so is an activity whose content view is not found.
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            // INVISIBLE keeps the views laid out in place while hiding them.
            content.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void unlock(BaseActivity activity) {
        setScreenLocked(activity, false);
    }
}
