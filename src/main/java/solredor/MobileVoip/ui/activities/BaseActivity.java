/*
 * Lets every activity reach the application object with its own type, and start another activity
 * with optional extras.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import solredor.MobileVoip.application.MobileVoipApplication;

/** Base of the app's activities. */
public class BaseActivity extends AppCompatActivity {
    public MobileVoipApplication getApp() {
        return (MobileVoipApplication) getApplication();
    }

    public void openActivity(Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(this, activityClass);
        // With null extras the activity is started without any.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }
}
