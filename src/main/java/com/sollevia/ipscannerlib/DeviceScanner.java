/*
 * Runs a staged local-network scan and reports the results to a ScanListener. startScan must come
 * first: it stores the listener, configures the port-scan coordinator, builds the discovery and
 * ping-sweep streams, then subscribes to the sweep, whose hits are appended to the shared devices
 * list. When the sweep completes, devices on Android versions below 13 are pinged again, then
 * given MAC addresses from the ARP table and titles from a vendor lookup. On Android 13 and later
 * the discovery results are merged in instead, and untitled devices go to the port scan. The same
 * devices list object is passed to the coordinator and to each device-list callback.
 */
package com.sollevia.ipscannerlib;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.sollevia.ipscannerlib.arp.ARP;
import com.sollevia.ipscannerlib.model.Device;

import discovery.DiscoveryService;
import discovery.ServiceScanner;
import portscan.PortScanner;
import portscan.ScanCoordinator;
import macvendor.VendorDatabase;

import java.net.InetAddress;
import java.util.ArrayList;

public class DeviceScanner {
    /**
     * Static, so every DeviceScanner instance records its stage timings into this one logger.
     */
    public static WhosIsEnhancementLogger logger = new WhosIsEnhancementLogger();
    /**
     * When set (e.g. "127.0.0.1"), the sweep covers this address's /24 instead of the Wi-Fi one,
     * and discovery sends to this address instead of multicast groups.
     */
    public static volatile String targetAddressOverride;
    /**
     * Set by startScan before anything is subscribed; each callback in this class uses it, and the
     * coordinator is given it too.
     */
    private ScanListener listener;
    private IpRangeScanner ipScanner;
    private ServiceScanner serviceScanner;
    private ScanCoordinator portScanCoordinator;
    /**
     * Modules registered with addDiscoveryModule; startDiscovery gives each one the discovery
     * timeout and then passes the list to ServiceScanner.
     */
    private ArrayList discoveryModules = new ArrayList();
    private Context context;
    /**
     * The growing result list. The coordinator is given this same object, and the field is never
     * reassigned in this class, so later merges stay visible to it.
     */
    private volatile ArrayList devices = new ArrayList();
    /**
     * Replaced wholesale by each discovery emission, so only the most recent list is merged.
     */
    private ArrayList discoveredDevices = new ArrayList();
    private VendorDatabase vendorDatabase;
    private Observable ipScanObservable;
    private Observable discoveryObservable;
    public DeviceScanner(Context context) {
        this.context = context;
    }
    /**
     * Sweeps the /24 of the Wi-Fi address, or of targetAddressOverride when it is set. The stream
     * is only built here; no pings run until listenForIpScan subscribes.
     */
    private void startIpScan(int maxThreads, int timeout) {
        ipScanner = new IpRangeScanner(getLocalIpAddress(), maxThreads);
        ipScanObservable = ipScanner.scanSubnet(timeout);
        logger.startScanIpTimer();
    }

    /**
     * Applies the timeout to every registered module before ServiceScanner is built. The stream is
     * stored for onIpScanFinished, which subscribes to it only on Android 13 and later.
     */
    private void startDiscovery(int discoveryTimeout) {
        for (int i = 0; i < discoveryModules.size(); i++) {
            ((DiscoveryService)discoveryModules.get(i)).setTimeoutMillis(discoveryTimeout);
        }

        serviceScanner = new ServiceScanner(getLocalIpBytes(), discoveryModules);
        logger.startDiscoveryServiceTimer();
        discoveryObservable = serviceScanner.scan();
    }

