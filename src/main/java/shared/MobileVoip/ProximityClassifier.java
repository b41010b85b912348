/*
 * Classifies a proximity sensor reading: a value below the near threshold, which is 5 or the
 * sensor's maximum range if smaller, means Hide, and anything else means Show.
 */
package shared.MobileVoip;

import android.hardware.SensorEvent;

/** Tells from a proximity reading whether the screen is to be hidden (near) or shown (far). */
public class ProximityClassifier {
    public enum Proximity {
        Hide,
        Show
    }

    private static final float NEAR_CM = 5f;

    public static Proximity classify(SensorEvent event) {
        float range = event.sensor != null ? event.sensor.getMaximumRange() : 0f;
        // Example: for a sensor with maximum range 1, a reading of 0 gives Hide and a reading of 1
        // gives Show. With a missing sensor or a zero range the threshold is 5.
        return event.values[0] < (range > 0f ? Math.min(range, NEAR_CM) : NEAR_CM) ? Proximity.Hide : Proximity.Show;
    }
}
