/*
 * Stand-in for the analytics service's tracker (an outside service): it keeps the events it is
 * given and sends nothing anywhere.
 */
package analytics;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private static final Tracker instance = new Tracker();
    public final List<String> events = new ArrayList<>();

    public static Tracker getInstance() {
        return instance;
    }

    public void trackEvent(String category, String action, String label, int value) {
        events.add(category + "/" + action + "/" + label + "/" + value);
    }
}
