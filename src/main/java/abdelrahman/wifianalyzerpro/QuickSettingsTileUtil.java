/*
 * Gets the system Tile object from a WifiQuickSettingsTile by calling its getQsTile.
 */
package abdelrahman.wifianalyzerpro;

import android.service.quicksettings.Tile;

public abstract class QuickSettingsTileUtil {
    public static Tile toTile(WifiQuickSettingsTile quickSettingsTile) {
        return quickSettingsTile.getQsTile();
    }
}
