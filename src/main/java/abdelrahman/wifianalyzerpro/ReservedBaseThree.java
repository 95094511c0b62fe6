/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package abdelrahman.wifianalyzerpro;

public abstract class ReservedBaseThree {
}
