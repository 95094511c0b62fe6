/*
 * Declares an empty abstract class with no fields or methods.
 */
package abdelrahman.wifianalyzerpro;

public abstract class EmptyStubOne {
}
