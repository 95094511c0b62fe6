/*
 * Abstract class with an empty body and no members.
 */
package abdelrahman.wifianalyzerpro;

public abstract class ReservedBaseYellow {
}
