/*
 * Writes DEBUG lines through AppLog: begin and end markers named after the calling method, and
 * lines tagged with an owner's class name.
 */
package tracing;

/** Marks traced sections and owner-tagged lines in the app's trace. */
public class DebugTrace {
    private static final String TAG = "DebugTrace";

    public static void begin() {
        AppLog.d(TAG, "begin " + caller());
    }

    public static void end() {
        AppLog.d(TAG, "end " + caller());
    }

    public static void log(Object owner, String message) {
        AppLog.d(owner.getClass().getName(), message);
    }

    private static String caller() {
        // Index 0 is caller() and 1 is begin or end, so index 2 is the method that called them.
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getClassName() + "." + element.getMethodName();
    }
}
