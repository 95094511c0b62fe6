/*
 * An empty abstract base type that declares no fields or methods.
 */
package com.sollevia.ipscannerlib;

public abstract class ScanStageBase {
}
