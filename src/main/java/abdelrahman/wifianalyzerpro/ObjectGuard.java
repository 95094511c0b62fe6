/*
 * Throws ClassCastException for any non-null value; null passes silently.
 */
package abdelrahman.wifianalyzerpro;

public abstract class ObjectGuard {
	public static void rejectNonNull(Object value) {
		if (value != null) {
			throw new ClassCastException();
		}
	}
}
