package abdelrahman.wifianalyzerpro;

import android.view.ViewTreeObserver;

/**
 * Starts the ad load on a layout pass of the adaptive ad container. The adLoadStarted flag makes every
 * later layout pass a no-op.
 */
class AdViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AdsConsentRunnable runnable;

    AdViewLayoutListener(AdsConsentRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onGlobalLayout() {
        if (!runnable.delayed.activity.adLoadStarted) {
            runnable.delayed.activity.adLoadStarted = true;
            runnable.delayed.activity.loadAd();
        }
    }
}
