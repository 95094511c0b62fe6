/*
 * Dialog button handler that asks the activity to request location settings again, ignoring which
 * button was pressed.
 */
package abdelrahman.wifianalyzerpro;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RetryClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestLocationSettings();
    }
}
