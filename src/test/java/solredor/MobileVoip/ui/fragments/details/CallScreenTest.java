/*
 * Robolectric tests of the active call screen. Each test starts CallActivity with an ACTION_CALL
 * intent and checks the views, the AudioManager, the engine's command log and the app's call
 * manager. Broadcasts are sent into the app's package, and the main looper is idled so receivers
 * and timers run. setUp records the log's size, so commands the engine received before the test
 * are skipped.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import analytics.Tracker;
import app.debugsettings.PermissionActivity;
import audio.AudioController;
import control.CallStatus.CallState;
import solredor.FreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;

/** The call screen, reached through CallActivity with a tel: number as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private static final String NUMBER = "0301234567";
    private ActivityController<CallActivity> controller;
    private List<String> engine;
    private int engineStart;

    @Before
    public void setUp() {
        // The engine's command list grows across tests, and its size here marks where this test's
        // commands begin.
        engine = CallControl.getInstance().GetReceived();
        engineStart = engine.size();
    }

    private CallActivity call(String number) {
        // A null number gives an intent with no data URI.
        Intent intent = new Intent(Intent.ACTION_CALL, number != null ? Uri.parse("tel:" + number) : null);
        controller = Robolectric.buildActivity(CallActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), CallActivity.class)).setup();
        return controller.get();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private MobileVoipApplication app() {
        return (MobileVoipApplication) RuntimeEnvironment.getApplication();
    }

    private AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    private void send(Intent intent) {
        // setPackage limits delivery to the app, and idle(0) runs the receivers before the caller
        // asserts.
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> engineSince() {
        // A live view of the list from engineStart on; for a new call its first entry is "call "
        // plus the number.
        return engine.subList(engineStart, engine.size());
    }

    /** The shown H:MM:SS has ticked past zero, by no more than the whole seconds since {@code before}. */
    private void assertDurationTickedSince(long before) {
        String shown = text(view(R.id.textviewduration));
        assertTrue(shown, shown.matches("\\d+:[0-5]\\d:[0-5]\\d"));
        String[] parts = shown.split(":");
        // For example, 0:00:02 gives 2 seconds, which must be at least 1 and at most the whole
        // seconds elapsed since before.
        long seconds = Long.parseLong(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
        assertTrue(shown, seconds >= 1 && seconds <= (System.currentTimeMillis() - before) / 1000);
    }

    @Test
    public void callReachesTheCallScreen() {
        call(NUMBER);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName()));
        assertEquals(NUMBER, text(view(R.id.number_or_name)));
        // The engine's call command is only seen after the looper has run.
        idle(0);
        assertEquals("call " + NUMBER, engineSince().get(0));
        assertEquals(CallState.Connected, app().callManager.getCallState());
    }

    @Test
    public void screenShowsTheCallAndTicksWhileConnected() throws Exception {
        // A voice-call volume of 1 makes the screen show its low-volume toast.
        audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        long before = System.currentTimeMillis();
        call(NUMBER);
        assertEquals("Your call volume is low", ShadowToast.getTextOfLatestToast());
        assertEquals("0:00:00", text(view(R.id.textviewduration)));
        assertEquals(View.GONE, view(R.id.textviewConnectionFee).getVisibility());
        assertEquals(View.GONE, view(R.id.textviewCallingCharge).getVisibility());
        assertEquals("Measuring network quality…", text(view(R.id.call_quality_text)));
        assertEquals("Connected", text(view(R.id.textviewCallingState)));
        // The real sleep lets wall-clock time pass and idle runs the looper's ticks; the shown
        // duration only leaves 0:00:00 with both.
        Thread.sleep(1100);
        idle(1000);
        assertDurationTickedSince(before);
        // A call-state broadcast leaves the Connected text unchanged.
        send(new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"));
        assertEquals("Connected", text(view(R.id.textviewCallingState)));
    }

    @Test
    public void contactNameAndAvatarsAreShown() throws Exception {
        File small = bitmapFile("small.png", 4);
        File large = bitmapFile("large.png", 8);
        // The row's values fill the columns of the app's projection in order. The bitmap widths, 4
        // and 8, tell which avatar was shown.
        Contacts.row = new Object[]{"Alice", Uri.fromFile(small).toString(), Uri.fromFile(large).toString()};
        // Registers the fake provider under the contacts authority so that the app's contact
        // lookup reaches it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        call(NUMBER);
        assertEquals("Alice", text(view(R.id.number_or_name)));
        assertEquals(NUMBER, text(view(R.id.number)));
        assertEquals(View.VISIBLE, view(R.id.number).getVisibility());
        assertEquals(4, ((BitmapDrawable) ((ImageView) view(R.id.imageviewavatar)).getDrawable()).getBitmap().getWidth());
        // With show_LargeContactAvatars set, the recreated screen loads the 8-pixel bitmap
        // instead.
        app().preferences.putBoolean("show_LargeContactAvatars", true);
        controller.recreate();
        assertEquals(8, ((BitmapDrawable) ((ImageView) view(R.id.imageviewavatar)).getDrawable()).getBitmap().getWidth());
    }

    private File bitmapFile(String name, int size) throws Exception {
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider.
         */
        static Object[] row;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a lookup whose last path segment is NUMBER finds the contact; any other lookup
            // returns an empty cursor with the same columns.
            if (uri.getLastPathSegment().equals(NUMBER)) {
                cursor.addRow(row);
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void dtmfKeysGoToTheEngineAndTheNumberField() {
        call(NUMBER);
        view(R.id.imagebutton5).performClick();
        view(R.id.imagebuttonpound).performClick();
        // Each key is sent to the engine as a dtmf command and also appended to the number field.
        assertTrue(engineSince().containsAll(List.of("dtmf 5", "dtmf #")));
        assertEquals(NUMBER + "5#", text(view(R.id.number_or_name)));
    }

    @Test
    public void dtmfDigitReplacesTheSelectionAtTheCursor() {
        call(NUMBER);
        EditText field = view(R.id.number_or_name);
        field.requestFocus();
        // The selection from 2 to 4 covers "01"; typing 9 replaces it, giving "03" + "9" +
        // "234567" with the cursor at 3.
        field.setSelection(2, 4);
        view(R.id.imagebutton9).performClick();
        assertEquals("039234567", text(field));
        assertEquals(3, field.getSelectionStart());
        field.setSelection(1);
        // With a cursor and no selection, the key is inserted at position 1.
        view(R.id.imagebuttonstar).performClick();
        assertEquals("0*39234567", text(field));
    }

    @Test
    public void dialerPaneTogglesInPortraitOnly() {
        call(NUMBER);
        view(R.id.imagebuttondialer2).performClick();
        assertEquals(View.VISIBLE, view(R.id.dtmf_pane).getVisibility());
        assertEquals(View.GONE, view(R.id.callinfo).getVisibility());
        assertTrue(view(R.id.imagebuttondialer2).isSelected());
        view(R.id.imagebuttondialer2).performClick();
        assertEquals(View.GONE, view(R.id.dtmf_pane).getVisibility());
        // The qualifier stays set for the rest of the test, so the second call runs in landscape,
        // where the dialer button shows no pane.
        RuntimeEnvironment.setQualifiers("land");
        call(NUMBER);
        view(R.id.imagebuttondialer2).performClick();
        assertEquals(View.GONE, view(R.id.dtmf_pane).getVisibility());
    }

    @Test
    public void muteTogglesTheMicrophone() {
        // A volume of 5 avoids the volume-zero path of the mute button.
        audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        call(NUMBER);
        view(R.id.imagebuttonmicrophone).performClick();
        assertTrue(audio().isMicrophoneMute());
        assertTrue(view(R.id.imagebuttonmicrophone).isSelected());
        // The Tracker records the click together with its running count.
        assertTrue(Tracker.getInstance().events.contains("ActiveCall/MicrophoneOff/TotalClicks/1"));
        view(R.id.imagebuttonmicrophone).performClick();
        assertFalse(audio().isMicrophoneMute());
        assertFalse(view(R.id.imagebuttonmicrophone).isSelected());
    }

    @Test
    public void muteAtVolumeZeroAsksForTheMicrophone() {
        audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
        call(NUMBER);
        // At volume zero the mute click starts PermissionActivity instead of muting.
        view(R.id.imagebuttonmicrophone).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(audio().isMicrophoneMute());

        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
        assertFalse(permission.isFinishing());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once RECORD_AUDIO is granted and the result arrives, the permission activity finishes.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
    }

    private void bluetoothHeadset(boolean connected) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is enabled and reports the headset profile as connected or
        // disconnected.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void speakerTurnsBluetoothOffFirst() {
        bluetoothHeadset(true);
        // SCO is on before the call, so the Bluetooth button starts selected.
        audio().setBluetoothScoOn(true);
        call(NUMBER);
        assertTrue(view(R.id.imagebuttonbluetooth).isSelected());
        // Switching the speaker on also turns SCO off.
        view(R.id.imagebuttonspeaker).performClick();
        assertFalse(audio().isBluetoothScoOn());
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue(view(R.id.imagebuttonspeaker).isSelected());
        view(R.id.imagebuttonspeaker).performClick();
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void bluetoothButtonFollowsTheBluetoothState() {
        call(NUMBER);
        // Before bluetoothHeadset enables the shadow adapter, the button is hidden.
        assertEquals(View.GONE, view(R.id.linearLayoutBluetooth).getVisibility());
        bluetoothHeadset(false);
        // An enabled adapter without a headset is the NotClickable state: the button is visible
        // but disabled.
        send(new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED"));
        assertEquals(View.VISIBLE, view(R.id.linearLayoutBluetooth).getVisibility());
        assertFalse(view(R.id.imagebuttonbluetooth).isEnabled());

        bluetoothHeadset(true);
        // The system adapter broadcast alone, not the app's own one, is enough to enable the
        // button once a headset is connected.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(view(R.id.imagebuttonbluetooth).isEnabled());
        view(R.id.imagebuttonbluetooth).performClick();
        assertTrue(audio().isBluetoothScoOn());
        assertTrue(view(R.id.imagebuttonbluetooth).isSelected());
        view(R.id.imagebuttonbluetooth).performClick();
        assertFalse(audio().isBluetoothScoOn());
        assertFalse(view(R.id.imagebuttonbluetooth).isSelected());

        // The route-audio request broadcast turns SCO back on without a click.
        send(new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST"));
        assertTrue(audio().isBluetoothScoOn());
    }

    @Test
    public void endCallHangsUpOnceAndReturnsLater() {
        call(NUMBER);
        idle(0);
        view(R.id.fab_end_call).performClick();
        // The second click must not send another hangup.
        view(R.id.fab_end_call).performClick();
        idle(0);
        assertEquals(1, engineSince().stream().filter("hangup"::equals).count());
        assertEquals("Ended", text(view(R.id.textviewCallingState)));
        // The screen finishes between 1000 and 1600 ms after the call has ended.
        idle(1000);
        assertFalse(controller.get().isFinishing());
        idle(600);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void resumedAfterTheCallEndedReturns() {
        call(NUMBER);
        idle(0);
        controller.pause();
        // The call ends while the screen is paused; after resume the screen finishes within 1600
        // ms.
        app().callManager.hangUp();
        controller.resume();
        idle(1600);
        assertTrue(controller.get().isFinishing());
        // A call screen opened without a number also finishes.
        call(null);
        idle(1600);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void hideButtonGoesBack() {
        call(NUMBER);
        view(R.id.fab_hide_active_call).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void callTypeButtonSelectsTheNextType() {
        call(NUMBER);
        view(R.id.fab_selected_call_type).performClick();
        // Each click moves to the next call type and names it both in the button's description and
        // in a toast.
        assertEquals("Phone call", view(R.id.fab_selected_call_type).getContentDescription());
        assertEquals("Phone call", ShadowToast.getTextOfLatestToast());
        view(R.id.fab_selected_call_type).performClick();
        assertEquals("Internet call", view(R.id.fab_selected_call_type).getContentDescription());
    }

    @Test
    public void chargesSurviveRecreation() {
        call(NUMBER);
        send(new Intent("finerae.MobileVoip.BroadcastId.CHARGE").putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", "0.10").putExtra("solredor.MobileVoip.Value.CHARGE", "0.02/min"));
        assertEquals("0.10", text(view(R.id.textviewConnectionFee)));
        assertEquals(View.VISIBLE, view(R.id.textviewCallingCharge).getVisibility());
        // Recreation keeps both charges, and a later charge broadcast without a per-minute charge
        // hides that line.
        controller.recreate();
        assertEquals("0.10", text(view(R.id.textviewConnectionFee)));
        assertEquals("0.02/min", text(view(R.id.textviewCallingCharge)));
        send(new Intent("finerae.MobileVoip.BroadcastId.CHARGE").putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", "0.10"));
        assertEquals(View.GONE, view(R.id.textviewCallingCharge).getVisibility());
    }

    @Test
    public void qualityMapsToStars() {
        call(NUMBER);
        // Each pair is a QUALITY_INT and the expected stars: 0 gives 1, 3 gives 2, 6 gives 3, 9
        // gives 4, and 10 and above give 5.
        int[][] stars = {{0, 1}, {3, 2}, {6, 3}, {9, 4}, {10, 5}, {11, 5}};
        for (int[] pair : stars) {
            send(new Intent("finerae.MobileVoip.BroadcastId.QUALITY").putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", "net").putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", "Good").putExtra("solredor.MobileVoip.Value.QUALITY_INT", pair[0]));
            assertEquals(pair[1], ((RatingBar) view(R.id.call_quality_value)).getRating(), 0f);
        }
        assertEquals("Good", text(view(R.id.call_quality_text)));
        // A quality broadcast without a call-quality string hides the quality text.
        send(new Intent("finerae.MobileVoip.BroadcastId.QUALITY").putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", "net"));
        assertEquals(View.GONE, view(R.id.call_quality_text).getVisibility());
    }

    @Test
    public void headsetPlugOnAPhone() {
        call(NUMBER);
        view(R.id.imagebuttonspeaker).performClick();
        // On a phone, plugging a headset in turns the speaker off, and it stays off after an
        // unplug and a replug.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio().isSpeakerphoneOn());
        assertFalse(view(R.id.imagebuttonspeaker).isSelected());
        view(R.id.imagebuttonspeaker).performClick();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void headsetPlugOnATablet() {
        // sw600dp makes the device a tablet: unplugging turns the speaker on, and plugging in
        // turns it off while the button stays selected.
        RuntimeEnvironment.setQualifiers("sw600dp");
        call(NUMBER);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(audio().isSpeakerphoneOn());
        assertTrue(view(R.id.imagebuttonspeaker).isSelected());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(audio().isSpeakerphoneOn());
        assertTrue(view(R.id.imagebuttonspeaker).isSelected());
    }

    @Test
    public void proximityBlanksTheScreenWithoutAHeadset() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(sensor);
        long before = System.currentTimeMillis();
        call(NUMBER);
        View content = controller.get().findViewById(android.R.id.content);
        Thread.sleep(1100);
        // A distance of 0 reads as near and blanks the content view; 8 reads as far and shows it
        // again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0f}).build());
        assertEquals(View.INVISIBLE, content.getVisibility());
        idle(3000);
        // While the screen is blanked the duration does not update, even after 3000 ms of looper
        // time and the real second slept.
        assertEquals("0:00:00", text(view(R.id.textviewduration)));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{8f}).build());
        assertEquals(View.VISIBLE, content.getVisibility());
        idle(0);
        assertDurationTickedSince(before);

        ActiveCallFragment fragment = (ActiveCallFragment) controller.get().getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
        controller.pause();
        // The proximity listener is removed on pause and is not added again on resume while a
        // wired headset is on.
        assertFalse(shadowOf(sensors).hasListener(fragment.proximityListener));
        audio().setWiredHeadsetOn(true);
        controller.resume();
        assertFalse(shadowOf(sensors).hasListener(fragment.proximityListener));
    }

    @Test
    public void volumeChangesReachTheAudioController() {
        call(NUMBER);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 4));
        assertEquals(4, AudioController.getInstance().getVolume());
        // Once the activity is destroyed, a volume broadcast no longer reaches the
        // AudioController, which keeps 4.
        controller.pause().stop().destroy();
        send(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 2));
        assertEquals(4, AudioController.getInstance().getVolume());
    }
}
