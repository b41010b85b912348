/*
 * Holds at most one UDP disruption, an immutable pair of delay and duration that each set replaces
 * whole.
 */
package service;

/** Test settings for the service; at present the UDP disruption of a test call. */
public class ServiceTestConfig {
    public static class UdpDisruption {
        private final int delay;
        private final int duration;

        UdpDisruption(int delay, int duration) {
            this.delay = delay;
            this.duration = duration;
        }

        public int getDelay() {
            return delay;
        }

        public int getDuration() {
            return duration;
        }
    }

    private UdpDisruption udpDisruption;

    /** Null when no disruption is set. */
    public UdpDisruption getUdpDisruption() {
        return udpDisruption;
    }

    /** Delay 0 and duration 0 clear the disruption. */
    public void setUdpDisruption(int delay, int duration) {
        // Example: (0, 0) clears the disruption, while (0, 500) or (500, 0) still keep one, since
        // only both zero clear it. No units or ranges are checked.
        udpDisruption = delay == 0 && duration == 0 ? null : new UdpDisruption(delay, duration);
    }
}
