/*
 * Subscribes to the system volume-changed broadcast and passes the listener only the changes for
 * the stream given to start. stop drops the subscription, and only one subscription is held at a
 * time.
 */
package calls;

import android.content.Context;
import android.content.Intent;

import shared.MobileVoip.BroadcastCallbacks.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;

/** Reports the volume changes of one audio stream while started. */
public class AudioRouteMonitor {
    public interface AudioRouteListener {
        void onAudioVolumeChanged(int audioStreamType, int volume);
    }

    /**
     * The action and the extras of the volume-changed broadcast, written as plain strings.
     */
    static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    private final Context context;
    private BroadcastSubscription subscription;

    public AudioRouteMonitor(Context context) {
        this.context = context;
    }

    public void start(final int audioStreamType, final AudioRouteListener listener) {
        // Any earlier subscription is dropped first, so calling start twice never leaves two
        // receivers reporting.
        stop();
        subscription = new BroadcastSubscription(context);
        subscription.subscribe(VOLUME_CHANGED_ACTION, new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // Broadcasts for other streams are ignored. A missing stream-type extra reads as
                // -1, which matches no stream.
                if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == audioStreamType) {
                    // A missing volume extra is reported as 0.
                    listener.onAudioVolumeChanged(audioStreamType, intent.getIntExtra(EXTRA_VOLUME_STREAM_VALUE, 0));
                }
            }
        });
    }

    public void stop() {
        // Does nothing when the monitor was never started or was already stopped.
        if (subscription != null) {
            subscription.unsubscribeAll();
            subscription = null;
        }
    }
}
