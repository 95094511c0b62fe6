/*
 * Empty abstract class with no members, state or behavior.
 */
package abdelrahman.wifianalyzerpro;

public abstract class AbstractStubM {}
