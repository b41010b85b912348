/*
 * Reads the engine's test connection server, service processor, VoIP gateway and enforced codec
 * while holding the shared engine lock. It formats them as one multi-line text and shows that text
 * in a scrolling view. Each value is followed by " (overruled)" when its overrule flag is set.
 */
package app.debugsettings;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** An overview of the engine's current test settings: the three test servers and the codec. */
public class OverviewFragment extends SettingsBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder();
        // All four reads happen in one lock hold, so the text shows one consistent snapshot. The
        // finally releases the lock even if a getter or an append throws.
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor processor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway gateway = Connections.getInstance().GetTestVoipGateway();
            Media.TCodec codec = CallControl.getInstance().GetEnforcedCodec();
            // Example: address "a" with overrule_address true gives the line "Connection server: a
            // (overruled)". SSL and VTP share one flag, so a single marker follows both values. A
            // null codec prints "none".
            text.append("Custom server settings: ").append(server.use_custom_settings ? "on" : "off")
                    .append("\nConnection server: ").append(server.address).append(server.overrule_address ? " (overruled)" : "")
                    .append("\nPort: ").append(server.port).append(server.overrule_port ? " (overruled)" : "")
                    .append("\nVTP proxy: ").append(server.vtpProxy).append(server.overrule_vtpProxy ? " (overruled)" : "")
                    .append("\nSSL: ").append(server.ssl).append(", VTP: ").append(server.vtp).append(server.overrule_ssl_vtp ? " (overruled)" : "")
                    .append("\nService processor: ").append(processor.address).append(processor.overrule_address ? " (overruled)" : "")
                    .append("\nVoIP gateway: ").append(gateway.address).append(gateway.overrule_address ? " (overruled)" : "")
                    .append("\nEnforced codec: ").append(codec != null ? codec.getDescription() : "none");
        } finally {
            CLock.getInstance().myUnlock();
        }
        // The view is built after the lock is released, so no view work runs while the engine is
        // held.
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        // The ScrollView wrapper keeps the text readable when it runs past the screen height.
        ScrollView view = new ScrollView(getActivity());
        view.addView(textView);
        return view;
    }
}
