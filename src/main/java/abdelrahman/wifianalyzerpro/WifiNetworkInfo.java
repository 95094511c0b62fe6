package abdelrahman.wifianalyzerpro;

public class WifiNetworkInfo {

    String ssid;

    public String getSsid() {
        return ssid;
    }

    String bssid;
    String capabilities;
    String channelLabel;
    String vendor;
    String standard;
    String security;
    String country;
    float level;
    private float initialLevel;
    public float getInitialLevel() { return initialLevel; }

    String notes = "";

    int width;

    public WifiNetworkInfo(String ssid, String bssid, String capabilities, String channelLabel, String vendor, String standard, String security, String country, float level, int width) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.channelLabel = "CH " + channelLabel;
        this.vendor = vendor;
        this.standard = standard;
        this.security = security;
        this.country = country;
        this.level = level;
        this.width = width;
        this.initialLevel = level;
    }
}
