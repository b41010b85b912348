/*
 * Gives settings fragments a back-press hook that MainActivity calls before its own back handling.
 */
package app.debugsettings;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/** Base of the settings fragments that the launcher shows. */
public class SettingsBaseFragment extends BaseFragment {
    /** Returns true when the fragment handled the back press itself. */
    public boolean onBackPressed() {
        // By default the press is not consumed; a subclass overrides this to return true.
        return false;
    }
}
