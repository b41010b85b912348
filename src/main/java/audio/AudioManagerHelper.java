/*
 * Stores the engine's audio method and echo-canceller choice in the app's preferences. It reads
 * the live call or music volume and the wired-headset state from the system AudioManager, which is
 * looked up again through the application on every use.
 */
package audio;

import android.content.Context;
import android.media.AudioManager;

import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * The audio settings of the engine (audio method, echo canceller), kept across restarts, and the
 * device's call volume and headset.
 */
public class AudioManagerHelper {
    private static final AudioManagerHelper instance = new AudioManagerHelper();

    public static AudioManagerHelper getInstance() {
        return instance;
    }

    /**
     * This lookup is package-private so that AudioController shares it. It depends on
     * MobileVoipApplication.instance having been set.
     */
    static AudioManager audioManager() {
        return (AudioManager) MobileVoipApplication.instance.getSystemService(Context.AUDIO_SERVICE);
    }

    /** -1 unknown, 1 SLES, 0 Java. */
    public int getAudioMethod() {
        // Returns -1 until setAudioMethod has stored a value; getEchoCanceller works the same way.
        return MobileVoipApplication.instance.preferences.getInt("AudioMethod", -1);
    }

    public void setAudioMethod(int audioMethod) {
        MobileVoipApplication.instance.preferences.putInt("AudioMethod", audioMethod);
    }

    /** -1 off, 0 VCCB, 1 native. */
    public int getEchoCanceller() {
        return MobileVoipApplication.instance.preferences.getInt("EchoCanceller", -1);
    }

    public void setEchoCanceller(int echoCanceller) {
        MobileVoipApplication.instance.preferences.putInt("EchoCanceller", echoCanceller);
    }

    /** The volume of the call's stream (or of music when not for a call) from 0 to 100. */
    public int getVolumeLevel(boolean call) {
        int stream = call ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        int max = audioManager().getStreamMaxVolume(stream);
        // The result is an integer percentage rounded down: volume 5 of a maximum of 7 gives 500/7
        // = 71. A maximum of 0 returns 0 instead of dividing by zero.
        return max > 0 ? audioManager().getStreamVolume(stream) * 100 / max : 0;
    }

    public boolean isHeadsetPresent() {
        return audioManager().isWiredHeadsetOn();
    }
}
