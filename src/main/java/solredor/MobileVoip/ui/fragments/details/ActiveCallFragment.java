/*
 * Drives the screen shown during a voice call. onCreateView inflates the layout and wires the
 * mute, speaker, Bluetooth, keypad, end-call, hide and call-type buttons. It also fills in the
 * number or contact name, the charges, a quality placeholder and the avatar from the application's
 * call and contact managers. While a call is live, onResume registers a headset-plug receiver and,
 * without a headset, a proximity listener that locks the screen and pauses the one-second duration
 * timer; onPause undoes both. Broadcasts subscribed in registerBroadcastReceivers feed call-state,
 * charge, quality, Bluetooth and call-ended events into the update methods. When the call ends,
 * scheduleReturnFromCall posts resetRunnable to reset audio flags, end the session and unlock the
 * screen.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import calls.AudioRouteMonitor;
import calls.AudioRouteMonitor.AudioRouteListener;
import calls.CallSessionManager;
import calls.CallTypeController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.AppSettings.AppSetting;
import control.CallAudioState;
import control.CallManager;
import control.CallStatus.CallState;
import control.ContactManager.ContactInfo;
import control.ScreenLockController;

import tracing.AppLog;
import tracing.DebugTrace;

import app.debugsettings.PermissionActivity;

import solredor.FreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import audio.AudioController;
import audio.AudioManagerHelper;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastCallbacks.BroadcastCallback;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityClassifier;

/**
 * Inherits Bluetooth button and routing state from BlueToothControl, and implements
 * AudioRouteListener so that audioRouteMonitor, started in onStart with this fragment as listener,
 * can report volume changes to onAudioVolumeChanged.
 */
public class ActiveCallFragment extends BlueToothControl implements AudioRouteListener
{
    private final static String TAG = "FRAGMENT";
    /**
     * Static, so it is shared by every instance: onCreateView loads it from resources only while
     * it is still null and keeps it afterwards.
     */
    private static String helloText;
    /**
     * The two number fields work as a pair. When a contact name is known, numberOrNameText holds
     * the name and phoneNumberText the number. Otherwise phoneNumberText is made INVISIBLE and the
     * number sits in numberOrNameText. appendDialedDigit writes into whichever field is visible.
     */
    private EditText phoneNumberText;
    private EditText numberOrNameText;
    private TextView durationText;
    private TextView connectionFeeText;
    private TextView callingStateText;
    private TextView callingChargeText;
    private TextView qualityText;
    private RatingBar qualityRating;
    private LinearLayout bluetoothLayout;
    private ImageView avatarImage;

    /**
     * Looked up in onCreateView between CLock myLock and myUnlock; it supplies the small or large
     * avatar bitmap.
     */
    private ContactInfo contactInfo;
    /**
     * Created in onCreateView, started in onStart and stopped in onDestroy, so it exists only
     * after the view has been built at least once.
     */
    private AudioRouteMonitor audioRouteMonitor;
    private CallTypeController callTypeController;

    private ImageButton digitButton1;
    private ImageButton digitButton2;
    private ImageButton digitButton3;
    private ImageButton digitButton4;
    private ImageButton digitButton5;
    private ImageButton digitButton6;
    private ImageButton digitButton7;
    private ImageButton digitButton8;
    private ImageButton digitButton9;
    private ImageButton digitButton0;
    private ImageButton starButton;
    private ImageButton poundButton;

    private ImageButton microphoneButton;
    private ImageButton dialerButton;
    private ImageButton bluetoothButton;
    private ImageButton speakerButton;

    /**
     * Filled in onResume from the SensorManager; only its first entry is ever registered, and an
     * empty list means no proximity handling.
     */
    List<Sensor> proximitySensors;
    /**
     * Read and written only while holding the proximityListener monitor. It is true exactly while
     * the listener is registered, and sensor events are ignored whenever it is false.
     */
    private boolean proximityActive = false;

    /**
     * A Handler built with no looper argument binds to the looper of the constructing thread. It
     * carries durationRunnable, and most posts and removals of that runnable hold this handler's
     * monitor so sensor, lifecycle and broadcast paths do not interleave.
     */
    private final Handler uiHandler = new Handler();
    SensorManager sensorManager = null;
    /**
     * Last state handled by updateCallState; it starts as null, so the first call to
     * updateCallState always takes the changed-state branch.
     */
    CallState callState = null;
    /**
     * Carries only resetRunnable, kept apart from uiHandler so that removing the duration timer
     * never cancels a pending return.
     */
    private Handler delayHandler = new Handler();

    /**
     * Set by endCall so the end button ignores further presses while hang-up is in progress;
     * onCreateView sets it back to false for each new view.
     */
    boolean endingCall = false;

    /**
     * Both flags are restored from saved state or arguments and updated by HeadsetPlugReceiver and
     * applyAudioState. headsetAndSpeakerInUse records that the speaker was on while a headset was
     * plugged, so a later plug event turns the speaker back on instead of off.
     */
    boolean headsetInUse = false;
    boolean headsetAndSpeakerInUse = false;
    /**
     * Guards against posting resetRunnable twice for one call end; scheduleReturnFromCall sets it
     * and resetRunnable clears it once the reset has run.
     */
    private boolean returnScheduled = false;

