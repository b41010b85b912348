/*
 * Adds the debug settings fragment on first creation. Fragments call onDisplayDetailFragment to
 * replace what is shown with a detail, and back undoes that replacement. A shown settings fragment
 * gets each back press first.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.debugsettings.DebugSettingsFragment;
import app.debugsettings.SettingsBaseFragment;

import solredor.FreeCall.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/** The launcher: shows the debug settings and, in their place, the details they open. */
public class MainActivity extends BaseActivity implements BaseFragment.OnDisplayDetailFragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the shown fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new DebugSettingsFragment()).commit();
        }
    }

    @Override
    public void onDisplayDetailFragment(Bundle args, Fragment from, Fragment detail, String tag, Boolean clearBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        // Boolean.TRUE.equals treats null as false without unboxing it.
        if (Boolean.TRUE.equals(clearBackStack)) {
            // Pops every back-stack entry back to the root settings fragment, so back from the new
            // detail returns straight to it.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The arguments are attached before the transaction commits, while the fragment is not yet
        // added.
        detail.setArguments(args);
        // The tag names both the fragment and its back-stack entry.
        manager.beginTransaction().replace(R.id.content_frame, detail, tag).addToBackStack(tag).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A fragment that returns true consumes the press. Otherwise the default handling pops the
        // back stack or closes the activity.
        if (shown instanceof SettingsBaseFragment && ((SettingsBaseFragment) shown).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
