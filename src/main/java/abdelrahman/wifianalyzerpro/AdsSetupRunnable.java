/*
 * Applies the pro or free ad setup at once, with no consent request. Pro users get the refresh
 * timer stopped, the banner container hidden and the pro icon. Free users get an adaptive banner,
 * a fixed banner or a native/in-house ad, the back-press ad and the free icon. The branches match
 * AdsConsentRunnable without consent and without the location overlay check.
 */
package abdelrahman.wifianalyzerpro;

import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

class AdsSetupRunnable implements Runnable {
    final MainActivity activity;

    AdsSetupRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        if (MainActivity.billingHelper.isPro()) {
            if (activity.adRefreshTimerRunning)
                activity.stopRefreshTimer();
            MainActivity.launchCount = 2;
            // new Handler() binds to the calling thread's looper, so the icon swap runs there 350
            // ms later, after the rest of this method.
            new Handler().postDelayed(() -> activity.proIcon.setImageResource(R.drawable.pro_icon2), 350);
            if (activity.bannerContainer.getVisibility() == View.VISIBLE)
                activity.bannerContainer.setVisibility(View.GONE);
            activity.updateIndicatorLayout();
        } else {
            MainActivity.launchCount = 1;
            // useNativeAd selects an in-house or native ad in the container instead of a banner.
            if (!MainActivity.useNativeAd) {
                if (MainActivity.smartBannerAdaptive && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    activity.adContainer.setVisibility(View.VISIBLE);
                    activity.bannerAdView.setVisibility(View.GONE);
                    // An earlier AdView is destroyed before a new one is created and added to the
                    // container.
                    if (activity.adView != null) {
                        activity.adView.destroy();
                    }
                    activity.adView = new com.google.android.gms.ads.AdView(activity);
                    activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    activity.adContainer.addView(activity.adView);
                    // The load starts on the container's next layout pass, guarded by
                    // adLoadStarted so at most one pass triggers loadAd while the flag stays set.
                    activity.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new AdViewOnceLayoutListener(this));
                } else {
                    activity.adContainer.setVisibility(View.GONE);
                    activity.bannerAdView.setVisibility(View.VISIBLE);
                    activity.bannerAdView.loadAd(new AdRequest.Builder().build());
                }
            } else {
                activity.adContainer.setVisibility(View.VISIBLE);
                activity.bannerAdView.setVisibility(View.GONE);
                if (MainActivity.inHouseAdFallback)
                    activity.reloadNativeInHouseAd();
                else
                    activity.loadNativeAd();
            }
            // Unlike AdsConsentRunnable, the back ad here loads whenever nativeAdOnBack is set,
            // with no canRequestAds() check.
            if (activity.nativeAdOnBack) {
                if (MainActivity.inHouseAdFallback)
                    activity.showBackAdInHouse();
                else
                    activity.loadBackAd();
            }
            // For free users, the icon follows useOldProIcon.
            activity.proIcon.setImageResource(activity.getToggleRes(MainActivity.useOldProIcon));
            if (activity.bannerContainer.getVisibility() == View.GONE)
                activity.bannerContainer.setVisibility(View.VISIBLE);
            MainActivity.resetScanDefaults();
        }
    }
}
