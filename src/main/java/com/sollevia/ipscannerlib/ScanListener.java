/*
 * Callbacks a scan reports to: the device list at the end of each stage, plus any error from the
 * scanning stages.
 */
package com.sollevia.ipscannerlib;

import com.sollevia.ipscannerlib.model.Device;

import java.util.ArrayList;

public interface ScanListener {

    public void onDevicesDiscovered(ArrayList<Device> devices);

    public void onIpScanComplete(ArrayList<Device> devices);

    public void onScanComplete(ArrayList<Device> devices);
    public void onError( Throwable throwable);
}
