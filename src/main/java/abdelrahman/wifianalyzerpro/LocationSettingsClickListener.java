/*
 * Dialog button handler that opens the system location-source settings screen through
 * Settings.ACTION_LOCATION_SOURCE_SETTINGS, whatever button or dialog triggered it.
 */
package abdelrahman.wifianalyzerpro;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    LocationSettingsClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
}
