/*
 * Records the arrival time of each scan-results broadcast in the activity's eventQueue, keeping
 * only the five newest, then passes that time to recordScanResults on the main thread; other
 * actions are ignored.
 */
package abdelrahman.wifianalyzerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

class WifiScanResultsReceiver extends BroadcastReceiver {
    final MainActivity activity;

    WifiScanResultsReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }
        long now = System.currentTimeMillis();
        // The append and trim run under the queue's lock, as one step for any code that also locks
        // it.
        synchronized (activity.eventQueue) {
            activity.eventQueue.addLast(now);
            while (activity.eventQueue.size() > 5) {
                activity.eventQueue.removeFirst();
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> activity.recordScanResults(now));
    }
}
