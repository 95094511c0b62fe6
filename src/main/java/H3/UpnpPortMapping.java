package H3;

import java.util.HashMap;

/**
 * One entry of a gateway's UPnP port mapping table, with a keyword table that turns mapping
 * descriptions into device titles.
 */
public class UpnpPortMapping {
    private static final HashMap<String, String> KEYWORD_TITLES = new HashMap<>();

    static {
        KEYWORD_TITLES.put("xbox", "Xbox");
        KEYWORD_TITLES.put("playstation", "PlayStation");
        KEYWORD_TITLES.put("nintendo", "Nintendo Switch");
        KEYWORD_TITLES.put("plex", "Plex Media Server");
        KEYWORD_TITLES.put("teredo", "Windows PC");
        KEYWORD_TITLES.put("steam", "Gaming PC");
    }

    private String internalClient = "";
    private String internalPort = "";
    private String description = "";

    public String getInternalClient() { return internalClient; }
    public void setInternalClient(String internalClient) { this.internalClient = internalClient.trim(); }
    public void setInternalPort(String internalPort) { this.internalPort = internalPort.trim(); }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /** Keyword (lower case) to title. */
    public HashMap<String, String> getKeywordTitles() { return KEYWORD_TITLES; }
}
