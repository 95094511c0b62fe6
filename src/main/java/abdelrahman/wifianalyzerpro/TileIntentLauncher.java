/*
 * Passes an Intent to the given quick-settings tile, which starts the activity and collapses the
 * panel.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Intent;

public abstract class TileIntentLauncher {

    public static void launchTileIntent(
            WifiQuickSettingsTile tile,
            Intent intent) {

        tile.startActivityAndCollapse(intent);
    }
}
