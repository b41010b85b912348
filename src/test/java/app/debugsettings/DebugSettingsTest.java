/*
 * Robolectric tests that open the app from its launcher intent, which shows DebugSettingsFragment
 * in MainActivity, and drive that screen through its views. Results are checked in the engine
 * singletons, the app's preferences and its helper objects, and restart() rebuilds the activity to
 * show which values persist. Several settings are written on pause and read on resume, so many
 * tests move the controller through those steps instead of only clicking.
 */
package app.debugsettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import audio.AudioManagerHelper;
import service.ServiceTestConfig;
import solredor.FreeCall.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import tracing.AppLog;

/** The debug settings screen, started from the launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsTest {
    private ActivityController<MainActivity> controller;

    /**
     * The engine singletons outlive a single test, so each test starts with no enforced codec and
     * no server, service processor or gateway overrides, whatever an earlier test set.
     */
    @Before
    public void resetEngine() {
        CallControl.getInstance().ResetEnforcedCodec();
        Connections.getInstance().SetTestConnectionServer(false, "", false, 0, false, "", false, false, false, false);
        Connections.getInstance().SetTestServiceProcessor(false, "", false);
        Connections.getInstance().SetTestVoipGateway(false, "", false);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, using the same launch
     * intent a home screen uses.
     */
    private MainActivity start() {
        MobileVoipApplication app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    private MobileVoipApplication app() {
        return (MobileVoipApplication) controller.get().getApplication();
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Destroys the activity and builds a new one, so any value seen afterwards must have been
     * stored outside the old views.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Runs the main looper's pending tasks; fragment transactions committed by clicks only take
     * effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsDebugSettings() {
        start();
        // The launcher intent puts the debug settings fragment in content_frame and its title in
        // the action bar.
        assertTrue(shown() instanceof DebugSettingsFragment);
        assertEquals("Debug Settings", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void displayLines() {
        start();
        // Robolectric's default screen is 320 x 470 px at 160 dpi, which is 2 by 2.9375 inches.
        // The diagonal is about 3.55 inches and is shown as 3.6.
        assertEquals("Resolution: 320 x 470 (3.6 inch)", ((TextView) view(R.id.Resolution)).getText().toString());
        assertEquals("Scale factor: 1.0 (MDPI)", ((TextView) view(R.id.ScaleFactor)).getText().toString());
        // At scale 1.0 the dp size equals the pixel size, and the smallest width of 320 gives
        // sw320dp.
        assertEquals("DPI: 160 ( sw320dp -> 320.0 x 470.0 )", ((TextView) view(R.id.PixelsPerInch)).getText().toString());
    }

    @Test
    public void densityBucketsTakeTheirUpperBound() {
        RuntimeEnvironment.setQualifiers("xhdpi");
        start();
        assertEquals("Scale factor: 2.0 (XHDPI)", ((TextView) view(R.id.ScaleFactor)).getText().toString());
        // 420 dpi is 420 / 160 = 2.625, which lies between XHDPI (2.0) and XXHDPI (3.0) and is
        // named after the upper bucket.
        RuntimeEnvironment.setQualifiers("420dpi");
        start();
        assertEquals("Scale factor: 2.625 (XXHDPI)", ((TextView) view(R.id.ScaleFactor)).getText().toString());
    }

    @Test
    public void echoCancellerIsShownAndStored() {
        // Echo canceller 0 is shown as the VCCB button; clicking Native stores 1, which survives
        // the restart.
        AudioManagerHelper.getInstance().setEchoCanceller(0);
        start();
        assertTrue(((RadioButton) view(R.id.RadioButton_EC_VCCB)).isChecked());
        view(R.id.RadioButton_EC_Native).performClick();
        assertEquals(1, AudioManagerHelper.getInstance().getEchoCanceller());
        restart();
        assertTrue(((RadioButton) view(R.id.RadioButton_EC_Native)).isChecked());
    }

    @Test
    public void audioMethodIsShownAndStored() {
        start();
        // With no method stored, the Unknown button is checked; SLES stores 1 and Java stores 0.
        assertTrue(((RadioButton) view(R.id.RadioButton_UnknownAudioMethode)).isChecked());
        view(R.id.RadioButton_SLESAudioMethode).performClick();
        assertEquals(1, AudioManagerHelper.getInstance().getAudioMethod());
        view(R.id.RadioButton_JavaAudioMethode).performClick();
        assertEquals(0, AudioManagerHelper.getInstance().getAudioMethod());
        restart();
        assertTrue(((RadioButton) view(R.id.RadioButton_JavaAudioMethode)).isChecked());
    }

    @Test
    public void codecIsEnforcedOnPauseAndShownOnResume() {
        start();
        Spinner spinner = view(R.id.Codec_spinner);
        assertEquals(Media.getInstance().GetSupportedCodecs().size(), spinner.getCount());
        view(R.id.Codec_checkbox).performClick();
        spinner.setSelection(2);
        // The enforced codec is written only on pause, from the checkbox and the spinner position.
        controller.pause();
        Media.TCodec enforced = CallControl.getInstance().GetEnforcedCodec();
        assertEquals(((Media.TCodec) Media.getInstance().GetSupportedCodecs().get(2)).getCodec(), enforced.getCodec());
        // Moving the spinner while paused is undone by resume, which reads the enforced codec back
        // into the view.
        spinner.setSelection(0);
        controller.resume();
        assertTrue(((CheckBox) view(R.id.Codec_checkbox)).isChecked());
        assertEquals(2, spinner.getSelectedItemPosition());

        view(R.id.Codec_checkbox).performClick();
        // Unchecking the box and pausing clears the enforced codec to null.
        controller.pause();
        assertNull(CallControl.getInstance().GetEnforcedCodec());
    }

    @Test
    public void recordMicIsStoredAndRestored() {
        start();
        view(R.id.RecordMic_checkbox).performClick();
        // The value is stored at once on click, without waiting for pause.
        assertTrue(app().preferences.getBoolean("EnableMicRecording", false));
        restart();
        assertTrue(((CheckBox) view(R.id.RecordMic_checkbox)).isChecked());
    }

    @Test
    public void traceLinesReachLogCatAndFile() throws Exception {
        start();
        AppLog.logInfo("TRACETEST", "to logcat");
        // LogCat tracing is on by default, so the first line reaches the shadow log once.
        assertEquals(1, ShadowLog.getLogsForTag("TRACETEST").size());
        view(R.id.checkbox_logcattrace).performClick();
        view(R.id.checkbox_filetrace).performClick();
        AppLog.logInfo("TRACETEST", "to file");
        // With logcat switched off, the second line leaves the logcat count at 1 but lands in
        // trace.log with its priority letter and tag.
        assertEquals(1, ShadowLog.getLogsForTag("TRACETEST").size());
        String file = new String(Files.readAllBytes(new File(app().getFilesDir(), "trace.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(file, file.contains("I/TRACETEST: to file"));
        restart();
        assertFalse(((CheckBox) view(R.id.checkbox_logcattrace)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkbox_filetrace)).isChecked());
    }

    @Test
    public void traceLinesReachTheNetworkAddress() throws Exception {
        // Port 0 asks for any free port on the loopback address. The timeout makes receive throw
        // instead of hanging if no datagram arrives.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(5000);
            start();
            ((EditText) view(R.id.edittext_networktraces_adress)).setText("127.0.0.1");
            ((EditText) view(R.id.edittext_networktraces_port)).setText(Integer.toString(receiver.getLocalPort()));
            // The address and port are typed before the click because enabling is refused while
            // either field is empty.
            view(R.id.checkbox_networktrace).performClick();
            assertTrue(app().preferences.getBoolean("NetworkTraces_enabled", false));
            AppLog.logInfo("NETTEST", "over udp");
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            // Other trace lines the app writes arrive here too, so datagrams are read until this
            // one shows up.
            do {
                receiver.receive(packet);
            } while (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains("I/NETTEST: over udp"));
            view(R.id.checkbox_networktrace).performClick();
            assertFalse(app().preferences.getBoolean("NetworkTraces_enabled", true));
        }
    }

    @Test
    public void networkTraceRefusesEmptyAddressOrPort() {
        start();
        view(R.id.checkbox_networktrace).performClick();
        // Enabling with an empty address field shows a toast and leaves the box unchecked.
        assertEquals("Before enabling network traces fill in the IP-adress field", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) view(R.id.checkbox_networktrace)).isChecked());
        ((EditText) view(R.id.edittext_networktraces_adress)).setText("127.0.0.1");
        ((EditText) view(R.id.edittext_networktraces_port)).setText("");
        view(R.id.checkbox_networktrace).performClick();
        assertEquals("Before enabling network traces fill in the port field", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) view(R.id.checkbox_networktrace)).isChecked());
        assertFalse(app().preferences.getBoolean("NetworkTraces_enabled", false));
        // The typed address is stored even though enabling was refused for the empty port.
        assertEquals("127.0.0.1", app().preferences.getString("NetworkTraces_IP", ""));
    }

    @Test
    public void serverOverridesFollowTheEnablingRule() {
        start();
        int[] boxes = {R.id.Input_Address_checkbox, R.id.Input_Port_checkbox, R.id.Input_Address_SP_checkbox, R.id.Input_Gateway_checkbox, R.id.Input_VTP_Proxy_checkbox, R.id.Input_SSL_VTP_checkbox};
        // The six override boxes stay disabled until the custom settings box is checked.
        for (int id : boxes) {
            assertFalse(view(id).isEnabled());
        }
        view(R.id.use_custom_settings_checkbox).performClick();
        for (int id : boxes) {
            assertTrue(view(id).isEnabled());
        }
        // Each field also needs its own box: the address field stays disabled until
        // Input_Address_checkbox is checked, and the SSL box until Input_SSL_VTP_checkbox is.
        assertFalse(view(R.id.Input_Address).isEnabled());
        assertFalse(view(R.id.SSL_checkbox).isEnabled());
        view(R.id.Input_Address_checkbox).performClick();
        view(R.id.Input_SSL_VTP_checkbox).performClick();
        assertTrue(view(R.id.Input_Address).isEnabled());
        assertTrue(view(R.id.SSL_checkbox).isEnabled());
        assertTrue(view(R.id.VTP_checkbox).isEnabled());
        // Unchecking custom settings disables the fields again but keeps each box's checked state.
        view(R.id.use_custom_settings_checkbox).performClick();
        assertFalse(view(R.id.Input_Address).isEnabled());
        assertFalse(view(R.id.VTP_checkbox).isEnabled());
        assertTrue(((CheckBox) view(R.id.Input_Address_checkbox)).isChecked());
    }

    @Test
    public void serverOverridesAreReadOnResumeAndWrittenOnPause() {
        // Overrides set in the engine before start must appear in the fields once the fragment has
        // resumed.
        Connections.getInstance().SetTestConnectionServer(true, "sip.test", true, 5060, false, "proxy.test", false, true, false, true);
        Connections.getInstance().SetTestVoipGateway(true, "gw.test", true);
        start();
        assertEquals("sip.test", ((EditText) view(R.id.Input_Address)).getText().toString());
        assertEquals("5060", ((EditText) view(R.id.Input_Port)).getText().toString());
        assertTrue(((CheckBox) view(R.id.SSL_checkbox)).isChecked());
        assertTrue(view(R.id.Input_Gateway).isEnabled());
        assertFalse(view(R.id.Input_Port).isEnabled());

        ((EditText) view(R.id.Input_Port)).setText("0x1F40");
        ((EditText) view(R.id.Input_Address_SP)).setText("sp.test");
        view(R.id.Input_Address_SP_checkbox).performClick();
        controller.pause();
        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        // The typed port 0x1F40 is read as hex: 1*4096 + 15*256 + 4*16 = 8000, the value written
        // on pause.
        assertEquals(8000, server.port);
        assertEquals("sip.test", server.address);
        assertEquals("sp.test", Connections.getInstance().GetTestServiceProcessor().address);
        assertTrue(Connections.getInstance().GetTestServiceProcessor().overrule_address);
        assertEquals("gw.test", Connections.getInstance().GetTestVoipGateway().address);

        controller.resume();
        ((EditText) view(R.id.Input_Port)).setText("");
        ((EditText) view(R.id.Input_Address)).setText("sip2.test");
        // An empty port field leaves the stored 8000 in place, while the address change is still
        // written.
        controller.pause();
        assertEquals(8000, Connections.getInstance().GetTestConnectionServer().port);
        assertEquals("sip2.test", Connections.getInstance().GetTestConnectionServer().address);
    }

    @Test
    public void udpDisruptionSetClearAndBadInput() {
        start();
        ServiceTestConfig config = app().serviceTest;
        ((EditText) view(R.id.inputSetUdpDiruptionDelay)).setText("0x10");
        ((EditText) view(R.id.inputSetUdpDiruptionDuration)).setText("20");
        // The delay 0x10 is read as hex, giving 16.
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        assertEquals(16, config.getUdpDisruption().getDelay());
        assertEquals(20, config.getUdpDisruption().getDuration());
        ((EditText) view(R.id.inputSetUdpDiruptionDelay)).setText("ten");
        // A value that does not parse leaves the stored delay at 16.
        view(R.id.ButtonetUdpDiruptionSet).performClick();
        assertEquals(16, config.getUdpDisruption().getDelay());
        // Pause and resume reload the fields from the stored disruption, so the field shows 16
        // instead of the typed text.
        controller.pause().resume();
        assertEquals("16", ((EditText) view(R.id.inputSetUdpDiruptionDelay)).getText().toString());
        view(R.id.ButtonetUdpDiruptionClear).performClick();
        assertNull(config.getUdpDisruption());
        // With the disruption cleared, resume shows 0 in the duration field.
        controller.pause().resume();
        assertEquals("0", ((EditText) view(R.id.inputSetUdpDiruptionDuration)).getText().toString());
    }

    @Test
    public void debugTimerRunsForTheEnteredTime() {
        start();
        // With the time field empty, the timer does not start.
        view(R.id.ButtonTimerStart).performClick();
        assertFalse(app().debugTimer.isRunning());
        ((EditText) view(R.id.inputSetTime)).setText("500");
        view(R.id.ButtonTimerStart).performClick();
        assertTrue(app().debugTimer.isRunning());
        // This is looper time, not wall time: the 500 ms timer is still running at 400 ms and has
        // stopped by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(app().debugTimer.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertFalse(app().debugTimer.isRunning());
    }

    @Test
    public void overviewOpensInThePaneAndBackReturns() {
        // The overruled gateway set here is expected to appear in the overview text.
        Connections.getInstance().SetTestVoipGateway(true, "gw.overview", true);
        start();
        view(R.id.ButtonShowOverview).performClick();
        idle();
        assertTrue(shown() instanceof OverviewFragment);
        assertTrue(((TextView) ((android.view.ViewGroup) shown().getView()).getChildAt(0)).getText().toString().contains("VoIP gateway: gw.overview (overruled)"));
        // Back pops the overview and restores the debug settings title.
        controller.get().onBackPressed();
        idle();
        assertTrue(shown() instanceof DebugSettingsFragment);
        assertEquals("Debug Settings", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void eventListShowsTheTraceNewestFirst() {
        start();
        AppLog.logInfo("EVENTS", "first");
        AppLog.logInfo("EVENTS", "second");
        view(R.id.ButtonShowEventList).performClick();
        idle();
        assertTrue(shown() instanceof EventListFragment);
        // The event list opens with ListType 0 and a non-empty ClientId in its arguments.
        assertEquals(0, shown().getArguments().getInt("ListType", -1));
        assertFalse(shown().getArguments().getString("ClientId").isEmpty());
        ListView list = (ListView) shown().getView();
        // Newest first: the later line sits at position 1 and the earlier one at position 2.
        assertTrue(list.getItemAtPosition(1).toString().endsWith("I/EVENTS: second"));
        assertTrue(list.getItemAtPosition(2).toString().endsWith("I/EVENTS: first"));
    }

    @Test
    public void testAudioRunsTheEngineSelfTest() {
        start();
        int runs = CJavaVoipCommonCodebaseItf.getInstance().GetTestRuns();
        view(R.id.ButtonTestAudio).performClick();
        // Each click runs the engine's self-test once, as counted by GetTestRuns.
        assertEquals(runs + 1, CJavaVoipCommonCodebaseItf.getInstance().GetTestRuns());
    }

    @Test
    public void javaCrashThrows() {
        start();
        // The exception thrown by the click propagates out of performClick.
        assertThrows(RuntimeException.class, () -> view(R.id.JavaCrash).performClick());
    }

    @Test
    public void backPopsAChildFragmentFirst() {
        start();
        DebugSettingsFragment fragment = (DebugSettingsFragment) shown();
        // With no child back stack, the fragment returns false and leaves back handling to its
        // host.
        assertFalse(fragment.onBackPressed());
        fragment.getChildFragmentManager().beginTransaction().add(new Fragment(), "child").addToBackStack(null).commit();
        idle();
        // A child on the back stack is popped first and true is returned; idle applies the pop.
        assertTrue(fragment.onBackPressed());
        idle();
        assertEquals(0, fragment.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void mainPaneHidesAndShows() {
        start();
        DebugSettingsFragment fragment = (DebugSettingsFragment) shown();
        fragment.hideMainPane();
        assertEquals(View.GONE, view(R.id.main_pane).getVisibility());
        fragment.showMainPane();
        assertEquals(View.VISIBLE, view(R.id.main_pane).getVisibility());
    }
}
