package abdelrahman.wifianalyzerpro;

/**
 * A device the user named: matched again by its MAC, or by its scanned name (fingerprint, lower
 * case) when the MAC is hidden.
 */
public class SavedNetwork {
    private final String id, fingerprint, mac, label, state, fallbackLabel;
    private String name;

    public SavedNetwork(String id, String fingerprint, String mac, String label, String state, String fallbackLabel, String name) {
        this.id = id;
        this.fingerprint = fingerprint;
        this.mac = mac;
        this.label = label;
        this.state = state;
        this.fallbackLabel = fallbackLabel;
        this.name = name;
    }

    public String getId() { return id; }
    public String getFingerprint() { return fingerprint; }
    public String getMac() { return mac; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
