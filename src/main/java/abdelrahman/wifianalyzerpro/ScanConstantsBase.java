/*
 * Declares an empty abstract class with no members.
 */
package abdelrahman.wifianalyzerpro;

public abstract class ScanConstantsBase {
}
