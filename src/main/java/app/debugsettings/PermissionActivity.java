/*
 * Shows a text asking for audio recording and closes once RECORD_AUDIO is held. It closes at once
 * if the permission is already granted, and otherwise after the system dialog returns a grant.
 */
package app.debugsettings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.FreeCall.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

/** Asks for the microphone that the call's audio needs, and closes once it is given. */
public class PermissionActivity extends BaseActivity {
    /**
     * The request code lets onRequestPermissionsResult recognise the answer to this request.
     */
    private static final int REQUEST_AUDIO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.permission_audio);
        setContentView(text);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            // The answer arrives in onRequestPermissionsResult, and the text stays on screen
            // meanwhile.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result from a cancelled dialog, leaves the activity open on its
        // text. Only the first result is read because only one permission is requested.
        if (requestCode == REQUEST_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }
}
