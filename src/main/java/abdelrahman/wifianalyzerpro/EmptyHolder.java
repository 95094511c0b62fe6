/*
 * Abstract class that declares nothing, so it carries no state.
 */
package abdelrahman.wifianalyzerpro;

public abstract class EmptyHolder {
}
