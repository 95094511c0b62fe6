/*
 * Empty abstract class with no members, so it holds nothing and cannot be instantiated.
 */
package abdelrahman.wifianalyzerpro;

public abstract class AppConstants {
}
