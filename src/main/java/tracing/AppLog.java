/*
 * Static entry points that turn a tag and message into a TraceManager line at a fixed Android log
 * priority; d and logMessage both write at DEBUG.
 */
package tracing;

import android.util.Log;

/** The app's log: every line goes to the trace outputs of TraceManager. */
public class AppLog {
    public static void d(String tag, String message) {
        TraceManager.getInstance().trace(Log.DEBUG, tag, message);
    }

    public static void logMessage(String tag, String message) {
        TraceManager.getInstance().trace(Log.DEBUG, tag, message);
    }

    public static void logInfo(String tag, String message) {
        TraceManager.getInstance().trace(Log.INFO, tag, message);
    }

    public static void warn(String tag, String message) {
        TraceManager.getInstance().trace(Log.WARN, tag, message);
    }

    public static void logError(String tag, String message) {
        TraceManager.getInstance().trace(Log.ERROR, tag, message);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        // The stack trace follows the message on the next lines, all in one trace line, so every
        // output receives it as a single entry.
        TraceManager.getInstance().trace(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void logThrowable(String tag, Throwable throwable) {
        logException(tag, "", throwable);
    }
}
