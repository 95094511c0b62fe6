package com.sollevia.ipscannerlib;

import java.util.ArrayList;

/**
 * Every list passed in is the scanner's own devices list, not a copy.
 */
public interface ScanListener {

    public void onDevicesDiscovered(ArrayList devices);

    public void onIpScanComplete(ArrayList devices);

    public void onScanComplete(ArrayList devices);
    public void onError( Throwable throwable);
}
