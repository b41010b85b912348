/*
 * Declares the callback through which BroadcastSubscription hands on each received intent.
 */
package shared.MobileVoip;

import android.content.Intent;

public class BroadcastCallbacks {
    /** Takes a broadcast that a BroadcastSubscription was subscribed to. */
    public interface BroadcastCallback {
        void receive(Intent intent);
    }
}
