/*
 * Works out what the call screen's Bluetooth button should show from the adapter, the headset
 * profile and AudioController, and switches call audio onto or off the SCO link. Every switch, and
 * every system Bluetooth or SCO broadcast, recomputes the state. Only a change from the last
 * computed state is broadcast, and the intent does not carry the state, so listeners read
 * getBluetoothButtonState themselves.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import audio.AudioController;

import shared.MobileVoip.BroadcastCallbacks.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Bluetooth part of the call screen, over the BluetoothAdapter and the AudioManager's SCO
 * link. A change of the button state is sent as BLUETOOTH_BUTTON_STATE_CHANGED.
 */
public class BlueToothControl extends BaseFragment {
    public static final String BLUETOOTH_BUTTON_STATE_CHANGED = "solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED";

    public enum BluetoothButtonState {
        Hide,
        Active,
        Inactive,
        NotClickable
    }

    public enum BluetoothState {
        BluetoothUnavailable,
        BluetoothOff,
        BluetoothOn
    }

    /**
     * Null until the first notifyButtonState, so the first computed state is always broadcast.
     */
    private BluetoothButtonState lastButtonState;

    private AudioManager audioManager() {
        return (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public BluetoothState getBluetoothState() {
        // getDefaultAdapter gives null on a device with no Bluetooth, which maps to
        // BluetoothUnavailable.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return BluetoothState.BluetoothUnavailable;
        }
        return adapter.isEnabled() ? BluetoothState.BluetoothOn : BluetoothState.BluetoothOff;
    }

    /**
     * Hidden without Bluetooth, not clickable without a connected headset, active while the call's
     * audio goes over SCO, else inactive.
     */
    public BluetoothButtonState getBluetoothButtonState() {
        // BluetoothUnavailable and BluetoothOff both hide the button, and passing this check also
        // means the default adapter below is non-null.
        if (getBluetoothState() != BluetoothState.BluetoothOn) {
            return BluetoothButtonState.Hide;
        }
        if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
            return BluetoothButtonState.NotClickable;
        }
        return AudioController.getInstance().isBluetoothConnected() ? BluetoothButtonState.Active : BluetoothButtonState.Inactive;
    }

    public void setBluetoothActive(boolean active) {
        AudioManager audioManager = audioManager();
        if (active) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        // The route flag is set after the SCO start or stop. The state is recomputed last so that
        // the broadcast sees the new route.
        audioManager.setBluetoothScoOn(active);
        notifyButtonState();
    }

    public void routeAudioToBluetooth() {
        setBluetoothActive(true);
    }

    private void notifyButtonState() {
        BluetoothButtonState state = getBluetoothButtonState();
        if (state != lastButtonState) {
            lastButtonState = state;
            // The intent carries only the action, and setPackage keeps it inside this app.
            requireContext().sendBroadcast(new Intent(BLUETOOTH_BUTTON_STATE_CHANGED).setPackage(requireContext().getPackageName()));
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        BroadcastCallback stateChanged = new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                notifyButtonState();
            }
        };
        // One callback serves all three system broadcasts, and events that leave the state
        // unchanged send nothing because of lastButtonState.
        subscription.subscribe(BluetoothAdapter.ACTION_STATE_CHANGED, stateChanged);
        subscription.subscribe(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, stateChanged);
        subscription.subscribe(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, stateChanged);
    }
}
