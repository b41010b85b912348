/*
 * One shared instance keeps the last volume set for the call. It picks the call's stream from
 * whether Bluetooth SCO is currently on.
 */
package audio;

import android.media.AudioManager;

/** The call's audio route and the volume the call plays at. */
public class AudioController {
    private static final AudioController instance = new AudioController();
    private int volume = -1;

    public static AudioController getInstance() {
        return instance;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** The last volume reported for the call's stream, -1 before any. */
    public int getVolume() {
        return volume;
    }

    /** The stream the call's audio plays on. */
    public int getAudioRouteSource() {
        // The AudioManager is asked on every call, so the result follows SCO being switched on or
        // off.
        return isBluetoothConnected() ? 6 /* AudioManager.STREAM_BLUETOOTH_SCO */ : AudioManager.STREAM_VOICE_CALL;
    }

    public boolean isBluetoothConnected() {
        return AudioManagerHelper.audioManager().isBluetoothScoOn();
    }
}
