package abdelrahman.wifianalyzerpro;

import discovery.AirplayDiscoveryService;
import discovery.MdnsDiscoveryService;
import discovery.OnvifDiscoveryService;
import discovery.PrinterDiscoveryService;
import discovery.RealtimeStreamingDiscoveryService;
import discovery.SsdpDiscoveryService;
import discovery.UpnpTableDiscoveryService;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.sollevia.ipscannerlib.DeviceScanner;
import com.sollevia.ipscannerlib.ScanListener;
import com.sollevia.ipscannerlib.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pre-warms the "Who's Connected" device cache: runs a background scan for the current network
 * and stores the found devices per network in shared preferences, so the list can be shown at once.
 */
public abstract class  WhoisPrewarm {

	/**
	 * One cached device: IP, MAC and title.
	 */
	public static class CachedDevice {
		public final String ip;
		public final String mac;
		public final String title;

		public CachedDevice(String ip, String mac, String title) {
			// Nulls become "" so every field can take isEmpty() or equals() without a null check,
			// including in saveNetCache.
			this.ip = ip == null ? "" : ip;
			this.mac = mac == null ? "" : mac;
			this.title = title == null ? "" : title;
		}
	}

	private static final String PREFS    = "whois_peek_cache";
	/**
	 * 10 * 60 * 1000 = 600,000 ms, computed as long because of the L suffix.
	 */
	private static final long   TTL_MS    = 10 * 60 * 1000L;            // ready cache is fresh for 10 minutes
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
	 */
	private static final long   RESOLVED_TTL_MS = 7 * 24 * 60 * 60 * 1000L; // resolved cache is fresh for 7 days

	// Give up on the scan after this delay.
	private static final int    SCAN_TIMEOUT_MS = 18000;
	/**
	 * At most 40 reverse lookups per enrichment pass. Devices that already have a known title
	 * don't count toward it.
	 */
	private static final int    NAME_LOOKUP_LIMIT = 40;                     // final title pass cap

	/**
	 * Set by the first enrichTitles call and cleared only in startScan, so each scan starts at
	 * most one enrichment thread.
	 */
	private static final AtomicBoolean enriching = new AtomicBoolean(false);

	// Background scan state
	private static volatile boolean scanning;
	/**
	 * Set once a scan ends or a fresh cache is found. This class never sets it back to false, so
	 * prewarm returns early from then on.
	 */
	private static volatile boolean cacheReady;
	private static DeviceScanner scanner;
	private static WifiManager.MulticastLock multicastLock;

	/**
	 * Package entry point to drop the multicast lock. The enrichment thread calls it when it
	 * finishes.
	 */
	static void releaseLock() {
		releaseMulticastLock();
	}

