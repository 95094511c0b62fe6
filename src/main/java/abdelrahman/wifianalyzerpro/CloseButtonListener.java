package abdelrahman.wifianalyzerpro;

import android.view.View;

/** The paywall's close button: leaves the screen the way back does (which may offer the free trial). */
class CloseButtonListener implements View.OnClickListener {
    final ProActivity activity;

    CloseButtonListener(ProActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
