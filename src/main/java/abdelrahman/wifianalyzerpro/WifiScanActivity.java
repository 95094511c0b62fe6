/*
 * Base activity that keeps a list of AccessPoint objects updated from Wi-Fi scan results.
 * startScan asks WifiManager for a scan and refreshes the shared connection info; the SCAN_RESULTS
 * receiver then merges the results into networks, matching on SSID, BSSID and frequency, updating
 * levels of known entries, adding new ones and setting level 0 on entries whose scan count is 0.
 * The receiver is unregistered in onPause and registered again in onResume, and scanPending blocks
 * overlapping scans until results arrive or the activity pauses.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class WifiScanActivity extends Activity {

    private Intent stickyIntent;
    /**
     * Static, so shared by every instance and readable from isConnected without one.
     */
    static WifiInfo connectionInfo;
    static WifiManager wifiManager;
    ScanResultReceiver scanReceiver;
    boolean paused;
    boolean scanPending;
    public ArrayList networks;
    List scanResults;

    protected boolean scanActive;

    static boolean isConnected() {
        // Needs onCreate to have set wifiManager first; a network id of -1 means no configured
        // network is connected.
        if (wifiManager.isWifiEnabled() && connectionInfo != null) {
            return connectionInfo.getNetworkId() != -1;
        }
        return false;
    }

    public void startScan() {
        // Paused activities never start scans, and a second call before results arrive is ignored.
        if (!paused && !scanPending) {
            scanPending = true;
            wifiManager.startScan();
            connectionInfo = wifiManager.getConnectionInfo();
        }
    }

    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean skip = false;
            // Every known entry goes through markUnseen before merging; the final loop then sets
            // level 0 on entries whose getScanCount is 0.
            if (networks.size() > 0) {
                for (int s = 0; s < networks.size(); s++) {
                    ((AccessPoint) networks.get(s)).markUnseen();
                }
            }

            scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                int existingIndex;
                int size;
                if (networks.size() > 0) {
                    int existingIndex2 = 0;
                    int existingIndex3 = 0;
                    while (true) {
                        size = networks.size();
                        if (existingIndex2 >= size) {
                            break;
                        }
                        // An entry matches only when SSID, frequency and BSSID all agree, so one
                        // access point seen on two bands is kept as two entries.
                        if (((AccessPoint) networks.get(existingIndex2)).getSsid().equals(((ScanResult) scanResults.get(i)).SSID) && ((AccessPoint) networks.get(existingIndex2)).getFrequency() == ((ScanResult) scanResults.get(i)).frequency && ((AccessPoint) networks.get(existingIndex2)).getBssid().equals(((ScanResult) scanResults.get(i)).BSSID.toString())) {
                            existingIndex3 = existingIndex2;
                            skip = true;
                            break;
                        }
                        // When no entry matches the index ends as -1, but skip then stays false,
                        // so that index is never used.
                        existingIndex3 = -1;
                        existingIndex2++;
                    }
                    existingIndex = existingIndex3;
                } else {
                    existingIndex = -1;
                }
                if (skip) {
                    // skip is reset here so the next result starts out unmatched.
                    skip = false;
                    ((AccessPoint) networks.get(existingIndex)).setLevel(((ScanResult) scanResults.get(i)).level);
                } else {
                    // New entries take SSID, BSSID, capabilities, level, frequency, channel width
                    // and first centre frequency from the ScanResult.
                    networks.add(new AccessPoint(((ScanResult) scanResults.get(i)).SSID, ((ScanResult) scanResults.get(i)).BSSID, ((ScanResult) scanResults.get(i)).capabilities, ((ScanResult) scanResults.get(i)).level, ((ScanResult) scanResults.get(i)).frequency, ((ScanResult) scanResults.get(i)).channelWidth, ((ScanResult) scanResults.get(i)).centerFreq0));
                }
            }
            if (networks.size() > 0) {
                for (int i2 = 0; i2 < networks.size(); i2++) {
                    if (((AccessPoint) networks.get(i2)).getScanCount() == 0) {
                        ((AccessPoint) networks.get(i2)).setLevel(0);
                    }
                }
            }
            // Clearing the flag lets startScan request again.
            scanPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing; the insets listener puts the system bar sizes back as padding on
        // the content view so content is not drawn under the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content), (v, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return windowInsets;
                });

        scanPending = false;
        paused = false;
        networks = new ArrayList();
        // The service is obtained through the application context, since the static field outlives
        // the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
        connectionInfo = wifiManager.getConnectionInfo();
        scanReceiver = new ScanResultReceiver();

        IntentFilter filter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
        // registerReceiver returns the matching sticky broadcast if there is one, otherwise null.
        stickyIntent = registerReceiver(scanReceiver, filter);
    }

    @Override
    public void onPause() {
        paused = true;
        unregisterReceiver(scanReceiver);
        // Resetting here means a scan whose results arrive while paused cannot leave scanPending
        // stuck and block scans after resume.
        scanPending = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        IntentFilter filter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
        stickyIntent = registerReceiver(scanReceiver, filter);
        super.onResume();
    }

}
