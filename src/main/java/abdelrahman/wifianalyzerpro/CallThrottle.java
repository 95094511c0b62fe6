/*
 * Static once-per-second gate: allowCall returns true only when more than 1000 ms have passed
 * since the last allowed call.
 */
package abdelrahman.wifianalyzerpro;

public abstract class CallThrottle {

    private static long lastCallMillis;

    public static boolean allowCall() {
        long now = System.currentTimeMillis();
        if (now - lastCallMillis > 1000) {
            lastCallMillis = now;
            return true; // call allowed
        }
        return false; // too soon, skip
    }
}
