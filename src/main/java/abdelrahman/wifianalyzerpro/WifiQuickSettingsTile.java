/*
 * Quick Settings tile that launches MainActivity and shows the Wi-Fi state in its tile state and
 * subtitle. refreshTile runs when the tile is added and each time it starts listening, and reads
 * the connection through WifiManager. onClick chooses a launch helper based on the API level and
 * falls back to a plain startActivity if that fails.
 */
package abdelrahman.wifianalyzerpro;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile that opens the app.
 *
 * Shows the Wi-Fi connection status as the tile subtitle (Android 10+ only). Refreshed when
 * the tile is added or starts listening.
 */
public class WifiQuickSettingsTile extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        // Open the app; falls back to a plain startActivity() if the launch helper fails.
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // On API 34 and above the launch goes through a PendingIntent via TileActivityLauncher.
            // Older versions hand the raw intent to TileIntentLauncher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14 (API 34) launches from the tile through a PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                TileActivityLauncher.launchTileActivity(this, pendingIntent);
            } else {
                TileIntentLauncher.launchTileIntent(this, intent);
            }
        } catch (Exception ignored) {
            // A failure here is ignored too, so a failed launch leaves the tile doing nothing
            // instead of crashing the service.
            try {
                startActivity(intent);
            } catch (Exception ignored2) {
            }
        }
    }

    private void refreshTile() {
        // QuickSettingsTileUtil may give no tile, and then there is nothing to update.
        Tile tile = QuickSettingsTileUtil.toTile(this);
        if (tile == null) return;
        try {
            tile.setLabel(getString(R.string.wifi_tile_label));
            tile.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_round));

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager and Wi-Fi being off both mark the tile unavailable. Only the
            // subtitle tells the two cases apart.
            if (wm == null) {
                tile.setState(Tile.STATE_UNAVAILABLE);
                setTileSubtitle(tile, getString(R.string.wifi_tile_subtitle_no_wifi));
                tile.updateTile();
                return;
            }

            if (!wm.isWifiEnabled()) {
                tile.setState(Tile.STATE_UNAVAILABLE);
                setTileSubtitle(tile, getString(R.string.wifi_tile_subtitle_wifi_off));
                tile.updateTile();
                return;
            }

            WifiInfo info = wm.getConnectionInfo();
            String bssid = info != null ? info.getBSSID() : null;
            // All four checks must pass to count as connected. A null BSSID, a BSSID equal to
            // "02:00:00:00:00:00" or a network id of -1 is treated as disconnected.
            boolean connected = info != null
                    && bssid != null
                    && !"02:00:00:00:00:00".equals(bssid)
                    && info.getNetworkId() != -1;

            if (connected) {
                tile.setState(Tile.STATE_ACTIVE);
                setTileSubtitle(tile, formatNetworkLabel(info));
            } else {
                tile.setState(Tile.STATE_INACTIVE);
                setTileSubtitle(tile, getString(R.string.wifi_tile_subtitle_disconnected));
            }
            tile.updateTile();
        } catch (Exception ignored) {
            // Fall back to a plain inactive tile.
            try {
                // If anything above throws, the tile is reset to inactive and keeps whatever label
                // and subtitle were already set.
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            } catch (Exception ignored2) {
            }
        }
    }

    private String formatNetworkLabel(WifiInfo info) {
        String ssid = info.getSSID();
        // The system may return the SSID wrapped in double quotes; for example "\"Home\"" becomes
        // Home. The length check of at least 2 keeps a lone quote character from being stripped.
        if (ssid != null && ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
            ssid = getString(R.string.tile_hidden_network);
        }
        // Produces, for example, "Home  •  -58 dBm", using the RSSI read from the same WifiInfo.
        return ssid + "  •  " + info.getRssi() + " dBm";
    }

    /**
     * Sets the tile subtitle. Tile.setSubtitle exists from API 29, so older versions skip it;
     * any exception from the call is ignored.
     */
    private static void setTileSubtitle(Tile tile, CharSequence subtitle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            tile.setSubtitle(subtitle);
        } catch (Exception ignored) {
        }
    }
}
