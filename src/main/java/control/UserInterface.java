/*
 * Shows toasts on the context it was created with, at the given gravity and with no offset.
 */
package control;

import android.content.Context;
import android.widget.Toast;

public class UserInterface {
    private final Context context;

    public UserInterface(Context context) {
        this.context = context;
    }

    public void showToast(String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
