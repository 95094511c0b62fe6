/*
 * Holds a single integer constant exposed as a public static field.
 */
package com.sollevia.ipscannerlib;

public abstract class ResourceIds {
    public static final int resourceId = 2131820547;
}
