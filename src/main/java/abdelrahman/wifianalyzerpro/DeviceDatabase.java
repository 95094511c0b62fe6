package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Identity of the router behind a Wi-Fi BSSID. The gateway's BSSID is remembered when a LAN scan
 * starts, and the router's entry comes from that scan's cached gateway device: its name, its
 * type label as alias, and its MAC vendor.
 */
public abstract class DeviceDatabase {

    private static final String PREFS = "device_database";

    public static class DeviceInfo {
        public String name, alias, vendor;
    }

    public static void storeGatewayBssid(Context ctx, String bssid) {
        if (ctx == null || TextUtils.isEmpty(bssid)) return;
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("gateway_bssid", bssid.toUpperCase(Locale.US)).apply();
    }

    public static DeviceInfo find(Context ctx, String bssid) {
        return findDevice(ctx, bssid);
    }

    /** Null unless the BSSID is the stored gateway's and the scan cache holds the gateway. */
    public static DeviceInfo findDevice(Context ctx, String bssid) {
        if (ctx == null || TextUtils.isEmpty(bssid)) return null;
        String stored = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("gateway_bssid", null);
        if (!bssid.trim().toUpperCase(Locale.US).equals(stored)) return null;
        String gateway = WhoisPrewarm.gatewayAddress(ctx);
        List<WhoisPrewarm.CachedDevice> cached = gateway == null ? null : WhoisPrewarm.loadFreshNetCache(ctx, gateway);
        if (cached == null) return null;
        for (WhoisPrewarm.CachedDevice d : cached) {
            if (!gateway.equals(d.ip)) continue;
            DeviceInfo info = new DeviceInfo();
            info.name = DeviceClassifier.isKnownDeviceType(d.title) ? null : d.title;
            info.alias = DeviceTypeDetector.detectDeviceType(d.title);
            info.vendor = TextUtils.isEmpty(d.mac) ? null : MacVendorLookup.lookupVendor(ctx, d.mac);
            return info;
        }
        return null;
    }
}
