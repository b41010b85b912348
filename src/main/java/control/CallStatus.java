/*
 * Declares the call states, each with the integer it carries in the call-state broadcast, and maps
 * an integer back to its state.
 */
package control;

public class CallStatus {
    /** The states a call passes through; the value is what the call-state broadcast carries. */
    public enum CallState {
        Idle(0),
        Calling(1),
        Connected(2),
        Ended(3);

        private final int value;

        CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallState fromValue(int value) {
            for (CallState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            // An unknown value, such as 7, falls back to Idle instead of failing.
            return Idle;
        }
    }
}
