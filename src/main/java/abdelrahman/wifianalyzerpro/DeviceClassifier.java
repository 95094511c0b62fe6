package abdelrahman.wifianalyzerpro;

import android.content.Context;

import java.util.List;
import java.util.Locale;

/**
 * Sorts a device name, with port and vendor hints, into a device type (Router, Phone, Computer, TV,
 * Console, Camera, Printer, Speaker, Smart Home, Tablet, or the generic "Device"), and rates how
 * telling a name is.
 */
public abstract class DeviceClassifier {

    // First match wins, so the more specific kinds come first.
    private static final String[][] RULES = {
            {"Console", "playstation|xbox|nintendo|\\bps[345]\\b"},
            {"TV", "\\btv\\b|bravia|webos|tizen|vizio|aquos|hisense|chromecast|roku|fire ?tv|shield|apple ?tv"},
            {"Camera", "camera|\\bcam\\b|ipcam|ezviz|hikvision|dahua|onvif"},
            {"Printer", "printer|epson|laserjet|officejet|deskjet|brother|canon"},
            {"Speaker", "sonos|speaker|echo|homepod|google ?home|nest ?audio"},
            {"Smart Home", "plug|bulb|hue|tuya|shelly|espressif|\\besp|thermostat|doorbell|vacuum|roomba|nest"},
            {"Tablet", "ipad|tablet|galaxy ?tab"},
            {"Phone", "iphone|android|galaxy|pixel|phone|redmi|oneplus|huawei|xiaomi"},
            {"Computer", "macbook|imac|laptop|desktop|\\bpc\\b|windows|thinkpad|\\bmac\\b"},
            {"Router", "router|gateway|fritz|openwrt|tp-?link|netgear|linksys|mikrotik|ubiquiti|unifi|access point"}};

    /** The type of a name, "Device" when nothing matches. */
    public static String classify(String name) {
        if (name == null) return "Device";
        String s = name.toLowerCase(Locale.US);
        for (String[] rule : RULES) {
            if (s.equalsIgnoreCase(rule[0]) || java.util.regex.Pattern.compile(rule[1]).matcher(s).find()) return rule[0];
        }
        return "Device";
    }

    /** The type from the name, else from the vendor. */
    public static String classifyWithHint(String name, String vendor) {
        String type = classify(name);
        return "Device".equals(type) ? classify(vendor) : type;
    }

    /** True for a bare type label such as "Router" or "Smart TV" that names no device. */
    public static boolean isKnownDeviceType(String name) {
        if (name == null) return false;
        String trimmed = name.trim();
        String s = trimmed.replaceFirst("(?i)^smart ", "");
        if (s.equalsIgnoreCase("Device")) return true;
        for (String[] rule : RULES) if (s.equalsIgnoreCase(rule[0]) || trimmed.equalsIgnoreCase(rule[0])) return true;
        return false;
    }

    /**
     * How telling a name is: 0 blank, 1 a type label or generic name, 2 a plain name, 3 a name that
     * shows its type, 4 a recognised device.
     */
    public static int getTypeStatus(Context context, String name) {
        if (name == null || name.trim().isEmpty()) return 0;
        if (isKnownDeviceType(name) || DeviceNameResolver.isGenericName(name)) return 1;
        if (DeviceTypeDetector.isKnownDevice(name)) return 4;
        return "Device".equals(classify(name)) ? 2 : 3;
    }

    /** A name from open ports and vendor, e.g. "Apple Phone"; null when neither tells anything. */
    public static String resolveDisplayName(Context context, List<String> openPorts, String vendor) {
        String type = DeviceNameResolver.guessDeviceType(openPorts);
        if (type == null) type = "Device".equals(classify(vendor)) ? null : classify(vendor);
        if (vendor == null || vendor.trim().isEmpty()) return type;
        return type == null ? vendor.trim() : vendor.trim() + " " + getLocalizedLabel(context, type);
    }

    /** Drops company suffixes and shouting: "APPLE, INC." becomes "Apple". */
    public static String normalizeVendor(String vendor) {
        String v = vendor.replaceAll("(?i)[,.]?\\s*(inc|ltd|llc|co|corp|corporation|company|limited|gmbh|technologies|technology|electronics)\\b\\.?", "").trim();
        if (v.isEmpty()) v = vendor.trim();
        if (v.length() > 1 && v.equals(v.toUpperCase(Locale.US))) v = v.charAt(0) + v.substring(1).toLowerCase(Locale.US);
        return v;
    }

    public static String getLocalizedLabel(Context context, String type) {
        int res;
        switch (type == null ? "" : type) {
            case "Router": res = R.string.device_type_router; break;
            case "Phone": res = R.string.device_type_phone; break;
            case "Tablet": res = R.string.device_type_tablet; break;
            case "Computer": res = R.string.device_type_computer; break;
            case "TV": res = R.string.device_type_tv; break;
            case "Console": res = R.string.device_type_console; break;
            case "Camera": res = R.string.device_type_camera; break;
            case "Printer": res = R.string.device_type_printer; break;
            case "Speaker": res = R.string.device_type_speaker; break;
            case "Smart Home": res = R.string.device_type_smart_home; break;
            default: res = R.string.device_type_device;
        }
        return context == null ? type : context.getString(res);
    }

    public static int iconFor(String name) {
        String type = classify(name);
        return "Phone".equals(type) || "Tablet".equals(type) ? R.drawable.ic_phone : R.drawable.ic_unknown_device;
    }

    public static int colorFor(String type) {
        switch (type == null ? "" : type) {
            case "Router": return 0xFF5B8DEF;
            case "Phone": case "Tablet": return 0xFF35F2A0;
            case "Computer": return 0xFF64C8FF;
            case "TV": case "Console": return 0xFFA779FF;
            case "Camera": return 0xFFFF6B6B;
            case "Printer": case "Speaker": return 0xFFFFB347;
            case "Smart Home": return 0xFFFFEB3B;
            default: return 0xFF9E9E9E;
        }
    }

    /** Counts for the naming event: total, named, fingerprinted, consoles, TVs, cameras, smart home. */
    public static int[] summarize(Context context, List<String> names) {
        int[] out = new int[7];
        if (names == null) return out;
        for (String n : names) {
            out[0]++;
            int status = getTypeStatus(context, n);
            if (status >= 2) out[1]++;
            if (status == 4) out[2]++;
            String type = classify(n);
            if ("Console".equals(type)) out[3]++;
            else if ("TV".equals(type)) out[4]++;
            else if ("Camera".equals(type)) out[5]++;
            else if ("Smart Home".equals(type)) out[6]++;
        }
        return out;
    }
}
