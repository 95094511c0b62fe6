/*
 * Runs the background scan behind new-device alerts and the Whois widget. doWork exits early
 * unless alerts are on or a widget exists, and unless the active network is Wi-Fi. It then blocks
 * in scanDevices until a DeviceScanner reports or times out. The result either seeds the known set
 * for the network, when none exists, or is filtered against it. The known set grows only after
 * NewDeviceDetector actually posts a notification. scheduleWork, cancelWork and cancelIfDisabled
 * manage a periodic job and a one-shot unique job under fixed names.
 */
package abdelrahman.wifianalyzerpro;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NewDeviceWatchWorker extends Worker {
    /**
     * Process-wide guard that keeps overlapping runs from scanning at the same time; a run that
     * loses the compareAndSet just reports success.
     */
    private static final AtomicBoolean scanInProgress = new AtomicBoolean(false);

    public NewDeviceWatchWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();

        try {
            boolean alertsEnabled = NewDeviceDetector.areAlertsEnabled(context);
            // Widget stats need the scan too, so the work continues with alerts off as long as a
            // widget instance exists.
            boolean widgetEnabled = WhoisWidget.hasWidgetInstances(context);

            if (!alertsEnabled && !widgetEnabled) {
                return ListenableWorker.Result.success();
            }

            if (!hasWifiTransport(context)) {
                return ListenableWorker.Result.success();
            }

            if (!scanInProgress.compareAndSet(false, true)) {
                return ListenableWorker.Result.success();
            }

            try {
                List<WhoisPrewarm.CachedDevice> devices = scanDevices(context);

                if (devices != null && !devices.isEmpty()) {
                    int newCount = 0;

                    // The first scan on a network only records a baseline, so nothing is reported
                    // as new and newCount stays 0.
                    if (!NewDeviceDetector.hasKnownDevices(context)) {
                        NewDeviceDetector.saveKnownDevices(context, devices);
                    } else {
                        List<WhoisPrewarm.CachedDevice> newDevices =
                            NewDeviceDetector.filterNewDevices(context, devices);
                        newCount = newDevices.size();
                        // Filtering still runs with alerts off so the widget gets a new-device
                        // count. Devices held back by the cooldown or quiet hours are not saved,
                        // so they count as new again on the next scan.
                        if (alertsEnabled && !newDevices.isEmpty()) {
                            if (NewDeviceDetector.notifyIfAllowed(context, newDevices)) {
                                NewDeviceDetector.saveKnownDevices(context, devices);
                            }
                        }
                    }

                    if (widgetEnabled) {
                        WhoisWidget.saveStats(context, devices.size(), newCount, currentSsid(context));
                    }
                }
            } finally {
                // Released in finally so an exception from scanning or saving cannot leave every
                // later run skipped.
                scanInProgress.set(false);
            }
        } catch (Throwable ignored) {
        }

        // Every path, including caught failures, reports success, so WorkManager never retries a
        // run; the next periodic run takes its place.
        return ListenableWorker.Result.success();
    }

    /**
     * Turns the listener-based DeviceScanner into a blocking call. onDevicesFound sets the result
     * and releases the latch, while onDevicesChanged only updates the result. After 25 seconds
     * without a final list, the latest partial list, or null, is returned.
     */
    private List<WhoisPrewarm.CachedDevice> scanDevices(Context context) {
        final AtomicReference<List<WhoisPrewarm.CachedDevice>> result =
            new AtomicReference<>(null);
        final CountDownLatch done = new CountDownLatch(1);

        DeviceScanner scanner = new DeviceScanner(context);
        scanner.startFullScan(new DeviceScanner.ScanListener() {
            @Override
            public void onProgress(int found, int total) {
            }

            @Override
            public void onDevicesFound(List<WhoisPrewarm.CachedDevice> devices) {
                result.set(devices);
                done.countDown();
            }

            @Override
            public void onDevicesChanged(List<WhoisPrewarm.CachedDevice> devices) {
                result.set(devices);
            }
        });

        try {
            done.await(25000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }

        try {
            // The scanner is stopped whether it finished or timed out, so a slow scan does not
            // keep running after the worker returns.
            scanner.stop();
        } catch (Throwable ignored) {
        }

        return result.get();
    }

    /**
     * Both requests need an unmetered network. KEEP leaves an existing 3-hour periodic schedule
     * untouched. REPLACE swaps any pending one-shot request for a fresh one, so a scan runs soon
     * after each call once the constraint is met.
     */
    static void scheduleWork(Context context) {
        try {
            Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

            PeriodicWorkRequest periodicRequest =
                new PeriodicWorkRequest.Builder(NewDeviceWatchWorker.class, 3L, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "new_device_watch",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest);

            OneTimeWorkRequest oneTimeRequest =
                new OneTimeWorkRequest.Builder(NewDeviceWatchWorker.class)
                    .setConstraints(constraints)
                    .build();

            WorkManager.getInstance(context).enqueueUniqueWork(
                "new_device_watch_now",
                ExistingWorkPolicy.REPLACE,
                oneTimeRequest);
        } catch (Throwable ignored) {
        }
    }

    static void cancelWork(Context context) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork("new_device_watch");
            WorkManager.getInstance(context).cancelUniqueWork("new_device_watch_now");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Work is cancelled only when neither alerts nor any widget instance still needs it.
     */
    static void cancelIfDisabled(Context context) {
        try {
            if (!NewDeviceDetector.areAlertsEnabled(context)
                && !WhoisWidget.hasWidgetInstances(context)) {
                cancelWork(context);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives false on no active network, a non-Wi-Fi transport or any exception, and doWork then
     * skips the run.
     */
    private static boolean hasWifiTransport(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }

            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null
                ? null
                : manager.getNetworkCapabilities(network);

            return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String currentSsid(Context context) {
        try {
            WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return "";
            }

            String ssid = wifiManager.getConnectionInfo().getSSID();
            if (ssid == null) {
                return "";
            }

            // Removes the double quotes the SSID is wrapped in, so a quoted Home becomes Home.
            if (ssid.length() >= 2
                && ssid.startsWith("\"")
                && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            // An empty name and these placeholder values all become an empty string, which is what
            // the widget stats receive.
            if (ssid.isEmpty()
                || ssid.equals("<unknown ssid>")
                || ssid.equals("0x")) {
                return "";
            }

            return ssid;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
