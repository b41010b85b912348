/*
 * On first creation only, takes a tel: URI from the starting intent, has CallManager place a call
 * to its number, and adds the active-call fragment. The static instance lets other code, such as
 * CallSessionManager, finish this screen.
 */
package solredor.MobileVoip.ui.activities;

import android.net.Uri;
import android.os.Bundle;

import solredor.FreeCall.R;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;

/** The call screen. Started with a tel: number, it places the call and shows it. */
public class CallActivity extends BaseActivity {
    public static CallActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // Skipped after recreation, so the call is not placed again and the fragment the system
        // restores is not added a second time.
        if (savedInstanceState == null) {
            Uri data = getIntent().getData();
            if (data != null && "tel".equals(data.getScheme())) {
                getApp().callManager.call(data.getSchemeSpecificPart());
            }
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new ActiveCallFragment(), ActiveCallFragment.class.getName()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points at this activity, so a newer instance
        // created before this one's onDestroy stays registered.
        if (instance == this) {
            instance = null;
        }
    }
}
