package abdelrahman.wifianalyzerpro;

/**
 * A name the user gave a device (SavedNetworkHelper's dialog), kept in MainActivity.deviceAliasList
 * and stored as JSON. MainActivity.matchRule and findNetworkIndex look entries up by install key,
 * name fingerprint (ssid), MAC (bssid), label and device ids.
 */
public class SavedNetwork {
    private final String installKey, ssid, bssid, label, deviceIds, id;
    private String name;

    public SavedNetwork(String installKey, String ssid, String bssid, String label, String deviceIds, String id, String name) {
        this.installKey = installKey;
        this.ssid = ssid;
        this.bssid = bssid;
        this.label = label;
        this.deviceIds = deviceIds;
        this.id = id;
        this.name = name;
    }

    public String getInstallKey() { return installKey; }
    public String getSsid() { return ssid; }
    public String getBssid() { return bssid; }
    public String getLabel() { return label; }
    public String getDeviceIds() { return deviceIds; }
    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
