/*
 * Plain holder of the speaker and mute flags, which MediaControl updates as it switches them.
 */
package control;

/** The audio state of the call as the buttons show it. */
public class CallAudioState {
    public boolean speakerOn;
    public boolean muted;
}