    /**
     * Reused by updateCallDuration on every tick; setLength(0) empties it before each new H:MM:SS
     * string is built.
     */
    private StringBuilder durationBuilder = new StringBuilder();

    /**
     * Registered in onResume only when no headset is present, and unregistered in onPause. The
     * object also serves as the lock for proximityActive in both places and in its own callback.
     */
    final SensorEventListener proximityListener = new SensorEventListener() {
        /**
         * Called when the accuracy of the registered sensor has changed.  Unlike
         * onSensorChanged(), this is only called when this accuracy value changes.
         *
         * @param sensor
         * @param accuracy The new accuracy of this sensor, one of
         *                 {@code SensorManager.SENSOR_STATUS_*}
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Called when sensor values have changed.
         * <p>See {@link SensorManager SensorManager}
         * for details on possible sensor types.
         * <p>See also {@link SensorEvent SensorEvent}.
         *
         * <p><b>NOTE:</b> The application doesn't own the
         * {@link SensorEvent event}
         * object passed as a parameter and therefore cannot hold on to it.
         * The object may be part of an internal pool and may be reused by
         * the framework.
         *
         * @param event the {@link SensorEvent SensorEvent}.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Holding the same monitor as onResume and onPause means an event delivered after
            // onPause has cleared proximityActive is dropped instead of locking the screen.
            synchronized (proximityListener) {
                if (!proximityActive) {
                    return;
                }

                // ProximityClassifier turns the raw event into Hide or Show; any other result
                // falls through the switch and changes nothing.
                switch (ProximityClassifier.classify(event)) {
                    case Hide:
                        DebugTrace.log(this, "ProximityEventListener - ************* HIDE SCREEN");
                        synchronized (uiHandler) {
                            // The duration label cannot be seen while the screen is locked, so the
                            // timer stops and the Show case restarts it.
                            uiHandler.removeCallbacks(durationRunnable);
                        }
                        ScreenLockController.getInstance().setScreenLocked(getBaseActivity(), true);
                        break;

                    case Show:
                        DebugTrace.log(this, "ProximityEventListener - ************* SHOW SCREEN");
                        ScreenLockController.getInstance().setScreenLocked(getBaseActivity(), false);
                        synchronized (uiHandler) {
                            // The timer restarts only for a connected call. A zero delay runs it
                            // on the next turn of the looper, and from then on it reposts itself
                            // every second.
                            if (getApp().callManager.getCallState() == CallState.Connected) {
                                uiHandler.postDelayed(durationRunnable, 0);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Posted 1500 ms after the call ends by scheduleReturnFromCall. It resets speaker and mute in
     * the shared audio state, ends the call session, unlocks the screen, and clears
     * returnScheduled so a later call end can schedule a return again.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            // When the application or its media control is null, the audio flags are left as they
            // are and a warning is logged, but the session is still ended and the screen unlocked.
            if (getApp() != null && getApp().mediaControl != null) {
                getApp().mediaControl.getAudioState().speakerOn = false;
                getApp().mediaControl.getAudioState().muted = false;
            } else {
                AppLog.warn(TAG, "Application or MediaControl is empty. Something went wrong!");
            }
            CallSessionManager.getInstance().end();
            ScreenLockController.getInstance().unlock((BaseActivity) getActivity());
            returnScheduled = false;
        }
    };

    /**
     * Self-rescheduling ticker. Each run refreshes the label, removes any queued copy of itself
     * and posts one new copy 1000 ms later, so repeated start requests never stack several timers.
     */
    private Runnable durationRunnable = new Runnable() {
        public void run() {
            updateCallDuration();
            synchronized (uiHandler) {
                uiHandler.removeCallbacks(durationRunnable);
                uiHandler.postDelayed(durationRunnable, 1000);
            }
        }
    };

    /**
     * Marks the button selected or not and tints it with the matching colour. state is unboxed in
     * the if test, so it must not be null.
     */
    private void applyButtonState(ImageButton button, Boolean state) {
        button.setSelected(state);

        if (state) {
            button.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        } else {
            button.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        }
    }

    /**
     * Swaps between the call-info area and the DTMF keypad: true shows the keypad and hides call
     * info, false does the reverse. When either view is absent from the layout nothing changes.
     * getView() must already return the created view.
     */
    private void toggleDtmfPane(boolean toggle) {
        View callInfoView = getView().findViewById(R.id.callinfo);
        View dialerPaneView = getView().findViewById(R.id.dtmf_pane);

        if (toggle) {
            if (callInfoView != null && dialerPaneView != null) {
                callInfoView.setVisibility(View.GONE);
                dialerPaneView.setVisibility(View.VISIBLE);
            }
        } else {
            if (callInfoView != null && dialerPaneView != null) {
                callInfoView.setVisibility(View.VISIBLE);
                dialerPaneView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the user presses the end button. endingCall is set first so a second press during
     * hang-up is ignored. The shared audio state is then reset and the session ended before
     * callManager.hangUp() is asked to drop the call.
     */
    private void endCall() {
        AppLog.d("APPCOM", "[" + this.getClass().getName() + "]" + " EndCall()");

        endingCall = true;

        getApp().mediaControl.getAudioState().speakerOn = false;
        getApp().mediaControl.getAudioState().muted = false;
        CallSessionManager.getInstance().end();

        getApp().callManager.hangUp();
    }

    /**
     * Works out elapsed call time from callManager's start time to the current clock and writes it
     * to durationText as H:MM:SS. When the application, the call manager or the start time is
     * missing, started stays false and the label reads 0:00:00.
     */
    private void updateCallDuration() {
        long startTime = 0L;
        int hours;
        int minutes;
        int seconds;

        boolean started = false;
        MobileVoipApplication app = getApp();

        if (app != null) {
            CallManager callManager = getApp().callManager;

            if (callManager != null) {
                if (callManager.getStartTime() != null) {
                    startTime = callManager.getStartTime().getTime();
                    started = true;
                }
            } else {
                AppLog.warn(TAG, "Unable to get AppCommunicationControl");
            }

        } else {
            AppLog.warn(TAG, "Unable to get MobileVoipApplication");
        }

        if (started) {
            // The difference is narrowed to int, so the arithmetic below holds while the elapsed
            // time stays under Integer.MAX_VALUE milliseconds, about 24.8 days.
            int millis = (int) (System.currentTimeMillis() - startTime);
            // Each unit is the total in that unit minus what the larger units already account for.
            // For 3,725,000 ms: hours = 1, minutes = 62 - 60 = 2, seconds = 3725 - 3600 - 120 = 5,
            // giving "1:02:05".
            hours = millis/(1000*60*60);
            minutes = millis/(1000*60) - (hours*60);
            seconds = millis/1000 - (hours*3600) - (minutes*60);

            durationBuilder.setLength(0);
            durationBuilder.append(hours);
            durationBuilder.append(':');
            // Minutes and seconds are zero-padded to two digits; hours are not padded, so 10 hours
            // prints as "10:00:00" and 1 hour as "1:00:00".
            if (minutes < 10) {
                durationBuilder.append('0');
            }
            durationBuilder.append(minutes);
            durationBuilder.append(':');
            if (seconds < 10) {
                durationBuilder.append('0');
            }
            durationBuilder.append(seconds);

            if (durationText != null) {
                durationText.setText(durationBuilder.toString());
            }
        }
        else {
            durationText.setText("0:00:00");
        }
    }

    /**
     * Echoes a keypad character into the visible number field. With no selection the character is
     * inserted at the cursor; with a selection it replaces the selected text. The cursor then
     * moves to just after the new character, and the contact manager is told about the new text.
     * Null or empty input does nothing.
     */
    private void appendDialedDigit(String digit) {
        EditText phoneEdit = phoneNumberText;
        // phoneNumberText is INVISIBLE when no separate contact name is shown, so digits then go
        // to numberOrNameText, which holds the number in that case.
        if (phoneNumberText.getVisibility() != View.VISIBLE) {
            phoneEdit = numberOrNameText;
        }

		/*
		* If we have a digit and it's not empty,
		*/
        if (digit != null && !digit.isEmpty()) {

			/*
			* If the phone edit text box does not have focus, move the
			* cursor to the end so the character is appended.
			 */
            if (!phoneEdit.hasFocus()) {
                // Without focus the cursor is moved to the end, so the character is appended
                // rather than placed wherever the cursor last stood.
                phoneEdit.setSelection(phoneEdit.length());
            }

			/*
			* Get the location the character is to be placed as well
			* as the selection end point, if any.
			*/
            int selStart = phoneEdit.getSelectionStart();
            int selEnd = phoneEdit.getSelectionEnd();

			/*
			* If there isn't any selected text, then we just insert.
			* 
			* Otherwise, we need to replace the selected text.
			 */
            if (selStart == selEnd) {
                // Insert case: with text "12", the cursor at 1 and digit "5", the builder becomes
                // "152" and the cursor moves to 2.
                StringBuilder sb = new StringBuilder(phoneEdit.getText().toString());
                sb.insert(selStart, digit);
                phoneEdit.setText(sb);

				/*
				* Place the cursor right after the inserted character.
				 */
                phoneEdit.setSelection(selStart + 1);

                // The whole field text is passed on, not just the new character, after every
                // insertion.
                getApp().contactManager.onNumberChanged(phoneEdit.getText().toString());
            } else if (selStart >= 0 && selEnd >= 0) {
				/*
				* If there is a selection, then check to make sure the start
				* and end aren't -1.
				 */
                StringBuilder sb = new StringBuilder(phoneEdit.getText().toString());
                // Range check before replacing: the text must be non-empty, start must fall inside
                // it and end must not pass its length. For "1234" with 1..3 selected and digit
                // "9", the result is "194" with the cursor at 2.
                if (sb.length() > 0 && selStart < sb.length() && selEnd <= sb.length()) {
                    sb.replace(selStart, selEnd, digit);
                    phoneEdit.setText(sb);

					/*
					* Place the cursor right after the inserted character.
					 */
                    phoneEdit.setSelection(selStart + 1);

                    getApp().contactManager.onNumberChanged(phoneEdit.getText().toString());
                }
            }
        }
    }

    /**
     * Shows each charge label when its text is non-null and non-empty and hides it otherwise. It
     * is called from onCreateView with the call manager's values and again whenever a CHARGE
     * broadcast arrives. Both label fields must already be bound.
     */
    void updateChargeLabels(String connectionFee, String callingCharge) {
        if (connectionFee != null && connectionFee.compareTo("") != 0) {
            connectionFeeText.setText(connectionFee);
            connectionFeeText.setVisibility(View.VISIBLE);
        } else {
            connectionFeeText.setVisibility(View.GONE);
        }

        // Display calling charge label if available
        if (callingCharge != null && callingCharge.compareTo("") != 0) {
            callingChargeText.setText(callingCharge);
            callingChargeText.setVisibility(View.VISIBLE);
        } else {
            callingChargeText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the quality text and star rating from a QUALITY broadcast. Both strings write to the
     * same label, so the call-quality string, applied second, decides the final text and
     * visibility whatever the network-quality string held.
     */
    void updateQualityDisplay(String qualityString, String callQualityString, int qualityValue) {
        if (qualityText != null) {
            if (qualityString != null && qualityString.compareTo("") != 0) {
                qualityText.setText(qualityString);
                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }

            if (callQualityString != null && callQualityString.compareTo("") != 0) {
                qualityText.setText(callQualityString);
                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }
        }

        if (qualityRating != null) {
            // Maps a 0..10 quality value onto 1..5 stars. For example, 6 gives 3 stars and 10
            // gives 5. Values outside 0..10 match no case and leave the rating unchanged.
            switch (qualityValue) {
                case 0:
                case 1:
                    qualityRating.setRating(1);
                    break;

                case 2:
                case 3:
                case 4:
                    qualityRating.setRating(2);
                    break;

                case 5:
                case 6:
                    qualityRating.setRating(3);
                    break;

                case 7:
                case 8:
                case 9:
                    qualityRating.setRating(4);
                    break;

                case 10:
                    qualityRating.setRating(5);
                    break;
            }
        }
    }

    /**
     * Brings the Bluetooth row in line with the inherited button state. Hide removes the row,
     * NotClickable shows it disabled, and Active and Inactive show it enabled. The audio buttons
     * are then repainted from the shared audio state.
     */
    void refreshBluetoothState() {
        switch (this.getBluetoothButtonState()) {
            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;

            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);

                // toggleSpeaker runs only when the speaker is on, so it turns the speaker off;
                // Bluetooth and the speaker are not left active together.
                if (getApp().mediaControl.getAudioState().speakerOn) {
                    getApp().mediaControl.toggleSpeaker();
                }
                break;

            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                break;

            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
                break;
        }

        applyAudioState(getApp().mediaControl.getAudioState());
    }

    /**
     * Called by audioRouteMonitor; the stream type is only logged, and the volume is passed
     * straight to AudioController.
     */
    @Override
    public void onAudioVolumeChanged(int audioStreamType, int volume) {
        AppLog.d("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volume);
        AudioController.getInstance().setVolume(volume);
    }

    /**
     * Receives ACTION_HEADSET_PLUG while the fragment is resumed. Its "state" extra is 0 for
     * unplugged and 1 for plugged. A missing extra yields -1, matches neither case and only
     * repaints the buttons.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bTablet = getResources().getBoolean(R.bool.isTablet);
            CallAudioState audioState = getApp().mediaControl.getAudioState();

            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0: // off
                    AppLog.d("onreceive", "off");
                    // On a tablet, unplugging turns the speaker on in both the shared state and
                    // the media control and keeps headsetInUse true. On a phone it only clears
                    // headsetInUse. Either way headsetAndSpeakerInUse is cleared.
                    if (bTablet) {
                        audioState.speakerOn = true;
                        getApp().mediaControl.setSpeaker(true);
                        headsetInUse = true;
                    } else {
                        headsetInUse = false;
                    }
                    headsetAndSpeakerInUse = false;
                    break;

                case 1: // on
                    AppLog.d("onreceive", "on");
                    // On plug-in the speaker follows headsetAndSpeakerInUse, so a call that had
                    // speaker and headset together keeps the speaker, and any other call moves off
                    // the speaker.
                    if (headsetAndSpeakerInUse) {
                        getApp().mediaControl.setSpeaker(true);
                        audioState.speakerOn = true;
                    } else {
                        getApp().mediaControl.setSpeaker(false);
                        audioState.speakerOn = false;
                    }
                    headsetInUse = true;
                    break;
            }

            applyAudioState(audioState);
        }
    }

    /**
     * Both are rebuilt in each onResume and unregistered from the application context in onPause,
     * so registration pairs one-to-one with the resume and pause callbacks.
     */
    IntentFilter headsetFilter;
    HeadsetPlugReceiver headsetReceiver;

    /**
     * Builds the call screen. It restores charges and headset flags, binds every control with its
     * click handler, shows the duration or zeros, shows placeholders for quality and charges,
     * fills in the number or name, syncs Bluetooth state and loads charges and avatar under CLock.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d("VIEW", "Creating ActiveCall Fragment");

        if (helloText == null) {
            helloText = getResources().getString(R.string.hello);
        }
        View v = inflater.inflate(getLayoutIds(), container, false);

        // With no saved state, the fragment arguments are read instead, so the same keys
        // ("setupcharge", "charge" and the two headset flags) work from either source.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        String connectionFee = null;
        String callingCharge = null;

        if (savedInstanceState != null) {
            connectionFee = savedInstanceState.getString("setupcharge");
            callingCharge = savedInstanceState.getString("charge");

            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
        }

        microphoneButton = v.findViewById(R.id.imagebuttonmicrophone);
        microphoneButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getVolumeLevel(true) reports 0, the click opens PermissionActivity instead
                // of toggling mute.
                if (AudioManagerHelper.getInstance().getVolumeLevel(true) == 0) {
                    getBaseActivity().openActivity(PermissionActivity.class, null);
                } else {
                    getApp().mediaControl.toggleMute();
                    CallAudioState audioState = getApp().mediaControl.getAudioState();

                    // The analytics action is chosen from the mute state after toggling, so it
                    // records the state the user switched to.
                    if (audioState.muted) {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1);
                    } else {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1);
                    }

                    applyAudioState(audioState);
                }
            }
        });

        dialerButton = v.findViewById(R.id.imagebuttondialer2);

        // The dialer button is optional in the layout, so it is only wired when present.
        if (dialerButton != null) {
            dialerButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            dialerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int iOrientation = getResources().getConfiguration().orientation;
                    // Only portrait orientation toggles the keypad; in other orientations the
                    // click does nothing.
                    if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1);
                        // The selection is flipped first because toggleDtmfPane reads the button's
                        // new selected state to decide which pane to show.
                        applyButtonState(dialerButton, !dialerButton.isSelected());
                        toggleDtmfPane(dialerButton.isSelected());
                    }
                }
            });
        }

        bluetoothButton = v.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1);

                // A press turns Bluetooth on only from the Inactive state; from any other state it
                // asks for Bluetooth to be turned off.
                boolean bNewSelected = getBluetoothButtonState() == BluetoothButtonState.Inactive;
                setBluetoothActive(bNewSelected);
                refreshBluetoothState();
            }
        });

        speakerButton = v.findViewById(R.id.imagebuttonspeaker);
        speakerButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth routing is dropped before the speaker is toggled, so the two outputs
                // are not both marked active.
                if (getBluetoothButtonState() == BluetoothButtonState.Active) {
                    setBluetoothActive(false);
                }
                getApp().mediaControl.toggleSpeaker();
                CallAudioState audioState = getApp().mediaControl.getAudioState();

                if (audioState.speakerOn) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                } else {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                }
                applyAudioState(audioState);
            }
        });

        FloatingActionButton end_button = v.findViewById(R.id.fab_end_call);
        end_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once endCall has set endingCall, further presses are ignored until a new view is
                // created.
                if (!endingCall) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1);
                    endCall();
                }
            }
        });

        FloatingActionButton hide_active_call_button = v.findViewById(R.id.fab_hide_active_call);
        hide_active_call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen through the activity's back handling; endCall is not called
                // here.
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton call_type_button = v.findViewById(R.id.fab_selected_call_type);
        call_type_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the currently selected type back to selectType with true; the field is
                // read at click time, so it is already set by the lines below.
                int intSelected = callTypeController.getSelectedType();
                callTypeController.selectType(intSelected, true);
            }
        });

        callTypeController = new CallTypeController(this);
        callTypeController.bindView(v);

        // The call-type button is hidden when the configured application type is Callmi.
        if (getApp().configuration.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            call_type_button.setVisibility(View.GONE);
        }

        // Cleared for every new view, so a rebuilt screen accepts the end button again.
        endingCall = false;

        phoneNumberText = v.findViewById(R.id.number);
        numberOrNameText = v.findViewById(R.id.number_or_name);

        AppLog.d("FRAGMENT", "[" + this.getClass().getName() + "]" + "onCreateView" + " > textviewPhoneNumber: " + phoneNumberText);

        durationText = v.findViewById(R.id.textviewduration);
        CallState state = getApp().callManager.getCallState();

        // Connected, Ended and Idle calls show the real duration, or zeros when no start time is
        // recorded. Other states show zeros and, when the volume level is in the range 0 to 59, a
        // low-volume toast. A negative level shows no toast.
        if (state == CallState.Connected || state == CallState.Ended || state == CallState.Idle) {
            updateCallDuration();
        } else {
            durationText.setText("0:00:00");

            int iVolume = AudioManagerHelper.getInstance().getVolumeLevel(true);
            if (iVolume >= 0 && iVolume < 60) {
                getApp().configuration.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }

        // The quality label starts with the "measuring" text and the rating with zero stars until
        // the first QUALITY broadcast replaces them.
        qualityText = v.findViewById(R.id.call_quality_text);
        if (qualityText != null) {
            qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }

        qualityRating = v.findViewById(R.id.call_quality_value);
        if (qualityRating != null) {
            qualityRating.setRating(0);
        }

        // A restored connection fee is shown here only when non-empty; updateChargeLabels later in
        // this method sets the final text and visibility from the call manager.
        connectionFeeText = v.findViewById(R.id.textviewConnectionFee);
        // If the savedInstanceState is not null, update state
        if (connectionFee != null && !connectionFee.isEmpty()) {
            if (connectionFeeText != null) {
                connectionFeeText.setText(connectionFee);
            }
        }

        callingChargeText = v.findViewById(R.id.textviewCallingCharge);

        if (callingChargeText != null) {
            // If the savedInstanceState is not null, update state
            if (callingCharge != null && !callingCharge.isEmpty()) {
                callingChargeText.setText(callingCharge);
            } else {
                callingChargeText.setVisibility(View.GONE);
            }
        }

        // The call-state label is looked up by name at runtime and may be absent from the layout.
        // It starts hidden, and updateCallState makes it visible.
        int intCallStateTextViewId = getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName());
        callingStateText = v.findViewById(intCallStateTextViewId);
        if (callingStateText != null) {
            callingStateText.setVisibility(View.GONE);
        }
        // callState is still null for a new fragment, so this call always takes the changed-state
        // branch. It shows the label and, for a connected call, starts the one-second timer.
        updateCallState(getApp().callManager.getCallState());

        bluetoothLayout = v.findViewById(R.id.linearLayoutBluetooth);
        avatarImage = v.findViewById(R.id.imageviewavatar);

        // Each keypad button sends its character to the call as DTMF and echoes it into the
        // visible number field; the click sound is turned off for every key.
        digitButton1 = v.findViewById(R.id.imagebutton1);
        digitButton1.setSoundEffectsEnabled(false);
        digitButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("1");
                appendDialedDigit("1");
            }
        });

        digitButton2 = v.findViewById(R.id.imagebutton2);
        digitButton2.setSoundEffectsEnabled(false);
        digitButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("2");
                appendDialedDigit("2");
            }
        });

        digitButton3 = v.findViewById(R.id.imagebutton3);
        digitButton3.setSoundEffectsEnabled(false);
        digitButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("3");
                appendDialedDigit("3");
            }
        });

        digitButton4 = v.findViewById(R.id.imagebutton4);
        digitButton4.setSoundEffectsEnabled(false);
        digitButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("4");
                appendDialedDigit("4");
            }
        });

        digitButton5 = v.findViewById(R.id.imagebutton5);
        digitButton5.setSoundEffectsEnabled(false);
        digitButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("5");
                appendDialedDigit("5");
            }
        });

        digitButton6 = v.findViewById(R.id.imagebutton6);
        digitButton6.setSoundEffectsEnabled(false);
        digitButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("6");
                appendDialedDigit("6");
            }
        });

        digitButton7 = v.findViewById(R.id.imagebutton7);
        digitButton7.setSoundEffectsEnabled(false);
        digitButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("7");
                appendDialedDigit("7");
            }
        });

        digitButton8 = v.findViewById(R.id.imagebutton8);
        digitButton8.setSoundEffectsEnabled(false);
        digitButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("8");
                appendDialedDigit("8");
            }
        });

        digitButton9 = v.findViewById(R.id.imagebutton9);
        digitButton9.setSoundEffectsEnabled(false);
        digitButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("9");
                appendDialedDigit("9");
            }
        });

        digitButton0 = v.findViewById(R.id.imagebutton0);
        digitButton0.setSoundEffectsEnabled(false);
        digitButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("0");
                appendDialedDigit("0");
            }
        });

        poundButton = v.findViewById(R.id.imagebuttonpound);
        poundButton.setSoundEffectsEnabled(false);
        poundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("#");
                appendDialedDigit("#");
            }
        });

        starButton = v.findViewById(R.id.imagebuttonstar);
        starButton.setSoundEffectsEnabled(false);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().callManager.sendDtmf("*");
                appendDialedDigit("*");
            }
        });

        // Picks one of three layouts for the number area: name plus number, number only in
        // numberOrNameText, or number only in phoneNumberText when the layout has no
        // numberOrNameText.
        String strNumberFieldText = getApp().callManager.getPhoneNumber();
        String strContactName = getApp().callManager.getContactName();

        // The name is shown only when it exists and differs from the number ignoring case. A name
        // equal to the number, such as "+15550100" for both, falls through to the number-only
        // branch.
        if (strContactName != null && numberOrNameText != null && strContactName.compareToIgnoreCase(strNumberFieldText) != 0) {
            AppLog.d("ACTIVECALL", " -----====== SET Name: " + strContactName + " AS PHONE NUMBER ======-----");
            numberOrNameText.setText(strContactName);
            numberOrNameText.setTextIsSelectable(false);
            phoneNumberText.setText(strNumberFieldText);
            phoneNumberText.setVisibility(View.VISIBLE);
        } else if (numberOrNameText != null) {
            AppLog.d("ACTIVECALL", " -----====== SET PhoneNumber: " + strNumberFieldText + " AS PHONE NUMBER ======-----");
            numberOrNameText.setText(strNumberFieldText);
            numberOrNameText.setTextIsSelectable(true);
            phoneNumberText.setText("");
            phoneNumberText.setVisibility(View.INVISIBLE);
        } else {
            phoneNumberText.setText(strNumberFieldText);
            phoneNumberText.setVisibility(View.VISIBLE);
        }

        // Runs after the views are bound because it sets the Bluetooth row and repaints the mute,
        // speaker and Bluetooth buttons.
        refreshBluetoothState();

        // Only created here; starting and stopping are left to onStart and onDestroy.
        audioRouteMonitor = new AudioRouteMonitor(getContext());

        // The charge reads and the contact lookup run between CLock myLock and myUnlock; the
        // finally block ensures myUnlock runs even if one of them throws.
        CLock.getInstance().myLock();
        try {
            String strTmpConnectionFee = getApp().callManager.getSetupCharge();
            String strTmpCallingCharge = getApp().callManager.getCharge();
            updateChargeLabels(strTmpConnectionFee, strTmpCallingCharge);

            contactInfo = getApp().contactManager.findContact(getApp().callManager.getPhoneNumber());

            if (contactInfo != null) {
                // The large avatar is applied after the small one, so when both settings are on
                // and both bitmaps exist, the large one is shown.
                if (getApp().appSettings.isEnabled(AppSetting.show_SmallContactAvatars) && contactInfo.smallAvatar != null) {
                    avatarImage.setImageBitmap(contactInfo.smallAvatar);
                }

                if (getApp().appSettings.isEnabled(AppSetting.show_LargeContactAvatars) && contactInfo.largeAvatar != null) {
                    avatarImage.setImageBitmap(contactInfo.largeAvatar);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return v;
    }

    /**
     * Gives volume keys back the default stream, unlocks the screen in case the proximity sensor
     * left it locked, and stops route monitoring.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        ScreenLockController.getInstance().setScreenLocked(getBaseActivity(), false);

        if (audioRouteMonitor != null) {
            audioRouteMonitor.stop();
        }
    }

    @Override
    public void onDestroyView() {
        AppLog.d("APPCOM", "[" + this.getClass().getName() + "]" + " onDestroyView()" + " > m_bEndingCall: " + endingCall);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Undoes what onResume set up: keep-screen-on, the headset receiver and the duration timer.
     * The proximity listener is unregistered only when it was registered, and the flag is then
     * cleared so late events are ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

        synchronized (uiHandler) {
            uiHandler.removeCallbacks(durationRunnable);
        }

        // proximity

        synchronized (proximityListener) {
            if (proximityActive) {
                if (proximitySensors != null && proximitySensors.size() > 0) {
                    DebugTrace.log(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    proximityActive = false;
                }
            }
        }
    }


    /**
     * Registers the headset receiver first, since onPause always unregisters it. For a call
     * already Ended or Idle, a return is scheduled. Otherwise the headset flags come from the
     * arguments, the buttons are repainted, the screen is kept on and proximity handling begins.
     */
    @Override
    public void onResume() {
        super.onResume();

        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetPlugReceiver();
        getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        CallState state = getApp().callManager.getCallState();

        if (state == CallState.Ended || state == CallState.Idle) {
            if (!returnScheduled) {
                final Runnable r = new Runnable() {
                    public void run() {
                        // The fragment is found through CallActivity.instance by its class-name
                        // tag and asked to schedule the return on the activity's UI thread; when
                        // no fragment carries that tag nothing happens.
                        ActiveCallFragment f = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
                        if (f != null) {
                            f.scheduleReturnFromCall();
                        }
                    }
                };
                CallActivity.instance.runOnUiThread(r);
            }
        } else {
            // The argument values here replace any headset flags onCreateView restored from saved
            // state.
            Bundle args = getArguments();
            if (args != null) {
                headsetInUse = args.getBoolean("headsetInUse");
                headsetAndSpeakerInUse = args.getBoolean("headsetAndSpeakerInUse");
            }
            applyAudioState(getApp().mediaControl.getAudioState());

            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // proximity
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            proximitySensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            // The proximity listener is registered only when no headset is present (the phone is
            // held to the ear) and the device has a proximity sensor. The first sensor in the list
            // is used, and proximityActive enables event handling.
            synchronized (proximityListener) {
                // With a headset present the phone need not be held to the ear, so the screen is
                // not blanked by the sensor.
                if (!AudioManagerHelper.getInstance().isHeadsetPresent()) {
                    if (proximitySensors != null && proximitySensors.size() > 0) {
                        DebugTrace.log(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                        sensorManager.registerListener(proximityListener, proximitySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                        proximityActive = true;
                    }
                }
            }
        }
    }

    /**
     * Stores the shown charge texts and both headset flags under the keys onCreateView reads back.
     * The charge labels must already be bound.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save stuff
        savedInstanceState.putString("setupcharge", connectionFeeText.getText().toString());
        savedInstanceState.putString("charge", callingChargeText.getText().toString());

        savedInstanceState.putBoolean("headsetInUse", headsetInUse);
        savedInstanceState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Starts route monitoring with AudioController's current route source and this fragment as the
     * listener; it does nothing before onCreateView has created the monitor.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (audioRouteMonitor != null) {
            audioRouteMonitor.start(AudioController.getInstance().getAudioRouteSource(), this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles a call-state update. On a change it shows the call manager's current state in the
     * label and records newState. It then returns true for every new state except Connected, which
     * starts the timer and returns false. An unchanged Connected state restarts the timer; any
     * other unchanged state does nothing and returns false.
     */
    public boolean updateCallState(CallState newState) {
        if (callState != newState) {
            if (callingStateText != null) {
                // The label text comes from callManager.getCallState(), not from newState.
                callingStateText.setText(getApp().callManager.getCallState().toString());

                if (!callingStateText.isShown()) {
                    callingStateText.setVisibility(View.VISIBLE);
                }
            }
            callState = newState;

            switch (newState) {
                case Connected:
                    synchronized (uiHandler) {
                        uiHandler.removeCallbacks(durationRunnable);
                        uiHandler.postDelayed(durationRunnable, 1000);
                    }
                    break;

                default:
                    return true;
            }
        } else {
            // Removing before posting keeps a single pending tick, and the next one comes a full
            // second later.
            if (newState == CallState.Connected) {
                synchronized (uiHandler) {
                    uiHandler.removeCallbacks(durationRunnable);
                    uiHandler.postDelayed(durationRunnable, 1000);
                }
            }
        }
        return false;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Stops the duration timer and posts resetRunnable 1500 ms later. returnScheduled makes
     * repeated calls for the same end harmless until resetRunnable has run.
     */
    public void scheduleReturnFromCall() {
        uiHandler.removeCallbacks(durationRunnable);
        if (!returnScheduled) {
            delayHandler.postDelayed(resetRunnable, 1500);
            returnScheduled = true;
        }
    }

    /**
     * The action strings below are matched literally against whatever sends them, and their
     * spelling differs between entries ("finerae" versus "solredor", "BroadCastId" versus
     * "BroadcastId"). Each must be kept exactly as it is, or that broadcast is never received.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // A route request is acted on only while the fragment is visible and the inherited
        // Bluetooth state is BluetoothOn.
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                if (isVisible() && getBluetoothState() == BluetoothState.BluetoothOn) {
                    routeAudioToBluetooth();
                }
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing value yields -1 and the broadcast is ignored; any other value is
                // converted with CallState.fromValue.
                int iCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (iCallState != -1) {
                    updateCallState(CallState.fromValue(iCallState));
                }
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // Either extra may be absent; updateChargeLabels hides the label of any null or
                // empty value.
                updateChargeLabels(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"),
                        intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing quality number defaults to 0, which shows one star.
                updateQualityDisplay(intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"),
                        intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"),
                        intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });

        subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.d(
                        TAG,
                        String.format(Locale.US,
                                "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s",
                                getFragmentTag()));
                // Delegates to the same delayed return that onResume uses for a call found already
                // ended.
                scheduleReturnFromCall();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastCallback() {
            @Override
            public void receive(Intent unusedIntent) {
                // The intent carries nothing needed; the current state is read from the
                // superclass.
                refreshBluetoothState();
            }
        });

        // The superclass subscribes its own broadcasts after these.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Repaints the mute, speaker and Bluetooth buttons. Precedence runs as follows: active
     * Bluetooth selects only the Bluetooth button; a tablet with no Bluetooth connection selects
     * the speaker; a headset with the speaker on selects the speaker and sets
     * headsetAndSpeakerInUse; otherwise the speaker follows speakerOn and Bluetooth is deselected.
     */
    public void applyAudioState(CallAudioState callAudioState) {
        applyButtonState(microphoneButton, callAudioState.muted);

        boolean bTablet = getResources().getBoolean(R.bool.isTablet);

        // Bluetooth
        if (getBluetoothButtonState() == BluetoothButtonState.Active) {
            applyButtonState(speakerButton, false);
            applyButtonState(bluetoothButton, true);
        } else {
            // SPEAKER
            // On tablets speaker is used by default if headsets
            // on Bluetooth are not plugged in
            if (bTablet && !AudioController.getInstance().isBluetoothConnected()) {
                applyButtonState(speakerButton, true);
            } else {
                // Recording headset plus speaker here is what makes HeadsetPlugReceiver keep the
                // speaker on when a headset is plugged in again.
                if (headsetInUse && callAudioState.speakerOn) {
                    headsetAndSpeakerInUse = true;
                    // If HEADSET is on
                    applyButtonState(speakerButton, true);
                } else {
                    applyButtonState(speakerButton, callAudioState.speakerOn);
                    applyButtonState(bluetoothButton, false);

                    headsetAndSpeakerInUse = false;
                }
            }
        }
    }
}
