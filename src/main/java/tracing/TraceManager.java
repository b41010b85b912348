/*
 * Sends each trace line to logcat, a bounded in-memory list, an appended file and UDP. The update
 * methods copy the preferences into volatile fields, which trace reads on any thread. Until those
 * methods run, logcat is on and the file and network outputs are off. Network sends are queued to
 * one background thread, and only that thread touches the socket.
 */
package tracing;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import control.Preferences;

import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Sends every trace line to the outputs switched on in the preferences: logcat, the trace file in
 * the app's files folder, and UDP datagrams to the network trace address and port. The newest
 * lines are also kept for the event list.
 */
public class TraceManager {
    private static final TraceManager instance = new TraceManager();
    private static final int MAX_EVENTS = 500;

    /**
     * Holds the newest line at the head and at most MAX_EVENTS entries, and is guarded by its own
     * monitor.
     */
    private final LinkedList<String> events = new LinkedList<>();
    /**
     * A single daemon thread keeps datagrams in call order and does not hold the process open.
     */
    private final ExecutorService networkSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NetworkTraces");
        thread.setDaemon(true);
        return thread;
    });
    private DatagramSocket socket;
    private volatile boolean logCat = true;
    private volatile File traceFile;
    private volatile String networkAddress;
    private volatile int networkPort;

    public static TraceManager getInstance() {
        return instance;
    }

    private static Preferences preferences() {
        return MobileVoipApplication.instance.preferences;
    }

    public void updateLogCatTraces() {
        logCat = preferences().getBoolean("LogCatTraces_enabled", true);
    }

    public void updateFileTraces() {
        traceFile = preferences().getBoolean("FileTraces_enabled", false) ? new File(MobileVoipApplication.instance.getFilesDir(), "trace.log") : null;
    }

    public void updateNetworkTraces() {
        String address = preferences().getString("NetworkTraces_IP", "");
        networkPort = preferences().getInt("NetworkTraces_port", 7600);
        // Network tracing is on only when it is enabled and the address is non-empty. The port is
        // read either way and defaults to 7600.
        networkAddress = preferences().getBoolean("NetworkTraces_enabled", false) && !address.isEmpty() ? address : null;
    }

    /** The kept lines, newest first. */
    public List<String> getEvents() {
        synchronized (events) {
            // Returns a copy, so callers can iterate while other threads keep tracing.
            return new ArrayList<>(events);
        }
    }

    void trace(int priority, String tag, String message) {
        if (logCat) {
            Log.println(priority, tag, message);
        }
        // A new SimpleDateFormat per call keeps that non-thread-safe formatter out of shared
        // state. The letter index is priority minus Log.VERBOSE (2): INFO is 4, which gives index
        // 2 and the letter 'I'. Priorities outside 2 to 7 throw.
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + message;
        synchronized (events) {
            events.addFirst(line);
            if (events.size() > MAX_EVENTS) {
                events.removeLast();
            }
        }
        // The fields are read once into locals, so one line uses one consistent file and address
        // even if the preferences change meanwhile.
        File file = traceFile;
        if (file != null) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                // Failures go straight to Log rather than through trace, so a broken output cannot
                // recurse into itself.
                Log.e("TraceManager", "file trace failed", e);
            }
        }
        final String address = networkAddress;
        final int port = networkPort;
        if (address != null) {
            // Host lookup and sending happen off the calling thread, with the line, address and
            // port as captured here.
            networkSender.execute(() -> send(address, port, line));
        }
    }

    private void send(String address, int port, String line) {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            byte[] data = line.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(address, port)));
        } catch (IOException | IllegalArgumentException e) {
            Log.e("TraceManager", "network trace failed", e);
        }
    }
}
