/*
 * Global-layout callback that AdsSetupRunnable registers on the adaptive ad container; the first
 * pass with adLoadStarted false sets the flag and loads the ad.
 */
package abdelrahman.wifianalyzerpro;

import android.view.ViewTreeObserver;

class AdViewOnceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AdsSetupRunnable setup;

    AdViewOnceLayoutListener(AdsSetupRunnable s) {
        this.setup = s;
    }

    @Override
    public void onGlobalLayout() {
        if (!setup.activity.adLoadStarted) {
            setup.activity.adLoadStarted = true;
            setup.activity.loadAd();
        }
    }
}
