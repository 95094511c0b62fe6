/*
 * An abstract type with no members, declared in the app's main package.
 */
package abdelrahman.wifianalyzerpro;

public abstract class WifiBase {
}
