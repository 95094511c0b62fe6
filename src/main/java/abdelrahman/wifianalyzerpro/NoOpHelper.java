/*
 * Provides a static method whose body does nothing when called.
 */
package abdelrahman.wifianalyzerpro;

public abstract class NoOpHelper {

    public static void doNothing() {
    }

}
