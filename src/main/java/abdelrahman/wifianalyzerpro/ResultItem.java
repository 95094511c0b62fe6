package abdelrahman.wifianalyzerpro;

/**
 * One row of the Who-is device list: the device's address, MAC and name, the name the user saved
 * for it (if any), its type label and colour.
 */
public class ResultItem {
    public final int icon;
    public String title;
    public String details;
    public String services;
    private final String ip, mac, name;
    private final boolean pinned;
    private String customName, typeLabel;
    private int color;

    public ResultItem(String ip, String mac, boolean pinned, String name, int iconRes) {
        this.ip = ip;
        this.mac = mac;
        this.pinned = pinned;
        this.name = name;
        this.icon = iconRes;
        title = name == null || name.isEmpty() ? ip : name;
        details = mac == null || mac.isEmpty() ? ip : ip + "  ·  " + mac.toUpperCase(java.util.Locale.US);
        services = "";
    }

    public String getIp() { return ip; }
    public String getMac() { return mac; }
    public String getName() { return name; }
    public boolean isPinned() { return pinned; }
    public String getCustomName() { return customName; }

    /** A saved name replaces the title shown. */
    public void setCustomName(String customName) {
        this.customName = customName;
        if (customName != null && !customName.trim().isEmpty()) title = customName.trim();
    }

    public void setTypeLabel(String typeLabel) { this.typeLabel = typeLabel; services = typeLabel == null ? "" : typeLabel; }
    public void setColor(int color) { this.color = color; }
    public String getStatusText() { return typeLabel; }
    public int getStatusColor() { return color; }

    /** The name the user gave, else the scanned one. */
    public String getLabel() { return customName != null ? customName : name; }

    /** The type label, else the address, for a device without any name. */
    public String getFallbackLabel() { return typeLabel != null && !typeLabel.isEmpty() ? typeLabel : ip; }
}
