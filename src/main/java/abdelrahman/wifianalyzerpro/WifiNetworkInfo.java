/*
 * Holds one scanned network's display fields. The constructor prefixes the channel label with "CH
 * " and keeps the starting signal level apart from the changeable level field.
 */
package abdelrahman.wifianalyzerpro;

public class WifiNetworkInfo {

    String ssid;

    public String getSsid() {
        return ssid;
    }

    String bssid;
    String vendor;
    String channelLabel;
    String bandLabel;
    String standard;
    String security;
    String capabilities;
    float level;
    /**
     * Set only in the constructor and exposed read-only, so it keeps the first level even after
     * level changes.
     */
    private float initialLevel;
    public float getInitialLevel() { return initialLevel; }

    /**
     * Starts empty rather than null.
     */
    String notes = "";

    int iconRes;

    public WifiNetworkInfo(String ssid, String bssid, String vendor, String channelLabel, String bandLabel, String standard, String security, String capabilities, float level, int iconRes) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.vendor = vendor;
        // Callers pass the bare channel, so "6" is stored as "CH 6".
        this.channelLabel = "CH " + channelLabel;
        this.bandLabel = bandLabel;
        this.standard = standard;
        this.security = security;
        this.capabilities = capabilities;
        this.level = level;
        this.iconRes = iconRes;
        this.initialLevel = level;
    }
}
