/*
 * Registers one receiver per subscribed action on the application context and forwards each intent
 * to its callback. unsubscribeAll unregisters them all and empties the list, after which subscribe
 * can be used again.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastCallbacks.BroadcastCallback;

/** Registers a receiver for each subscribed action until unsubscribeAll. */
public class BroadcastSubscription {
    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public BroadcastSubscription(Context context) {
        // The application context keeps the receivers from holding a reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public void subscribe(String action, final BroadcastCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback.receive(intent);
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // From API 33 a receiver registered at runtime must declare whether it is exported; here
        // it is registered as not exported. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The receiver is kept so that unsubscribeAll can unregister it.
        receivers.add(receiver);
    }

    public void unsubscribeAll() {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
