/*
 * Sets up the activity as pro or free once DelayedStartRunnable's delay has passed. Pro users get
 * the refresh timer stopped, the pro icon and the banner container hidden. Free users get a
 * consent request whose callback picks the adaptive banner, the fixed banner or a native/in-house
 * ad, plus the back-press ad. In both cases it may then show the location overlay.
 */
package abdelrahman.wifianalyzerpro;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

class AdsConsentRunnable implements Runnable {
    final DelayedStartRunnable delayed;

    AdsConsentRunnable(DelayedStartRunnable d) {
        this.delayed = d;
    }

    @Override
    public void run() {
        if (MainActivity.billingHelper.isPro()) {
            if (delayed.activity.adRefreshTimerRunning)
                delayed.activity.stopRefreshTimer();
            MainActivity.launchCount = 2;
            delayed.activity.proIcon.setImageResource(R.drawable.pro_icon2);
            if (delayed.activity.bannerContainer.getVisibility() == View.VISIBLE)
                delayed.activity.bannerContainer.setVisibility(View.GONE);
            delayed.activity.updateIndicatorLayout();
        } else {
            MainActivity.launchCount = 1;
            if (MainActivity.muteAdAudio) {
                // Any exception from setAppMuted is swallowed, so muting is best effort and setup
                // goes on.
                try {
                    com.google.android.gms.ads.MobileAds.setAppMuted(true);
                } catch (Exception e) {
                }
            }
            // The icon, banner-container and scan-default steps after this call don't depend on
            // the consent outcome; only the ad loading inside the callback does.
            delayed.activity.consentManager.requestConsent(delayed.activity, consentError -> {
                // A consent error is only logged; ads still load if canRequestAds() reports true
                // afterwards.
                if (consentError != null)
                    Log.w("googleMobileAdsConsent", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                if (delayed.activity.consentManager.canRequestAds()) {
                    Log.e("googleMobileAd", "googleMobileAdsConsentManager: TRUE");
                    if (!MainActivity.useNativeAd) {
                        // The adaptive AdView is used only when smartBannerAdaptive is set and the
                        // device runs API 30 (Android R) or later; otherwise the fixed
                        // bannerAdView from the layout gets a new request.
                        if (MainActivity.smartBannerAdaptive && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            delayed.activity.adContainer.setVisibility(View.VISIBLE);
                            delayed.activity.bannerAdView.setVisibility(View.GONE);
                            // Each run replaces the container's AdView. Any earlier instance gets
                            // destroy() called before the field is overwritten.
                            if (delayed.activity.adView != null) {
                                delayed.activity.adContainer.removeView(delayed.activity.adView);
                                delayed.activity.adView.destroy();
                            }
                            delayed.activity.adView = new com.google.android.gms.ads.AdView(delayed.activity);
                            delayed.activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                            delayed.activity.adContainer.addView(delayed.activity.adView);
                            // Loading waits for a layout pass so the container has been measured;
                            // AdViewLayoutListener checks adLoadStarted, so only a pass that finds
                            // the flag false calls loadAd.
                            delayed.activity.adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new AdViewLayoutListener(this));
                        } else {
                            delayed.activity.adContainer.setVisibility(View.GONE);
                            delayed.activity.bannerAdView.setVisibility(View.VISIBLE);
                            delayed.activity.bannerAdView.loadAd(new AdRequest.Builder().build());
                        }
                    } else {
                        // With useNativeAd set, the container shows an in-house or native ad instead
                        // of a banner.
                        delayed.activity.adContainer.setVisibility(View.VISIBLE);
                        delayed.activity.bannerAdView.setVisibility(View.GONE);
                        // inHouseAdFallback picks the in-house ad over the native ad, here and for
                        // the back ad below.
                        if (MainActivity.inHouseAdFallback)
                            delayed.activity.reloadNativeInHouseAd();
                        else
                            delayed.activity.loadNativeAd();
                    }
                    // Exit-dialog ads load whether or not useNativeAd is set, as long as ads can be
                    // requested.
                    if (delayed.activity.nativeAdOnBack) {
                        if (MainActivity.inHouseAdFallback)
                            delayed.activity.showBackAdInHouse();
                        else
                            delayed.activity.loadBackAd();
                    }
                }
            });
            delayed.activity.proIcon.setImageResource(delayed.activity.getToggleRes(MainActivity.useOldProIcon));
            if (delayed.activity.bannerContainer.getVisibility() == View.GONE)
                delayed.activity.bannerContainer.setVisibility(View.VISIBLE);
            MainActivity.resetScanDefaults();
        }
        // Runs for pro and free users alike: the overlay appears only when location services are
        // off, the large-dialog switch is on and getLimitedStatus() is not 2.
        if (!MainActivity.isLocationEnabled(delayed.activity) && MainActivity.showNewLargeLocationDialog && delayed.activity.getLimitedStatus() != 2) {
            MainActivity.dismissOverlay.setVisibility(View.VISIBLE);
            MainActivity.locationOverlayShown = true;
        }
    }
}
