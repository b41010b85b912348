/*
 * Switches microphone mute and the speakerphone through the system AudioManager and mirrors both
 * in one CallAudioState. getAudioState returns that same object on every call.
 */
package control;

import android.content.Context;
import android.media.AudioManager;

/** Mutes the microphone and switches the speakerphone through the AudioManager. */
public class MediaControl {
    private final AudioManager audioManager;
    private final CallAudioState audioState = new CallAudioState();

    public MediaControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public CallAudioState getAudioState() {
        return audioState;
    }

    public void toggleMute() {
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
        // The flag is read back from the AudioManager rather than set to the requested value, so
        // it matches what the system applied.
        audioState.muted = audioManager.isMicrophoneMute();
    }

    public void toggleSpeaker() {
        // The toggle starts from the kept flag, not from the system, so a speaker change made
        // elsewhere is not seen here.
        setSpeaker(!audioState.speakerOn);
    }

    public void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        audioState.speakerOn = on;
    }
}
