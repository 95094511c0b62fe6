/*
 * Resolves the access point the phone is connected to into a vendor, a display name and its BSSID.
 * It uses the device database first and a MAC vendor lookup as fallback. lookup builds the object,
 * and displayName and toKey derive a shown label and a lowercase underscore key from it.
 * lookupVendor is a separate vendor-only path that takes any MAC string.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public final class DeviceIdentity {
    public final String vendor;
    public final String name;
    public final String mac;

    private DeviceIdentity(String vendor, String name, String mac) {
        this.vendor = vendor;
        this.name = name;
        this.mac = mac;
    }

    /**
     * Returns null when there is no context, no BSSID, no database entry or no usable name; the
     * vendor, however, may end up empty. The name prefers info.name over info.alias, and both are
     * trimmed.
     */
    public static DeviceIdentity lookup(Context ctx) {
        if (ctx == null) return null;
        String bssid = NewNetworkDetector.getBssid(ctx);
        if (TextUtils.isEmpty(bssid)) return null;

        DeviceDatabase.DeviceInfo info = DeviceDatabase.find(ctx, bssid);
        if (info == null) return null;

        String name = null;
        if (!TextUtils.isEmpty(info.name)) {
            name = info.name.trim();
        } else if (!TextUtils.isEmpty(info.alias)) {
            name = info.alias.trim();
        }
        if (TextUtils.isEmpty(name)) return null;

        String vendor = "";
        if (!TextUtils.isEmpty(info.vendor)) {
            // Only the first whitespace-separated word of the vendor is kept, here and in the
            // MacVendorLookup fallback; that fallback also rejects the literal string "null".
            vendor = info.vendor.trim().split("\\s+")[0];
        }
        if (TextUtils.isEmpty(vendor)) {
            try {
                String macVen = MacVendorLookup.lookupVendor(ctx, bssid);
                if (macVen != null && !macVen.isEmpty()
                        && !macVen.equals("null")) {
                    vendor = macVen.trim().split("\\s+")[0];
                }
            } catch (Exception ignored) {}
        }

        // An all-caps vendor of two or more characters keeps its first letter and lowercases the
        // rest, so "TP-LINK" becomes "Tp-link". Mixed-case values and single characters are left
        // unchanged.
        if (vendor.length() > 1
                && vendor.equals(vendor.toUpperCase(Locale.US))) {
            vendor = vendor.charAt(0)
                    + vendor.substring(1).toLowerCase(Locale.US);
        }

        return new DeviceIdentity(vendor, name, bssid);
    }

    /**
     * The vendor is prepended only when the name does not already contain it, ignoring case.
     * "Tp-link" with "Archer C6" gives "Tp-link Archer C6", while the name "TP-Link Archer" is
     * returned alone.
     */
    public String displayName() {
        if (!TextUtils.isEmpty(vendor)
                && !name.toLowerCase(Locale.US).contains(
                        vendor.toLowerCase(Locale.US))) {
            return vendor + " " + name;
        }
        return name;
    }

    /**
     * Unlike displayName, the vendor is always prepended when present, so "Tp-link" with "Archer
     * C6" becomes "tp-link_archer_c6".
     */
    public String toKey() {
        String raw = TextUtils.isEmpty(vendor) ? name : (vendor + " " + name);
        return raw.toLowerCase(Locale.US)
                .trim()
                .replaceAll("\\s+", "_");
    }

    public static String lookupVendor(Context ctx, String macAddress) {
        if (ctx == null || TextUtils.isEmpty(macAddress)) {
            return null;
        }
        // Strips a "MAC: " label so a labelled value resolves the same as a bare address.
        String mac = macAddress.replace("MAC: ", "").trim();
        try {
            DeviceDatabase.DeviceInfo info = DeviceDatabase.find(ctx, mac);
            // Here the database vendor is kept whole rather than cut to its first word as in
            // lookup. Only the all-caps reshaping is shared, and any failure falls through to
            // MacVendorLookup.
            if (info != null && !TextUtils.isEmpty(info.vendor)) {
                String v = info.vendor.trim();
                if (v.length() > 1 && v.equals(v.toUpperCase(Locale.US))) {
                    v = v.charAt(0) + v.substring(1).toLowerCase(Locale.US);
                }
                return v;
            }
        } catch (Exception ignored) {}
        try {
            return MacVendorLookup.lookupVendor(ctx, mac);
        } catch (Exception e) {
            return null;
        }
    }
}