	/**
	 * Any failure, such as a SecurityException when the multicast permission is missing, is
	 * swallowed, and the scan goes on without the lock.
	 */
	private static void acquireMulticastLock(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null) return;
			if (multicastLock == null) {
				multicastLock = wm.createMulticastLock("whois-prewarm");
				// Not reference counted, so one release drops it however often acquire ran. The
				// isHeld check keeps acquires from repeating.
				multicastLock.setReferenceCounted(false);
			}
			if (!multicastLock.isHeld()) multicastLock.acquire();
		} catch (Throwable ignored) {
		}
	}

	private static void releaseMulticastLock() {
		try {
			if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Stop a scanner and mark the pre-warm as finished.
	 */
	private static void stopScan(DeviceScanner s) {
		// Reached from the timeout, from the final callback, or when starting the scan fails. The
		// lock is released first in every case.
		releaseMulticastLock();
		try {
			if (s != null) s.stopScanning();
		} catch (Throwable ignored) {
		}
		// Only clear the singleton for the scan that owns it.
		if (scanner == s) scanner = null;
		scanning = false;
		// Whatever happened, the scan is over — never block future warms.
		cacheReady = true;
	}

	private static boolean premiumActive() {
		return MainActivity.billingHelper != null && MainActivity.billingHelper.isPremium();
	}

	public static void prewarm(final Context context) {
		try {
			if (context == null) return;
			if (!MainActivity.whoisPrewarm && !MainActivity.sequenceModeActive && !PromoLauncher.sequenceMode && !premiumActive()) return;
			// Beyond the flag gate above, a non-premium user is skipped whenever billing is
			// available.
			if (!premiumActive() && MainActivity.billingHelper != null && MainActivity.billingHelper.isBillingAvailable()) return;
			// Already have a ready cache, or one is already being built: don't start a duplicate scan.
			if (cacheReady || scanning) return;
			final Context app = context.getApplicationContext();
			// The gateway IP is the cache key, stored as "net_<gateway>" and "resolved_<gateway>".
			final String gateway = gatewayAddress(app);
			// With no Wi-Fi or no DHCP gateway there is nothing to key the cache by.
			if (gateway == null) return;
			// A fresh cache for this network already exists; no scan needed.
			if (loadFreshNetCache(app, gateway) != null) {
				cacheReady = true;
				return;
			}
			// Set before startScan so a second prewarm call sees the scan in progress.
			scanning = true;
			Log.d("WhoisPrewarm", "pre-warming Who's-Connected scan for net " + gateway);
			startScan(app, gateway);
		} catch (Throwable ignored) {
			// Never let a pre-warm failure affect anything else.
			scanning = false;
		}
	}

	// Runs the background scan for the network and caches what it finds.
	private static void startScan(final Context context, final String key) {
		DeviceScanner s;
		try {
			DeviceScanner.installErrorHandler();
			s = new DeviceScanner(context);
			s.addDiscoveryModule(new AirplayDiscoveryService());
			// Outside these modes only the AirPlay module runs.
			if (MainActivity.sequenceModeActive || PromoLauncher.sequenceMode || premiumActive()) {
				// Failures of the extra modules don't stop the scan.
				try {
					// A throw here skips the remaining modules and the multicast lock.
					s.addDiscoveryModule(new PrinterDiscoveryService());
					s.addDiscoveryModule(new RealtimeStreamingDiscoveryService());
					s.addDiscoveryModule(new SsdpDiscoveryService(true));
					s.addDiscoveryModule(new UpnpTableDiscoveryService());
					s.addDiscoveryModule(new MdnsDiscoveryService());
					s.addDiscoveryModule(new OnvifDiscoveryService());
					// mDNS / Multicast to get reverse names
					acquireMulticastLock(context);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable t) {
			// If setup fails, the warm is marked finished and is not retried.
			scanning = false;
			cacheReady = true;
			return;
		}
		scanner = s;
		// A new scan allows one fresh enrichment pass.
		enriching.set(false);
		final DeviceScanner scannerRef = s;
		final Handler handler = new Handler(Looper.getMainLooper());
		// Collects results across callbacks, merged by IP. The enrichment thread copies this list.
		final ArrayList<Device> found = new ArrayList<>();
		final Runnable timeout = new Runnable() {
			@Override
			public void run() {
				// After 18 s, whatever has been found is enriched, saved and the scan stopped.
				// onScanComplete cancels this when the scan finishes first.
				enrichTitles(context, key, found);
				saveDevices(context, key, found);
				stopScan(scannerRef);
			}
		};
		handler.postDelayed(timeout, SCAN_TIMEOUT_MS);
		try {
			s.startScan(new ScanListener() {
				@Override
				public void onDevicesDiscovered(ArrayList<Device> result) {
					mergeDevices(found, result);
					// Partial results are saved at once, so the cache fills before the scan ends.
					saveDevices(context, key, found);
				}

				@Override
				public void onIpScanComplete(ArrayList<Device> result) {
					mergeDevices(found, result);
					saveDevices(context, key, found);
				}

				@Override
				public void onScanComplete(ArrayList<Device> result) {
					mergeDevices(found, result);
					enrichTitles(context, key, found);
					saveDevices(context, key, found);
					// Cancel the timeout so the save and stop don't run a second time.
					handler.removeCallbacks(timeout);
					stopScan(scannerRef);
				}

				@Override
				public void onError(Throwable error) {
				}
			}, 255, 1000, 3000, 1000, new ArrayList<>());
		} catch (Throwable t) {
			// If starting the scan throws, cancel the timeout and release the scanner and lock
			// now.
			handler.removeCallbacks(timeout);
			stopScan(s);
		}
	}

	// Looks up names for devices without a known title on a background thread and re-saves the cache if any were found.
	private static void enrichTitles(final Context context, final String key, final ArrayList<Device> devices) {
		// Runs only in sequence or premium mode, and only when there is something to look up.
		if ((!MainActivity.sequenceModeActive && !PromoLauncher.sequenceMode && !premiumActive()) || devices == null || devices.isEmpty()) return;
		if (!enriching.compareAndSet(false, true)) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				acquireMulticastLock(context);
				try {
					// Work on a detached copy of the list.
					List<Device> work;

					synchronized (WhoisPrewarm.class) {
						// A shallow copy: the Device objects are shared, so setTitle below also
						// changes entries in the caller's list.
						work = new ArrayList<>(devices);
					}
					boolean enriched = false;
					int enrichCount = 0;

					for (Device dev : work) {
						if (dev == null || dev.getIp() == null || dev.getIp().isEmpty()) continue;
						String t = dev.getTitle();
						if (t != null && DeviceTypeDetector.isKnownDevice(t)) continue;
						// This check sits after the known-title skip, so only real lookups count.
						// With 50 unnamed devices, the first 40 are looked up.
						if (enrichCount >= NAME_LOOKUP_LIMIT) break;
						enrichCount++;
						String ip = dev.getIp();
						String reverse = DeviceNameResolver.mdnsReverseLookup(context, ip);
						if (reverse != null && DeviceTypeDetector.isKnownDevice(reverse)) {
							dev.setTitle(reverse);
							enriched = true;
						}
					}
					// Save only on real enrichment.
					if (enriched) {
						// Writes the snapshot as the whole net cache entry for this key.
						saveDevices(context, key, work);
					}
				} catch (Throwable ignored) {
				} finally {
					// Runs even when a lookup throws.
					releaseLock();
				}
			}
		}, "whois-prewarm-enrich").start();
	}

	// Fold a scan result into the accumulating list, de-duped by IP.
	private static void mergeDevices(ArrayList<Device> target, ArrayList<Device> incoming) {
		if (incoming == null) return;
		for (Device d : incoming) {
			if (d == null || d.getIp() == null || d.getIp().isEmpty()) continue;
			boolean dup = false;
			for (Device e : target) {
				// A non-empty MAC or title from the newer result replaces the stored one. Empty
				// values never erase it.
				if (d.getIp().equals(e.getIp())) {
					if (d.getMac() != null && !d.getMac().isEmpty()) e.setMac(d.getMac());
					if (d.getTitle() != null && !d.getTitle().isEmpty()) e.setTitle(d.getTitle());
					dup = true;
					break;
				}
			}
			if (!dup) target.add(d);
		}
	}

	/**
	 * The prefix keeps pre-scan entries apart from "resolved_" entries in the same preferences
	 * file.
	 */
	private static String netKey(String key) {
		return "net_" + key;
	}

	// Gateway IP (e.g. "192.168.1.1") for the current Wi-Fi network, or null on doubt.
	public static String gatewayAddress(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null || !wm.isWifiEnabled()) return null;
			DhcpInfo dhcp = wm.getDhcpInfo();
			// DhcpInfo.gateway is 0 when no gateway is known.
			if (dhcp == null || dhcp.gateway == 0) return null;
			String ip = Formatter.formatIpAddress(dhcp.gateway);
			return (ip == null || ip.equals("0.0.0.0") || ip.length() < 7) ? null : ip;
		} catch (Throwable t) {
			return null;
		}
	}
	// Normalize a title for storage: empty for router hosts, the detected type if any, else the trimmed name.
	static String normalizeTitle(String raw) {
		if (raw == null) return "";
		String t = raw.trim();
		if (t.isEmpty()) return "";
		// Type detection runs before the router check, so a router host that maps to a type keeps
		// that type.
		String mapped = DeviceTypeDetector.detectDeviceType(t);
		if (mapped != null) return mapped;
		if (DeviceNameResolver.isRouterHost(t)) return "";
		return t;
	}

	// Hash of the DHCP info and BSSID of the current network, or "" on failure.
	static String networkFingerprint(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm == null) return "";
			StringBuilder sb = new StringBuilder();
			DhcpInfo dhcp = wm.getDhcpInfo();
			if (dhcp != null) {
				// The gateway is not part of the fingerprint because it is already the cache key.
				sb.append(dhcp.netmask).append('|').append(dhcp.dns1).append('|').append(dhcp.dns2).append('|').append(dhcp.serverAddress);
			}
			try {
				WifiInfo info = wm.getConnectionInfo();
				String bssid = info == null ? null : info.getBSSID();
				// Android reports 02:00:00:00:00:00 when the real BSSID is withheld, so it is left
				// out of the fingerprint.
				if (bssid != null && !bssid.isEmpty() && !bssid.equals("02:00:00:00:00:00")) sb.append('|').append(bssid);
			} catch (Throwable ignored) {
			}
			// Hex of the 32-bit String hash. Reads whose stored "fp" differs are treated as
			// misses.
			return Integer.toHexString(sb.toString().hashCode());
		} catch (Throwable t) {
			return "";
		}
	}

	/*
	 * Persist the resolved Who's-Connected list for this network, keeping a previously
	 * stored title where it ranks higher than the new one.
	 */
	public static void saveResolved(Context context, String key, List<CachedDevice> devices) {
		try {
			if (context == null || key == null || devices == null || devices.isEmpty()) return;
			// IP -> title from the prior cache, regardless of age.
			HashMap<String, String> best = new HashMap<>();
			// Read regardless of age so good titles outlive the TTL. The fingerprint must still
			// match.
			List<CachedDevice> old = loadStaleResolved(context, key);
			if (old != null) {
				for (CachedDevice od : old) {
					if (od != null && od.ip != null && !od.ip.isEmpty() && od.title != null && !od.title.isEmpty())
						best.put(od.ip, od.title);
				}
			}
			JSONArray arr = new JSONArray();
			HashSet<String> seen = new HashSet<>();
			for (CachedDevice d : devices) {
				if (d == null || d.ip == null || d.ip.isEmpty()) continue;
				// The first entry per IP wins and later duplicates are dropped.
				if (!seen.add(d.ip)) continue;
				// Keep the higher ranked title between old and new
				String merged = d.title == null ? "" : d.title;
				String prior = best.get(d.ip);
				// The prior title wins only with a strictly higher status. Ties keep the new
				// title.
				if (prior != null && DeviceClassifier.getTypeStatus(context, prior) > DeviceClassifier.getTypeStatus(context, merged)) {
					merged = prior;
				}
				JSONObject o = new JSONObject();
				o.put("ip", d.ip).put("mac", d.mac == null ? "" : d.mac).put("v", merged);
				arr.put(o);
			}
			// With nothing valid to write, the existing entry is left untouched.
			if (arr.length() == 0) return;
			JSONObject root = new JSONObject();
			root.put("ts", System.currentTimeMillis());
			root.put("fp", networkFingerprint(context));
			root.put("devs", arr);
			context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(resolvedKey(key), root.toString()).apply();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Read the resolved Who's-Connected cache for this network regardless of age.
	 */
	private static List<CachedDevice> loadStaleResolved(Context context, String key) {
		return readResolvedCache(context, key, true);
	}

	/**
	 * Read the resolved Who's-Connected cache for this network; null when missing, empty,
	 * from another network fingerprint, or older than RESOLVED_TTL_MS unless allowStale.
	 */
	private static List<CachedDevice> readResolvedCache(Context context, String key, boolean allowStale) {
		try {
			if (context == null || key == null) return null;
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String json = prefs.getString(resolvedKey(key), null);
			if (json == null) return null;
			JSONObject root = new JSONObject(json);
			// A missing "ts" reads as 0 and so counts as expired unless stale reads are allowed.
			if (!allowStale && System.currentTimeMillis() - root.optLong("ts", 0L) > RESOLVED_TTL_MS) return null;
			// The fingerprint is checked even for stale reads.
			if (!networkFingerprint(context).equals(root.optString("fp", ""))) return null;
			JSONArray arr = root.optJSONArray("devs");
			if (arr == null || arr.length() == 0) return null;
			List<CachedDevice> out = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o == null) continue;
				String ip = o.optString("ip", "");
				if (ip.isEmpty()) continue;
				out.add(new CachedDevice(ip, o.optString("mac", ""), o.optString("v", "")));
			}
			// Callers get null rather than an empty list.
			return out.isEmpty() ? null : out;
		} catch (Throwable t) {
			return null;
		}
	}

	private static String resolvedKey(String key) {
		return "resolved_" + key;
	}

	public static List<CachedDevice> loadResolved(Context context, String key) {
		return readResolvedCache(context, key, false);
	}

	// Read the pre-scan cache for this network if fresh and from the same network fingerprint; null otherwise.
	public static List<CachedDevice> loadFreshNetCache(Context context, String key) {
		try {
			if (context == null || key == null) return null;
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String json = prefs.getString(netKey(key), null);
			if (json == null) return null;
			JSONObject root = new JSONObject(json);
			// A missing "ts" reads as 0, so the entry counts as expired.
			if (System.currentTimeMillis() - root.optLong("ts", 0L) > TTL_MS) return null;
			if (!networkFingerprint(context).equals(root.optString("fp", ""))) return null;
			JSONArray arr = root.optJSONArray("devs");
			if (arr == null || arr.length() == 0) return null;
			List<CachedDevice> out = new ArrayList<>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o == null) continue;
				String ip = o.optString("ip", "");
				if (ip.isEmpty()) continue;
				out.add(new CachedDevice(ip, o.optString("mac", ""), o.optString("v", "")));
			}
			return out.isEmpty() ? null : out;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Persist scanned devices as the pre-scan cache for this network.
	 */
	public static void saveDevices(Context context, String key, List<Device> devices) {
		List<CachedDevice> out = new ArrayList<>();
		if (devices != null) {
			for (Device d : devices) {
				if (d == null) continue;
				String t = d.getTitle();
				// Titles pass through raw here; saveNetCache normalizes them.
				out.add(new CachedDevice(d.getIp(), d.getMac(), t));
			}
		}
		saveNetCache(context, key, out);
	}

	// Persist the pre-scan result (IP+MAC+title per device) with the current timestamp and network fingerprint.
	public static void saveNetCache(Context context, String key, List<CachedDevice> devices) {
		try {
			if (context == null || key == null || devices == null || devices.isEmpty()) return;
			JSONArray arr = new JSONArray();
			for (CachedDevice d : devices) {
				// d.ip is never null because the CachedDevice constructor maps null to "".
				if (d == null || d.ip.isEmpty()) continue;
				JSONObject o = new JSONObject();
				// Titles are normalized on write, so unmapped router host names are stored as "".
				o.put("ip", d.ip).put("mac", d.mac).put("v", normalizeTitle(d.title));
				arr.put(o);
			}
			if (arr.length() == 0) return;
			JSONObject root = new JSONObject();
			root.put("ts", System.currentTimeMillis());
			root.put("fp", networkFingerprint(context));
			root.put("devs", arr);
			Context app = context.getApplicationContext();
			app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(netKey(key), root.toString()).apply();
		} catch (Throwable ignored) {
			// Best-effort only.
		}
	}
}
