/*
 * Stand-in for the VoIP engine library's call control (the engine itself cannot be had here).
 * It keeps the enforced codec and what the app sent it; with no server, a call connects at once.
 */
package JavaVoipCommonCodebaseItf.CallControl;

import JavaVoipCommonCodebaseItf.Media.Media;

import java.util.ArrayList;
import java.util.List;

public class CallControl {
    private static final CallControl instance = new CallControl();
    private Media.TCodec enforcedCodec;
    private final List<String> received = new ArrayList<>();

    public static CallControl getInstance() {
        return instance;
    }

    public Media.TCodec GetEnforcedCodec() {
        return enforcedCodec;
    }

    public void SetEnforcedCodec(Media.TCodec codec) {
        enforcedCodec = codec;
    }

    public void ResetEnforcedCodec() {
        enforcedCodec = null;
    }

    /** Returns true when the call is connected. */
    public boolean SetupCall(String number) {
        received.add("call " + number);
        return true;
    }

    public void HangUp() {
        received.add("hangup");
    }

    public void SendDtmf(String digit) {
        received.add("dtmf " + digit);
    }

    /** What the app has sent, oldest first. */
    public List<String> GetReceived() {
        return received;
    }
}
