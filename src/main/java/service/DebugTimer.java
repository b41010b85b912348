/*
 * Holds the debug timer's running flag. volatile makes a change made on one thread visible to
 * reads on others.
 */
package service;

/** The debug timer started from the debug settings screen. */
public class DebugTimer {
    private volatile boolean running;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
