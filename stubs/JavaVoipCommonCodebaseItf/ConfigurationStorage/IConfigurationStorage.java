/*
 * Stand-in for the VoIP engine library's configuration storage types (the engine itself cannot
 * be had here).
 */
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

import java.util.concurrent.atomic.AtomicLong;

public interface IConfigurationStorage {
    enum ApplicationType {
        Callmi,
        FreeCall
    }

    /** A number unique within this run of the app. */
    class CUniqueNr {
        private static final AtomicLong last = new AtomicLong(System.currentTimeMillis());
        public final String sNumber = Long.toString(last.incrementAndGet());
    }
}
