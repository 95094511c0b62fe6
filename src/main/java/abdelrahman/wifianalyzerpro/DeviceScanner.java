/*
 * Runs a network device scan on top of the library scanner and reports named devices to a
 * ScanListener on the main thread. start resets state, reads the gateway and local IPs from Wi-Fi
 * info, arms a 45-second timeout and starts the engine. In the first pass every engine callback
 * merges devices; advancePhase then restarts the engine for a second pass that only merges
 * onScanComplete results. After that, a full scan finishes at once, while a normal scan first runs
 * ranked name lookups on a thread pool. Names compete through namePriorities and deviceNames under
 * this object's monitor, and finishScan publishes the final list once and releases the engine and
 * multicast lock.
 */
package abdelrahman.wifianalyzerpro;

import discovery.AirplayDiscoveryService;
import discovery.MdnsDiscoveryService;
import discovery.OnvifDiscoveryService;
import discovery.PrinterDiscoveryService;
import discovery.RealtimeStreamingDiscoveryService;
import discovery.SsdpDiscoveryService;
import discovery.UpnpTableDiscoveryService;

import portscan.AppleDeviceScanner;
import portscan.GenericPortScanner;
import portscan.IpCameraScanner;
import portscan.WindowsPcScanner;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.sollevia.ipscannerlib.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceScanner {

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private com.sollevia.ipscannerlib.DeviceScanner scanner;
    private WifiManager.MulticastLock multicastLock;
    private ScanListener listener;
    /**
     * Set by stop and read from pool threads and posted runnables. Once it is true, queued lookups
     * skip their work and posted listener calls return without calling the listener.
     */
    private volatile boolean cancelled;
    /**
     * Set inside publish(true) under the monitor, so the final list is delivered at most once per
     * start. startEngine, advancePhase and finishScan return early when it is set.
     */
    private volatile boolean finished;
    /**
     * Is false during the first engine pass and true from the second pass on. It decides which
     * engine callbacks merge devices and which branch advancePhase takes.
     */
    private boolean discovering;
    /**
     * Holds the device count from the last first-pass update. Second-pass updates publish only
     * while currentDeviceCount is at least this value.
     */
    private int lastDeviceCount;
    private int currentDeviceCount;
    private boolean fullScan;
    private ExecutorService executor;
    /**
     * Counts lookup tasks that have not yet ended. The task that brings it to zero calls
     * finishScan.
     */
    private AtomicInteger pendingTasks;
    private final ArrayList<Device> devices = new ArrayList<>();
    /**
     * Holds the priority of the name kept in deviceNames for each ip, where higher wins. The
     * values used here are 1 for a title that is only a known device type, 2 for a vendor or
     * port-based guess, 3 to 5 for lookups, 5 for other titles, and 6 for names DeviceTypeDetector
     * recognizes.
     */
    private final HashMap<String, Integer> namePriorities = new HashMap<>();
    private final HashMap<String, String> deviceNames = new HashMap<>();
    private ArrayList portScanners;
    /**
     * Written from pool threads and read by buildResults. When it is non-blank, it replaces the
     * name of the device whose ip equals gatewayIp.
     */
    private volatile String gatewayName = null;
    private String gatewayIp = "", localIp = "";

    /**
     * Posted 45 s after start. If the scan has not finished by then, finishScan publishes whatever
     * has been merged so far.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finishScan();
        }
    };

    public interface ScanListener {
        void onProgress(int phase, int devicesFound);

        void onDevicesFound(List<WhoisPrewarm.CachedDevice> devices);

        void onDevicesChanged(List<WhoisPrewarm.CachedDevice> devices);
    }

    public DeviceScanner(Context context) {
        appContext = context.getApplicationContext();
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void startScan(ScanListener listener) {
        start(listener, false);
    }

    public void startFullScan(ScanListener listener) {
        start(listener, true);
    }

    /**
     * Cancels the scan. It drops the timeout, interrupts running lookups through shutdownNow, and
     * frees the engine and multicast lock. Listener calls posted afterwards see cancelled and
     * return.
     */
    public void stop() {
        cancelled = true;
        mainHandler.removeCallbacks(timeoutTask);
        if (executor != null) {
            try {
                executor.shutdownNow();
            } catch (Throwable ignored) {
            }
            executor = null;
        }
        cleanup();
    }

    private void start(ScanListener listener, boolean fullScan) {
        this.listener = listener;
        this.fullScan = fullScan;
        this.cancelled = false;
        this.finished = false;
        this.discovering = false;
        this.lastDeviceCount = 0;
        this.currentDeviceCount = 0;
        this.gatewayName = null;
        this.devices.clear();
        this.namePriorities.clear();
        this.deviceNames.clear();

        // Gateway and local addresses come from the DHCP and connection info, and Formatter turns
        // each int into dotted form. If this fails, the values from an earlier start remain, which
        // are initially empty strings.
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                DhcpInfo dhcp = wm.getDhcpInfo();
                if (dhcp != null) gatewayIp = Formatter.formatIpAddress(dhcp.gateway);
                localIp = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            }
        } catch (Throwable ignored) {
        }
        if (gatewayIp == null) gatewayIp = "";
        if (localIp == null) localIp = "";
        // With the scan pointed at a test address, the gateway lookups go there too.
        if (com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride != null) gatewayIp = com.sollevia.ipscannerlib.DeviceScanner.targetAddressOverride;

        // A fresh list of port scanners is built on each start and handed to the engine on every
        // startEngine call.
        portScanners = new ArrayList<>();
        portScanners.add(new AppleDeviceScanner());
        portScanners.add(new WindowsPcScanner());
        portScanners.add(new IpCameraScanner());
        portScanners.add(new GenericPortScanner());

        notifyProgress(0, 0);
        // Hard limit for the whole scan.
        mainHandler.postDelayed(timeoutTask, 45000L);
        startEngine();
    }

    /**
     * During the first pass, every merge publishes and records the count. During the second pass,
     * a merge publishes only if the count has not fallen below that recorded value.
     */
    private void onDeviceUpdate() {
        if (discovering) {
            currentDeviceCount = devices.size();
            if (currentDeviceCount >= lastDeviceCount) {
                publish(false);
            }
        } else {
            lastDeviceCount = devices.size();
            publish(false);
        }
    }

    /**
     * Builds a new engine with seven discovery modules, takes the multicast lock and starts
     * scanning. It is called from start, and again 1 s after the first pass ends.
     */
    private void startEngine() {
        if (
                cancelled || finished
        ) {
            return;
        }
        try {

            com.sollevia.ipscannerlib.DeviceScanner.installErrorHandler();

            scanner = new com.sollevia.ipscannerlib.DeviceScanner(appContext);
            scanner.addDiscoveryModule(new AirplayDiscoveryService());
            scanner.addDiscoveryModule(new PrinterDiscoveryService());
            scanner.addDiscoveryModule(new RealtimeStreamingDiscoveryService());
            scanner.addDiscoveryModule(new SsdpDiscoveryService(true));
            scanner.addDiscoveryModule(new UpnpTableDiscoveryService());
            scanner.addDiscoveryModule(new MdnsDiscoveryService());
            scanner.addDiscoveryModule(new OnvifDiscoveryService());
            acquireMulticastLock();
        } catch (Throwable t) {
            // If the engine cannot be built, the listener gets an empty list straight away.
            notifyEmpty();
            return;
        }
        try {
            scanner.startScan(new com.sollevia.ipscannerlib.ScanListener() {
                                  @Override
                                  public void onDevicesDiscovered(ArrayList<Device> devs) {
                                      // Discovery and IP-scan results merge only during the first
                                      // pass; in the second, only onScanComplete adds devices.
                                      if (!discovering) {
                                          mergeDevices(devs);
                                          onDeviceUpdate();
                                      }
                                  }

                                  @Override
                                  public void onIpScanComplete(ArrayList<Device> devs) {
                                      if (!discovering) {
                                          mergeDevices(devs);
                                          onDeviceUpdate();
                                      }
                                  }

                                  @Override
                                  public void onScanComplete(ArrayList<Device> devs) {
                                      // Unlike the other two callbacks, this one merges in both
                                      // passes. Afterwards it hands the phase change to the main
                                      // thread through the handler.
                                      mergeDevices(devs);
                                      onDeviceUpdate();
                                      mainHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              advancePhase();
                                          }
                                      });
                                  }

                                  @Override
                                  public void onError(Throwable t) {
                                  }
                              },
                    255,
                    1000,
                    3000,
                    1000,
                    portScanners);
        } catch (Throwable t) {
            // The engine never ran, so the timeout is dropped and the result is sent at once:
            // the devices already found after a first pass, otherwise an empty list.
            mainHandler.removeCallbacks(timeoutTask);
            if (discovering) {
                finishScan();
                return;
            }
            notifyEmpty();
            cleanup();
        }
    }

    private void advancePhase() {
        if (
                cancelled || finished
        ) {
            return;
        }
        if (
                !discovering
        ) {
            // First engine pass done: restart the engine for a second discovery pass.
            discovering = true;
            // Phase 1 is the second discovery pass. The engine is stopped and a new one starts 1 s
            // later, keeping the devices already merged.
            notifyProgress(1, devices.size());
            stopEngine();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startEngine();
                }
            }, 1000);
        } else {
            if (
                    fullScan
            ) {
                finishScan();
            } else {
                // Phase 2 is name lookups, which happen only for a normal scan. A full scan goes
                // straight to the result.
                notifyProgress(2, devices.size());
                runNameLookups();
            }
        }
    }

    private void finishScan() {
        if (
                finished
        ) return;
        // Phase 3 progress and the final publish follow. shutdown lets already submitted lookups
        // run but accepts no new ones.
        mainHandler.removeCallbacks(timeoutTask);
        notifyProgress(3, devices.size());
        publish(true);
        if (executor != null) try {
            executor.shutdown();
        } catch (Throwable ignored) {
        }
        cleanup();
    }

    private void runNameLookups() {
        if (
                cancelled
        ) {
            finishScan();
            return;
        }
        // Twelve workers run the tasks, with one task per eligible device per lookup kind.
        executor = Executors.newFixedThreadPool(12);
        synchronized (this) {
            // Seeds each device with a guess based on its open ports at priority 2. This beats a
            // bare device-type title (1), but any lookup result (3 or more) can replace it.
            for (Device d : devices) {
                if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
                String type = DeviceNameResolver.guessDeviceType(d.getOpenPorts());
                if (type != null) {
                    recordName(d.getIp(), type, 2);
                }
            }
        }
        // Is true only when a gateway IP exists but DeviceIdentity gave no name. In that case a
        // delayed gateway resolver is queued as well.
        boolean gatewayNeedsResolver = checkGatewayIdentity();
        final ArrayList<Runnable> tasks = new ArrayList<>();

        // Priority-5 lookups skip devices already holding a name of priority 5 or more. Which
        // devices qualify is decided now, when the tasks are built, not when they run.
        addLookup(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.probeMediaDevice(appContext, ip);
            }
        }, 5);

        addLookup(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.probeWebTitle(appContext, ip);
            }
        }, 5);

        addLookup(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.snmpSysName(appContext, ip);
            }
        }, 5);

        addLookup(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.tlsCertName(appContext, ip);
            }
        }, 5);

        // These three record at 4 but skip only devices already at 6. So they still run when a
        // priority-5 name exists, yet their result replaces it only if DeviceTypeDetector raises
        // it to 6. For example, a NetBIOS name at 4 is ignored against a web title at 5.
        addLookupFor(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.netbiosName(appContext, ip);
            }
        }, 4, 6);

        addLookupFor(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.reverseLookup(appContext, ip);
            }
        }, 4, 6);

        addLookupFor(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.mdnsReverseLookup(appContext, ip);
            }
        }, 4, 6);

        addLookup(tasks, new NameLookup() {
            @Override
            public String lookup(String ip) {
                return DeviceNameResolver.probeDeviceName(appContext, ip);
            }
        }, 3);

        if (gatewayNeedsResolver) {
            tasks.add(createNameResolver());
        }
        // With no devices to probe and no gateway resolver, the scan ends at once.
        if (tasks.isEmpty()) {
            finishScan();
            return;
        }
        // Each task counts down in its finally block, and a failed submit counts down too. This
        // way the count still reaches zero and finishScan runs.
        pendingTasks = new AtomicInteger(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            try {
                final Runnable task = tasks.get(i);
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!cancelled) task.run();
                        } catch (Throwable ignored) {
                        } finally {

                            // The last finished task ends the scan.
                            if (pendingTasks.decrementAndGet() == 0) {
                                finishScan();
                            }
                        }
                    }
                });
            } catch (Throwable t) {
                if (pendingTasks.decrementAndGet() == 0) finishScan();
            }
        }
    }

    private List<WhoisPrewarm.CachedDevice> buildResults() {
        List<WhoisPrewarm.CachedDevice> out = new ArrayList<>();
        // The name is chosen in this order: the gateway name for the gateway; otherwise the best
        // recorded name; otherwise the engine title; and if that title is empty or only a device
        // type, the MAC vendor. The monitor is held for the whole loop, vendor lookups included.
        synchronized (this) {
            for (Device d : devices) {
                if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
                String ip = d.getIp();
                String name = null;
                if (
                        !gatewayIp.isEmpty() && gatewayIp.equals(ip) && gatewayName != null && !gatewayName.trim().isEmpty()
                ) {
                    name = gatewayName;
                } else {
                    name = deviceNames.get(ip);
                    if (name == null || name.trim().isEmpty()) {
                        name = d.getTitle();
                        if (name == null || name.trim().isEmpty() || DeviceClassifier.isKnownDeviceType(name)) {
                            String vendor = lookupVendor(d.getMac());
                            if (vendor != null && !vendor.trim().isEmpty()) {
                                name = vendor;
                            }
                        }
                    }
                }

                // When DeviceClassifier rates the chosen name below status 2, a non-blank name
                // built from the open ports and vendor replaces it. A null name becomes "" and
                // every name is trimmed.
                if (DeviceClassifier.getTypeStatus(appContext, name) < 2) {
                    String vendor = lookupVendor(d.getMac());
                    String heuristic = DeviceClassifier.resolveDisplayName(appContext, d.getOpenPorts(), vendor);
                    if (heuristic != null && !heuristic.trim().isEmpty()) {
                        name = heuristic;
                    }
                }

                if (name == null) name = "";
                out.add(new WhoisPrewarm.CachedDevice(ip, d.getMac(), name.trim()));
            }
        }
        return out;
    }

    private void publish(final boolean full) {
        if (full) {
            // Only the first full publish passes this check, so the final list, its cache save and
            // signal logging happen once per start.
            synchronized (this) {
                if (
                        finished
                ) return;
                finished = true;
            }
        }
        // Results are built on the calling thread, which may be a pool thread, and handed to the
        // listener on the main thread. Final lists go to onDevicesFound and partial ones to
        // onDevicesChanged.
        final List<WhoisPrewarm.CachedDevice> results = buildResults();
        try {
            if (
                    full
            ) {
                String gateway = WhoisPrewarm.gatewayAddress(appContext);
                // The list is cached under the gateway address only when both are present. An
                // empty scan leaves the earlier cache entry alone.
                if (gateway != null && !results.isEmpty()) {
                    WhoisPrewarm.saveNetCache(appContext, gateway, results);
                }
            }
        } catch (Throwable ignored) {
        }
        if (
                full
        ) {
            logSignalSamples();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (
                        cancelled || listener == null
                ) return;
                if (
                        full
                ) {
                    listener.onDevicesFound(results);
                } else {
                    listener.onDevicesChanged(results);
                }
            }
        });
    }

    private void notifyProgress(final int phase, final int count) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Phases sent here are 0 at start, 1 for the second pass, 2 for lookups and 3 when
                // finished.
                if (cancelled || listener == null) return;
                listener.onProgress(phase, count);
            }
        });
    }

    private void notifyEmpty() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled || listener == null) return;
                listener.onDevicesFound(new ArrayList<WhoisPrewarm.CachedDevice>());
            }
        });
    }

    private void stopEngine() {
        try {
            if (scanner != null) scanner.stopScanning();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Releases the lock, stops the engine and drops its reference. The next startEngine builds a
     * new one.
     */
    private void cleanup() {
        releaseMulticastLock();
        stopEngine();
        scanner = null;
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (
                    wm == null
            ) {
                return;
            }
            if (
                    multicastLock == null
            ) {

                multicastLock = wm.createMulticastLock("whois-tab-scan");
                // Without reference counting, a single release frees the lock no matter how many
                // acquires came before. The isHeld check below skips a repeat acquire on the
                // second pass.
                multicastLock.setReferenceCounted(false);
            }
            if (
                    !multicastLock.isHeld()
            ) {
                multicastLock.acquire();
            }
        } catch (Throwable ignored) {
        }
    }

    private void releaseMulticastLock() {
        try {
            if (
                    multicastLock != null && multicastLock.isHeld()
            ) {
                multicastLock.release();
            }
        } catch (Throwable ignored) {
        }
    }

    private String lookupVendor(String mac) {
        try {

            // Returns the normalized vendor for the MAC, or null when there is no match or the
            // lookup throws.
            String vendor = MacVendorLookup.lookupVendor(appContext, mac);
            if (vendor != null && !vendor.trim().isEmpty()) {
                return DeviceClassifier.normalizeVendor(vendor.trim());
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void mergeDevices(ArrayList incoming) {
        if (incoming == null) {
            return;
        }
        synchronized (this) {
            for (Device d : (ArrayList<Device>) incoming) {
                if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
                String ip = d.getIp();
                Device existing = null;
                // Devices are matched by ip with a linear scan, and the first Device object seen
                // for an ip stays in the list.
                for (Device e : devices) {
                    if (ip.equals(e.getIp())) {
                        existing = e;
                        break;
                    }
                }
                if (existing != null) {
                    // A MAC arriving for a known ip updates it and proposes its vendor at priority
                    // 2, unless a better name is already stored.
                    if (d.getMac() != null && !d.getMac().isEmpty()) {
                        existing.setMac(d.getMac());
                        Integer currentPrio = namePriorities.get(ip);
                        if (
                                currentPrio == null || currentPrio < 2
                        ) {
                            recordName(ip, lookupVendor(d.getMac()), 2);
                        }
                    }
                    String title = d.getTitle();
                    if (title != null && !title.isEmpty()) {
                        // A title that is only a known device type ranks 1, below a vendor name.
                        // Any other title ranks 5.
                        int prio = DeviceClassifier.isKnownDeviceType(title) ? 1 : 5;
                        recordName(ip, title, prio);
                    }
                } else {

                    // New devices are appended, so the result order follows discovery order.
                    devices.add(d);

                    String title = d.getTitle();
                    if (title != null && !title.isEmpty()) {
                        int prio = DeviceClassifier.isKnownDeviceType(title) ? 1 : 5;
                        recordName(ip, title, prio);
                    }

                    if (d.getMac() != null && !d.getMac().isEmpty()) {
                        recordName(ip, lookupVendor(d.getMac()), 2);
                    }
                }
            }
        }
    }

    // Stores the name only if its priority beats the one already stored for this ip.
    private synchronized boolean recordName(String ip, String name, int priority) {
        // Null, blank-after-normalizing and generic names are rejected, and a name
        // DeviceTypeDetector recognizes is raised to priority 6. Ties keep the earlier name, so
        // two titles at 5 for one ip leave the first. A true return makes lookup tasks publish.
        if (ip == null || name == null) return false;
        String trimmed = DeviceNameResolver.normalizeName(name);
        if (trimmed.isEmpty()) return false;
        if (
                DeviceNameResolver.isGenericName(trimmed)
        ) {
            return false;
        }
        if (
                DeviceTypeDetector.isKnownDevice(name)
        ) {
            priority = 6;
        }
        Integer currentPrio = namePriorities.get(ip);
        if (
                currentPrio == null || priority > currentPrio
        ) {
            deviceNames.put(ip, trimmed);
            namePriorities.put(ip, priority);
            return true;
        }
        return false;
    }

    private void addLookup(ArrayList<Runnable> tasks, NameLookup lookup, int priority) {
        addLookupFor(tasks, lookup, priority, priority);
    }

    private void addLookupFor(ArrayList<Runnable> tasks, final NameLookup lookup, final int priority, int skipAtOrAbove) {
        ArrayList ips;
        ips = new ArrayList();
        synchronized (this) {
            for (Device d : devices) {
                if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
                String ip = d.getIp();
                Integer currentPrio = namePriorities.get(ip);
                if (
                        currentPrio != null && currentPrio >= skipAtOrAbove
                ) {
                    continue;
                }
                ips.add(ip);
            }
        }
        // Each eligible ip gets one task, which runs the lookup on a pool thread. A stored result
        // triggers a partial publish.
        for (int i = 0; i < ips.size(); i++) {
            final String ip = (String) ips.get(i);
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    if (
                            cancelled
                    ) return;
                    String result = lookup.lookup(ip);
                    if (recordName(ip, result, priority)) {
                        publish(false);
                    }
                }
            });
        }
    }

    /**
     * Returns false when there is no gateway IP, or when DeviceIdentity already yields a name,
     * which is then published at once. Otherwise it stores the current BSSID through
     * DeviceDatabase and returns true.
     */
    private boolean checkGatewayIdentity() {
        if (
                gatewayIp == null || gatewayIp.isEmpty()
        ) {
            return false;
        }
        try {

            DeviceIdentity gwId = DeviceIdentity.lookup(appContext);
            if (gwId != null) {
                String displayName = gwId.displayName();
                if (displayName != null && !DeviceNameResolver.normalizeName(displayName).isEmpty()) {
                    gatewayName = DeviceNameResolver.normalizeName(displayName);
                    publish(false);
                    return false;
                }
            }
        } catch (Throwable ignored) {
        }
        try {

            Context ctx = appContext;
            DeviceDatabase.storeGatewayBssid(ctx, NewNetworkDetector.getBssid(ctx));
        } catch (Throwable ignored) {
        }
        return true;
    }

    private Runnable createNameResolver() {
        final String gateway = gatewayIp;
        return new Runnable() {
            public void run() {
                try {
                    // The task waits 2.5 s, during which other tasks may store names, before
                    // retrying DeviceIdentity. An interrupt, such as from shutdownNow in stop,
                    // ends the task.
                    Thread.sleep(2500L);
                } catch (InterruptedException ignored) {
                    return;
                }
                if (
                        cancelled
                ) return;
                try {
                    DeviceIdentity gwId = DeviceIdentity.lookup(appContext);
                    if (gwId != null) {
                        String displayName = gwId.displayName();
                        if (displayName != null && !DeviceNameResolver.normalizeName(displayName).isEmpty()) {
                            gatewayName = DeviceNameResolver.normalizeName(displayName);
                            publish(false);
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                }
                // The fallbacks are tried in order: a recorded gateway name that is neither a
                // device type nor generic, then the web page title, then the SNMP name. The first
                // non-null result that is non-empty after normalizing becomes gatewayName.
                String result = null;
                synchronized (DeviceScanner.this) {
                    String name = deviceNames.get(gateway);
                    if (name != null && !name.trim().isEmpty() && !DeviceClassifier.isKnownDeviceType(name) && !DeviceNameResolver.isGenericName(name)) {
                        result = name;
                    }
                }
                if (result == null) {
                    result = DeviceNameResolver.probeWebTitle(appContext, gateway);
                }
                if (result == null) {
                    result = DeviceNameResolver.snmpSysName(appContext, gateway);
                }
                if (result != null && !DeviceNameResolver.normalizeName(result).isEmpty()) {
                    gatewayName = DeviceNameResolver.normalizeName(result);
                    publish(false);
                }
            }
        };
    }

    private interface NameLookup {
        String lookup(String ip);
    }

    private void logSignalSamples() {
        int N = MainActivity.whoisSignalSampling;
        // Logging runs only when the sampling setting N is positive.
        if (N <= 0) return;
        try {
            ArrayList<Device> snapshot;
            synchronized (this) {
                // A copy of the list is iterated, so logging calls run without holding the
                // monitor. The monitor is retaken only briefly to read each name.
                snapshot = new ArrayList<>(devices);
            }
            for (Device d : snapshot) {
                if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
                String ip = d.getIp();
                String mac = d.getMac();
                String key = ip + "|" + (mac == null ? "" : mac);
                if (!NameClassifier.isInBucket(key, N)) {
                    continue;
                }
                String resolved = null;
                synchronized (this) {
                    resolved = deviceNames.get(ip);
                }
                if (resolved == null || resolved.trim().isEmpty()) {
                    resolved = d.getTitle();
                }
                // This is true when the resolved name or title exists and is more than a bare
                // device type.
                boolean titleAvailable = resolved != null && !resolved.trim().isEmpty() && !DeviceClassifier.isKnownDeviceType(resolved);
                AnalyticsTracker.logWhoisSignal(appContext, "fragment",
                        lookupVendor(mac),
                        NameClassifier.joinFirstEight(d.getOpenPorts()),
                        NameClassifier.extractName(d.getUpnpTitles()),
                        NameClassifier.classify(d.getTitle()),
                        titleAvailable, DeviceClassifier.classifyWithHint(resolved, lookupVendor(mac)));
            }
        } catch (Throwable ignored) {
        }
    }
}
