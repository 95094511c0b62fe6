/*
 * Passes a PendingIntent to the given quick-settings tile, which starts the activity and collapses
 * the panel.
 */
package abdelrahman.wifianalyzerpro;

import android.app.PendingIntent;

public abstract class TileActivityLauncher {

    public static void launchTileActivity(
            WifiQuickSettingsTile tile,
            PendingIntent pendingIntent) {

        tile.startActivityAndCollapse(pendingIntent);
    }
}