    private void listenForIpScan(ArrayList portScanners) {

        // Each ping hit arrives through onNext and is appended to devices; completion stops the
        // sweep timer and moves on to the next stage.
        ipScanObservable.subscribe(new Observer() {
            @Override
            public void onComplete() {
                logger.endScanIpTimer();
                onIpScanFinished(portScanners);
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                addDevice((Device) o);
            }

            public void addDevice(Device newDevice) {
                synchronized (this) {
                    devices.add(newDevice);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Only the message of the sweep error is carried into the new Exception that is
                // reported.
                Exception exception = new Exception("Exception From Ip Address Scanner : " + e.getMessage());
                listener.onError(exception);
            }
        });
    }
    /**
     * Counts the per-device pings in createPingObservable that have finished. It is reset at each
     * subscription and incremented under the instance lock.
     */
    private volatile int pingedCount = 0;

    /**
     * Every port scanner gets the same timeout. The coordinator receives the listener and the
     * shared devices list, which holds its results.
     */
    private void initPortScanner(ArrayList portScanners, int scannerTimeout) {
        portScanCoordinator = new ScanCoordinator();
        for (int i = 0; i < portScanners.size(); i++) {
            ((PortScanner)portScanners.get(i)).setTimeout(scannerTimeout);
        }

        portScanCoordinator.setScanners(portScanners);
        portScanCoordinator.setListener(listener);
        portScanCoordinator.setResults(devices);
    }
    /**
     * Merges discovery data into devices and reports the merged list. It then port-scans only the
     * devices that still lack a title, timing that scan from this point.
     */
    private void runPortScan(ArrayList portScanners) {
        mergeDiscoveredDevices();
        listener.onDevicesDiscovered(devices);
        ArrayList unidentifedDevices = collectUntitledDevices();
        portScanCoordinator.setDevices(unidentifedDevices);
        logger.startPortScannerTimer();
        portScanCoordinator.startScan();
    }

    /**
     * Reports the sweep result first, then takes one of two paths depending on the OS version.
     */
    private void onIpScanFinished(ArrayList portScanners) {
        listener.onIpScanComplete(devices);

        if (isPreAndroid13()) {
            // retry(2) resubscribes up to twice on error. Each resubscription resets pingedCount
            // and pings every device again.
            createPingObservable().retry(2L).subscribe(new CompletableObserver() {
                @Override
                public void onComplete() {
                    // The ARP table is read only after all pings finish, because pinging a host
                    // makes the system resolve its MAC into that table.
                    ArrayList arpEntries = readArpTable();

                    copyMacAddresses(arpEntries);
                    resolveVendors();
                    listener.onScanComplete(devices);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onError(Throwable e) {
                    Exception exception = new Exception("Exception From pingOnAllAvailableDevices() : " + e.getMessage());
                    listener.onError(exception);
                }
            });
        } else {
            // Only on Android 13 and later is the discovery stream subscribed here, and only this
            // path reaches runPortScan.
            discoveryObservable.subscribe(new Observer() {
                @Override
                public void onComplete() {
                    logger.endDiscoveryServiceTimer();
                    runPortScan(portScanners);
                }

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {
                    // Each emission is a whole list that replaces the previous one.
                    setDiscoveredDevices((ArrayList) o);
                }

                public void setDiscoveredDevices(ArrayList discoveredDevices) {
                    DeviceScanner.this.discoveredDevices = discoveredDevices;
                }

                @Override
                public void onError(Throwable e) {

                    // Unlike the other error paths, the discovery error is forwarded without
                    // wrapping.
                    listener.onError(e);
                }
            });
        }
    }

    /**
     * Starts one thread per device. The thread for the last index waits until pingedCount equals
     * the device count and then completes. Example: with 3 devices, threads 0, 1 and 2 each ping
     * and then increment, and thread 2 waits for the count to reach 3.
     */
    private Completable createPingObservable() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) {
                pingedCount = 0;
                // With no devices no thread is started, so completion has to be signalled here or
                // the stream would never finish.
                if (devices.isEmpty()) {
                    e.onComplete();
                }
                for (int i = 0; i < devices.size(); i++) {
                    // Copied into an effectively final local so that the anonymous Runnable can
                    // capture it.
                    int finalLoopCount = i;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The count rises after pingHost returns, so it tracks threads whose
                            // pings have finished.
                            Device device = (Device) devices.get(finalLoopCount);
                            String ip = device.getIp();
                            pingHost(ip, 1000);
                            incrementPingCount();
                            // the last thread waits until every ping thread has finished
                            if (finalLoopCount == devices.size() - 1) {
                                while (pingedCount != devices.size()) { }
                                e.onComplete();

                            }
                        }
                    }).start();
                }
            }
        });
    }
    /**
     * Installs a global error handler. Errors of type UndeliverableException are dropped. Others go to the current
     * thread's uncaught-exception handler, or are dropped if that thread has none.
     */
    public static void installErrorHandler() {
        // Replaces any handler already installed, and it applies to all RxJava code in the
        // process.
        RxJavaPlugins.setErrorHandler(t -> {
            if (t instanceof UndeliverableException) {
                return;
            }

            Thread current = Thread.currentThread();
            if (current.getUncaughtExceptionHandler() != null) {
                current.getUncaughtExceptionHandler().uncaughtException(current, t);
            }
        });
    }
    /**
     * Synchronized because many ping threads increment at once; volatile alone would not make the
     * ++ atomic.
     */
    private synchronized void incrementPingCount() {
        pingedCount++;
    }
    /**
     * Loads the vendor database on first use only. If loading throws, the error is reported and
     * the loop below still queries the database.
     */
    private void resolveVendors() {
        if (vendorDatabase == null) {
            vendorDatabase = new VendorDatabase(context);

            try {
                vendorDatabase.load(context,true);
            } catch (Exception ex) {
                Exception exception = new Exception("Exception From MacAddressVendorLoopUp.class : " + ex.getMessage());
                listener.onError(exception);
            }
        }

        for (int i = 0; i < devices.size(); i++) {
            Device device = (Device) devices.get(i);
            // Only devices with a MAC and no title are looked up, so titles that came from other
            // sources are never replaced.
            if (!device.getMac().isEmpty() && device.getTitle().isEmpty()) {
                String vendor = vendorDatabase.findVendor(device.getMac());
                if (vendor != null && vendor.isEmpty() == false) {
                    // Keeps at most the first two space-separated words: "Alpha Beta Gamma Ltd"
                    // gives "Alpha Beta", and "Alpha" stays "Alpha".
                    String[] words = vendor.split(" ");
                    String title = "";
                    if (words.length > 1) {
                        title = words[0] + " " + words[1];
                    }else if(words.length == 1){
                        title = words[0];
                    }
                    device.setTitle(title);
                }
            }
        }
    }

    /**
     * Runs the system ping with 3 echo requests and a per-reply wait of maxTimeout/1000 whole
     * seconds, so 1000 gives -W 1. Returns true only when ping exits 0, and false on any
     * exception.
     */
    private Boolean pingHost(String ip, int maxTimeout) {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(
                    "ping -c 3 -W " + (maxTimeout / 1000) + " " + ip);
            int exitVal = proc.waitFor();
            return exitVal == 0;
        } catch (Exception e) {
            return Boolean.FALSE;
        } finally {
            // destroy also closes the process's streams.
            if (proc != null) proc.destroy();
        }
    }

    /**
     * For each ARP entry, the first device with the same IP takes its MAC, overwriting any earlier
     * value. Entries with no matching device are ignored.
     */
    private void copyMacAddresses(ArrayList arpEntries) {
        for (int i = 0; i < arpEntries.size(); i++) {
            for (int x = 0; x < devices.size(); x++) {
                if (((Device)arpEntries.get(i)).getIp().equals(((Device)devices.get(x)).getIp())) {
                    ((Device)devices.get(x)).setMac(((Device)arpEntries.get(i)).getMac());
                    break;
                }
            }
        }
    }
    /**
     * Only empty MAC and title fields are filled from the discovery results. Values already on a
     * device take precedence. Discovered devices with no match are appended.
     */
    private void mergeDiscoveredDevices() {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            // Declared outside the loop so that, after the loop, x equals devices.size() exactly
            // when no device matched.
            int x = 0;
            for (; x < devices.size(); x++) {
                if (((Device) devices.get(x)).getIp().equals(((Device) discoveredDevices.get(i)).getIp())) {
                    Device newDevice = (Device) devices.get(x);
                    if (newDevice.getMac().isEmpty()) {
                        newDevice.setMac(((Device) discoveredDevices.get(i)).getMac());
                    }

                    if (newDevice.getTitle().isEmpty()) {
                        newDevice.setTitle(((Device) discoveredDevices.get(i)).getTitle());
                    }

                    break;
                }
            }
            // Devices that answered discovery but not the ping sweep are kept too.
            if (x == devices.size()) {
                devices.add(discoveredDevices.get(i));
            }
        }
    }

    /**
     * Any failure while parsing yields an empty list, which leaves every MAC unchanged.
     */
    private ArrayList readArpTable() {
        try {
            ARP parser = new ARP();
            return parser.getDevices();
        } catch (Exception ex) {
        }

        return new ArrayList();
    }

    /**
     * Returns the target address setting when it is set, else the given address.
     */
    public static String targetOr(String address) {
        return targetAddressOverride != null ? targetAddressOverride : address;
    }

    /**
     * Gives the four address bytes for ServiceScanner. If the override fails to parse, it falls
     * back to the Wi-Fi address.
     */
    private byte[] getLocalIpBytes() {
        if (targetAddressOverride != null) {
            try {
                return InetAddress.getByName(targetAddressOverride).getAddress();
            } catch (Exception ignored) {
            }
        }
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();

        // The Wi-Fi int holds the first octet in its lowest byte: 0x0501A8C0 gives 192, 168, 1, 5.
        return new byte[] { (byte) (ip & 0xFF), (byte) (ip >> 8 & 0xFF),
                (byte) (ip >> 16 & 0xFF), (byte) (ip >> 24 & 0xFF) };
    }

    /**
     * The dotted address for IpRangeScanner. The fixed fallback is used only when no WifiManager
     * is returned.
     */
    private String getLocalIpAddress() {
        if (targetAddressOverride != null)
            return targetAddressOverride;
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
            return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return "192.168.1.1";
    }

    /**
     * Returns the same Device objects, not copies, so changes made to them also show in devices.
     */
    private ArrayList collectUntitledDevices() {
        ArrayList unidentifedDevices = new ArrayList();
        for (int i = 0; i < devices.size(); i++) {
            Device d = (Device) devices.get(i);
            if (d.getTitle().isEmpty()) {
                unidentifedDevices.add(d);
            }
        }

        return unidentifedDevices;
    }

    /**
     * TIRAMISU is API 33; below it, the ping-and-ARP path runs.
     */
    private boolean isPreAndroid13() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Each stop call does nothing when its component was never created, so this may be called
     * before startScan.
     */
    public void stopScanning() {
        stopIpScan();
        stopDiscovery();
        stopPortScan();
    }
    public void stopDiscovery() {
        if(serviceScanner!=null) {
            serviceScanner.shutdown();
        }
    }

    public void stopIpScan() {
        if (ipScanner != null) {
            ipScanner.shutdownExecutor();
        }
    }

    public void stopPortScan() {
        if (portScanCoordinator != null) {
            portScanCoordinator.stopAll();
        }
    }
    public void addDiscoveryModule(DiscoveryService module) {
        discoveryModules.add(module);
    }

    /**
     * The order matters. The listener must be stored before the coordinator is given it, and both
     * streams must exist before listenForIpScan subscribes, because the sweep's completion uses
     * the discovery stream. Modules must be added beforehand to receive the timeout.
     */
    public void startScan(ScanListener listener, int maxThreads, int ipScanTimeout, int discoveryTimeout, int portScanTimeout, ArrayList portScanners) {
        this.listener = listener;
        initPortScanner(portScanners, portScanTimeout);
        startDiscovery(discoveryTimeout);
        startIpScan(maxThreads, ipScanTimeout);
        listenForIpScan(portScanners);
    }
}
