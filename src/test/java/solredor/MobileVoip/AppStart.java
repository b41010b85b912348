/*
 * A runnable, not an assertion test, that starts the app under Robolectric and prints the visible
 * view tree of the first activity, one view per line indented by depth. Without the call property
 * it resolves the launcher intent; otherwise it builds an ACTION_CALL intent aimed at
 * CallActivity.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Starts the app under Robolectric and prints what the screen shows:
 * mvn test -Dtest=AppStart, or with -Dcall=NUMBER the call screen for a call to NUMBER.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String number = System.getProperty("call");
        Intent intent;
        if (number == null || number.isEmpty()) {
            android.app.Application context = RuntimeEnvironment.getApplication();
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            intent.setClass(RuntimeEnvironment.getApplication(), CallActivity.class);
        }
        // The activity class is loaded from the intent's component, so the launcher case follows
        // whatever activity the manifest names.
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have a non-positive id such as View.NO_ID (-1), for which no
        // resource name can be looked up.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A TextView prints its text and any other view prints its content description; null
        // prints nothing.
        CharSequence word = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        String text = word != null ? " \"" + word + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
