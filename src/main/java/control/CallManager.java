/*
 * Keeps the single call's number, contact name, start time and state. call sets the state to
 * Calling, then asks the engine on the main looper to set up the call under the engine lock, which
 * moves the state to Connected or to Ended. hangUp and sendDtmf also reach the engine under that
 * lock. Each state change is broadcast inside the app's package with its numeric value, and an
 * ended call also sends BROADCAST_CALL_ENDED.
 */
package control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import control.CallStatus.CallState;

/**
 * Holds the current call and hands it to the engine. Every state change goes out as the
 * CURRENT_CALLSTATE broadcast.
 */
public class CallManager {
    public static final String BROADCAST_CALL_ENDED = "MobibleVoipApplication_Broadcast_Call_Ended";

    private final Context context;
    private final ContactManager contactManager;
    /**
     * The state starts as Idle and changes only through setCallState, so every change is
     * broadcast.
     */
    private CallState callState = CallState.Idle;
    private Date startTime;
    private String phoneNumber;
    private String contactName;
    private String setupCharge;
    private String charge;

    public CallManager(Context context, ContactManager contactManager) {
        this.context = context;
        this.contactManager = contactManager;
    }

    /**
     * Places a call to the number; the contact name comes from the contacts. The engine is asked
     * on the next turn of the main loop, so the call screen first shows the call being set up.
     */
    public void call(final String number) {
        phoneNumber = number;
        // Cleared so that the previous call's start time is never shown while this call is being
        // set up.
        startTime = null;
        ContactManager.ContactInfo contact = contactManager.findContact(number);
        contactName = contact != null ? contact.name : null;
        // Broadcast before the engine is asked, so listeners see Calling first.
        setCallState(CallState.Calling);
        // Posting defers the engine request even when call itself runs on the main thread; the
        // runnable then runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean connected;
                // The engine is only called while the shared lock is held, and the finally
                // releases it even if SetupCall throws.
                CLock.getInstance().myLock();
                try {
                    connected = CallControl.getInstance().SetupCall(number);
                } finally {
                    CLock.getInstance().myUnlock();
                }
                if (connected) {
                    // Set only on a successful setup, so the start time marks when the call
                    // connected, not when it was placed.
                    startTime = new Date(System.currentTimeMillis());
                    setCallState(CallState.Connected);
                } else {
                    // A failed setup goes straight to Ended and sends the call-ended broadcast.
                    endCall();
                }
            }
        });
    }

    /** Hands the hang-up to the engine once; a call that is not active is left as it is. */
    public void hangUp() {
        // Idle and Ended return early, so a second hang-up never reaches the engine and Ended is
        // not broadcast twice.
        if (callState != CallState.Calling && callState != CallState.Connected) {
            return;
        }
        CLock.getInstance().myLock();
        try {
            CallControl.getInstance().HangUp();
        } finally {
            CLock.getInstance().myUnlock();
        }
        endCall();
    }

    public void sendDtmf(String digit) {
        CLock.getInstance().myLock();
        try {
            CallControl.getInstance().SendDtmf(digit);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void endCall() {
        setCallState(CallState.Ended);
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(BROADCAST_CALL_ENDED).setPackage(context.getPackageName()));
    }

    private void setCallState(CallState state) {
        callState = state;
        // The extra carries the state's integer; for example, Connected sends 2, which
        // CallState.fromValue maps back.
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE")
                .putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", state.getValue())
                .setPackage(context.getPackageName()));
    }

    public CallState getCallState() {
        return callState;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public String getSetupCharge() {
        return setupCharge;
    }

    public String getCharge() {
        return charge;
    }
}
