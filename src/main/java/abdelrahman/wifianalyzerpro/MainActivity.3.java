package abdelrahman.wifianalyzerpro;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements BillingListener {

    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());


    private boolean alignPending = false;
    private long alignStartTime = 0;
    private int alignAttempts = 0;
    private float alignOffset = 0;
    ViewPager2 viewPager;
    static boolean adLoading = false;
    static ArrayList cachedScans = new ArrayList<>();
    long lastAdLoadTime;
    private NativeAd nativeAdTop;
    private TabLayout tabLayout;
    private View alignTarget, alignSource;
    FrameLayout adContainer;
    AdView adView;
    static int sortMode = 1;
    static int displayMode = 1;
    static int adRefreshInterval = 45000;
    public static BillingManager billingHelper;
    static boolean isKnownDevicesNotEmpty = false;
    static boolean freeTrialAvailable = false;
    static boolean neverShowFreeTrial = false;
    private boolean iconAnimating;
    private Handler delayHandler;
    private AnimatedVectorDrawableCompat animatedIcon;
    private ImageView iconView;
    static boolean cacheWarmed;
    private long lastEventMillis;
    private ProActivity.ProDialogCallback proActivityRef;
    private AdLoader adLoader;
    private R1.a_2 interstitialAd;
    private AnimatorSet animatorSet;
    static boolean bandSelected;
    private BroadcastReceiver connectivityReceiver;
    static String pendingMessage = "";
    static boolean animationRunning = false;
    static boolean capturingList;
    static boolean connectivityWatchActive;

    private boolean iconCancelled;
    private boolean iconStopped;
    private boolean dragInProgress;
    private boolean iconRunning;
    static String channelLabel;

    /**
     * Pairs a list of ads with the time it was recorded. Both fields are final once set.
     */
    private static final class ScanSnapshot {

        final long timestamp;
        final ArrayList ads;

        ScanSnapshot(long timestamp, ArrayList ads) {
            this.timestamp = timestamp;

            this.ads = ads;
        }
    }

    private ObjectAnimator pulseAnimator;
    public TextView band24Label;
    static boolean adFreeEnabled;
    static ArrayList inHouseAdList = new ArrayList<>();
    public TextView band5Label;

    static boolean loopActive;
    private DatabaseReference databaseRef, inHouseAdRef;
    static ArrayList reviewList = new ArrayList<>();
    private final Runnable autoStopRunnable;
    Runnable adRunnable;
    public static ImageView statusIcon;
    public View adContainerView;
    static boolean inHouseAdFallback;
    private final Runnable proLabelTask;
    static ArrayList deviceAliasList;
    static boolean reviewsLoaded;
    static boolean isVibrationEnabled;
    boolean adEnabled = false;
    static boolean reviewsEnabled;
    private View fabView;
    static boolean autoRefresh;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    static boolean proPurchased = false;
    private final Handler labelHandler;
    public TextView band6Label;
    static boolean isZoomEnabled = false;
    private final Runnable labelTask;
    static boolean aiNativeAdEnabled = true;


    private final Runnable hideRunnable2;

    final ArrayDeque eventQueue;
    private final Runnable hideRunnable;
    private final Runnable alignRunnable;
    private final ArrayDeque cachedAdQueue;
    static String cachedLabel;
    static boolean isPopupShown = false;
    String adPublisherId = "pub-0000000000000000";
    private int pendingCount;
    Calendar calendar;

    private void openPermissionSettings() {
        // The location-specific screen is tried first. Without it, the app details screen opens
        // with extras asking Settings to highlight the permission entry, and plain app details is
        // the last resort. The toast shows on both fallback paths.
        if (openLocationPermissionSettings()) {
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle args = new Bundle();
            args.putString(":settings:fragment_args_key", "permission_settings");

            i.putExtra(":settings:fragment_args_key", "permission_settings");
            i.putExtra(":settings:show_fragment_args", args);

            startActivity(i);
        } catch (Exception e) {
            openAppSettings();
        }
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.permission_location_required), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    private int getLevelIconRes(int level) {
        // Level 5 maps to the four-star icon, one step below the level. Any level outside 1 to 5,
        // including 0 and negatives, gets the zero-star icon.
        switch (level) {
            case 5:
                return R.drawable.ic_wifi_outline_4_star;

            case 4:
                return R.drawable.ic_wifi_outline_3_star;

            case 3:
                return R.drawable.ic_wifi_outline_2_star;

            case 2:
                return R.drawable.ic_wifi_outline_1_star;

            case 1:
                return R.drawable.ic_wifi_outline;

            default:
                return R.drawable.ic_wifi_outline_0_star;
        }
    }

    private int getLevelLabelRes(int level) {
        // Any level outside 1 to 5 gets the "unusable" label.
        switch (level) {
            case 5:
                return R.string.filter_name_awesome;

            case 4:
                return R.string.filter_name_very_good;

            case 3:
                return R.string.filter_name_good;

            case 2:
                return R.string.filter_name_weak;

            case 1:
                return R.string.filter_name_very_weak;

            default:
                return R.string.filter_name_unusable;
        }
    }


    /**
     * Order matters: "WPA2" and "WPA3" both contain "WPA", so the specific names are checked
     * first, and SAE counts as WPA3. Input is upper-cased with Locale.US so locale casing rules
     * cannot change the match. Returns null for null input or when nothing is recognised, and
     * "Open" only for an ESS entry with no WPA or WEP.
     */
    private static String getSecurityType(String capabilities) {
        if (capabilities == null) return null;
        String caps = capabilities.toUpperCase(Locale.US);
        if (caps.contains("WPA3") || caps.contains("SAE")) return "WPA3";
        if (caps.contains("WPA2")) return "WPA2";
        if (caps.contains("WPA"))  return "WPA";
        if (caps.contains("WEP"))  return "WEP";
        if (caps.contains("ESS") && !caps.contains("WPA") && !caps.contains("WEP"))
            return "Open";
        return null;
    }


    private void animateIndicator(final int band, boolean animate) {
        if (adContainerView == null || band24Label == null) return;
        // 24 selects the 2.4 GHz label and 5 the 5 GHz label. Any other value selects the 6 GHz
        // label.
        final View target = (band == 24) ? band24Label :
                (band == 5) ? band5Label :
                        band6Label;

        Runnable apply = () -> {
            if (target.getWidth() == 0) return;

            ViewGroup.LayoutParams lp = adContainerView.getLayoutParams();
            // The indicator takes the target's size and slides to the target's left edge.
            if (lp.width != target.getWidth() || lp.height != target.getHeight()) {
                lp.width = target.getWidth();
                lp.height = target.getHeight();
                adContainerView.setLayoutParams(lp);
            }
            float targetX = target.getLeft();
            // Any running slide is cancelled first so quick band changes do not stack animations.
            adContainerView.animate().cancel();
            if (animate) {
                adContainerView.animate()
                        .translationX(targetX)
                        .setDuration(210)
                        .setInterpolator(new OvershootInterpolator(1.1f))
                        .start();
            } else {
                adContainerView.setTranslationX(targetX);
            }
        };

        // Wait for layout when the target has not been measured yet
        if (target.getWidth() == 0) {
            // An unmeasured target is retried once after the next layout pass. If it is still zero
            // wide then, nothing moves.
            adContainerView.post(apply);
        } else {
            apply.run();
        }
    }

    private void scheduleAlign() {
        // Re-entry is ignored until stopAlign clears the flag. Each new run starts with its timing
        // and attempt counters at zero.
        if (alignPending) return;
        alignPending = true;
        alignStartTime = 0;
        alignAttempts = 0;
        if (alignSource != null && alignTarget != null) {
            alignSource.post(() -> {
                // Centres the source vertically on the target: target at y 100, 48 tall, source 24
                // tall gives 112.
                float targetY = alignTarget.getY()
                        + (alignTarget.getHeight() - alignSource.getHeight()) / 2f;
                this.alignOffset = targetY;
                this.alignSource.setTranslationY(targetY);
            });
        }
        mainHandler2.post(alignRunnable);
    }

    /**
     * Key has the form "<installId>_<deviceId>". It is null when the install id is missing or
     * blank, or when either lookup throws.
     */
    static String getInstallKey(Context context) {
        try {
            String installId = AppInitializer.getInstallId(context);
            if (installId == null) return null;
            String s = installId.trim();
            if (s.isEmpty()) return null;
            return s + "_" + AppInitializer.getDeviceId(context);
        } catch (Throwable t) {
            return null;
        }
    }


    private void showProLabel() {
        try {
            final View label = findViewById(R.id.wifi_ad_text);
            final TextSwitcher pro = findViewById(R.id.wifi_pro_text);
            if (label == null || pro == null) return;
            if (label.getVisibility() != View.VISIBLE) return;
            // "GO" is shown for 1.3 s, then reverts to "PRO" only if the label is still visible.
            pro.setText("GO");
            if (this.proActivityRef != null) {
                this.proActivityRef.onProDialogShown();
            }
            pro.postDelayed(() -> {
                try {
                    if (label.getVisibility() == View.VISIBLE) pro.setText("PRO");
                } catch (Throwable ignore) {
                }
            }, 13 * 100L);
        } catch (Throwable ignore) {
        }
    }

    private void stopSpinner() {
        // Setting iconCancelled keeps startSpinner from restarting the drawable later.
        iconCancelled = true;
        resetIconAnimation();
        if (animatedIcon != null) {
            animatedIcon.stop();
            animatedIcon = null;
            if (iconView != null) iconView.setImageResource(R.drawable.ic_ad_crown);
        }
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    private void resetAnimations() {
        iconAnimating = false;
        labelHandler.removeCallbacks(autoStopRunnable);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        View textView = findViewById(2131296982);
        if (textView != null) {
            textView.setAlpha(1f);
        }
        View textViewPro = findViewById(2131296987);
        if (textViewPro != null) {
            textViewPro.setScaleX(1f);
            textViewPro.setScaleY(1f);
        }
    }

    private void requestReviewFlow() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // The result of the review flow is ignored. The flow does not report whether a
                // review was left.
                if (task.t()) {
                    ReviewInfo reviewInfo = (ReviewInfo) task.p();
                    manager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                        }
                    });
                }
            }
        });
    }


    private void startSpinner() {
        // Only the first call takes effect. The auto-hide fires 20 s after the spinner starts.
        if (iconRunning) return;
        iconRunning = true;
        if (!iconCancelled && animatedIcon != null && !animatedIcon.isRunning()) {
            animatedIcon.start();
        }
        mainHandler.postDelayed(hideRunnable, 20_000L);
    }

    private float getRelativeOffset(View dst) {
        try {
            View parent = (View) dst.getParent();
            int[] pLoc = new int[2];
            parent.getLocationInWindow(pLoc);
            if (tabLayout != null) {
                int[] tLoc = new int[2];
                tabLayout.getLocationInWindow(tLoc);
                // Distance from the parent's top to the bottom edge of the tabs, both taken in
                // window coordinates: tabs at 300 and 48 tall, parent at 100, gives 248. Returns 0
                // when there are no tabs or a lookup fails.
                return (tLoc[1] - pLoc[1]) + tabLayout.getHeight();
            }
        } catch (Exception ignored) {
        }
        return 0f;
    }

    private void stopAlign() {
        alignPending = false;
        mainHandler2.removeCallbacks(alignRunnable);
    }

    private void openProScreen() {
        try {
            // Checked in priority order: already unlocked opens nothing, then purchased, sale,
            // free trial, and finally the plain pro screen. The trial is skipped once the user has
            // chosen never to see it.
            if (billingHelper != null && billingHelper.isProUnlocked()) {
                return;
            }

            if (proPurchased) {
                ProLauncher.launch(this, null, "pro_icon");
            } else if (SaleNotifier.enabled && (SaleNotifier.isSaleActive(this) || SaleNotifier.isSaleEligible(this))) {
                startActivity(new Intent(this, SaleActivity.class));
            } else if (freeTrialAvailable && !neverShowFreeTrial) {
                startActivity(new Intent(this, FreeTrialActivity.class));
            } else {
                startActivity(new Intent(this, ProActivity.class).putExtra("pro_source", "pro_icon"));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Cancels the icon animation and restores the icon's scale and rotation.
     */
    private void resetIconAnimation() {
        // The pending auto-hide is dropped as well, so it cannot fire on an icon that has already
        // been reset.
        mainHandler.removeCallbacks(hideRunnable2);
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (iconView != null) {
            iconView.setScaleX(1f);
            iconView.setScaleY(1f);
            iconView.setRotation(0f);
        }
    }

    private void cancelLabelTask() {
        labelHandler.removeCallbacks(labelTask);
    }

    private void hideBanner2() {
        // Setting iconStopped marks the icon as stopped before the floating button is hidden.
        iconStopped = true;
        resetIconAnimation();
        if (fabView != null) {
            fabView.setVisibility(View.GONE);
        }
    }

    private float getTopOffset(View boat) {
        try {
            View tabs = findViewById(R.id.tabs);
            if (tabs != null) {
                // The tabs' top is relative to their own parent. The parent height is the fallback
                // only when there are no tabs.
                return tabs.getTop();
            }

            View parent = (View) boat.getParent();
            if (parent != null) return parent.getHeight();
        } catch (Exception ignored) {
        }
        return 0;
    }

    private void openWifiSettings() {
        try {
            Intent intent;
            // From Android 10 the Wi-Fi panel opens over the app. Earlier versions open the full
            // Wi-Fi settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent = new Intent(Settings.Panel.ACTION_WIFI);
            } else {
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public int getPendingAdCount() {
        // Same lock as getCachedAds, so the count and the lookup see a consistent queue.
        synchronized (cachedAdQueue) {
            return cachedAdQueue.size();
        }
    }


    void loadReviews() {
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ReviewLog", "onCancelled" + databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is cleared only when the node exists, so a missing node or a cancelled
                // read leaves the previous reviews in place. Entries without string title, image
                // and url are skipped before mapping.
                if (dataSnapshot.exists()) {
                    Log.e("ReviewLog", "dataSnapshot.exists()");
                    reviewList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        if (!(snapshot.child("title").getValue() instanceof String) ||
                                !(snapshot.child("image").getValue() instanceof String) ||
                                !(snapshot.child("url").getValue() instanceof String)) {
                            continue;
                        }
                        try {
                            ArticleModel article = snapshot.getValue(ArticleModel.class);
                            if (article != null) {
                                reviewList.add(article);
                            }
                        } catch (Exception e) {
                            reviewsLoaded = false;
                        }
                    }
                } else {
                    Log.e("ReviewLog", "dataSnapshot.exists() false");
                }
            }
        });
    }

    @Override
    public void onPurchaseHistory(com.android.billingclient.api.g_2 billingResult) {

    }


    // Returns a copy of the ads of the newest snapshot that has any
    public List getCachedAds() {
        synchronized (cachedAdQueue) {
            ScanSnapshot latest = null;
            for (ScanSnapshot s : (ArrayDeque<ScanSnapshot>) cachedAdQueue) {
                if (s.ads != null && !s.ads.isEmpty()) latest = s;
            }
            if (latest == null) return null;
            return new ArrayList<>(latest.ads);
        }
    }

    @Override
    public void onPurchaseUpdated(com.android.billingclient.api.g_2 billingResult) {
    }


    // Matches by name when both sides have one, otherwise by id
    static int findNetworkIndex(Context context, String ssid, String bssid) {

        if (deviceAliasList == null) return -1;

        String rawInstall = getInstallKey(context);
        if (rawInstall == null) return -1;

        final String nameKey = (ssid != null && ssid.trim().length() > 2) ? ssid.trim().toLowerCase() : null;
        final String idKey = (bssid != null) ? bssid.trim() : null;

        for (int i = 0; i < deviceAliasList.size(); i++) {
            AdRule r = (AdRule) deviceAliasList.get(i);
            if (r == null) continue;

            if (!rawInstall.equals(r.getInstallKey())) continue;

            boolean ruleHasName = r.getName() != null && r.getName().trim().length() > 2;
            boolean hasName = (nameKey != null);
            boolean hasId = (idKey != null);
            if (hasName && ruleHasName && r.getName().trim().equalsIgnoreCase(nameKey)) return i;
            if (!hasName && !ruleHasName && hasId && r.getId() != null && idKey.equalsIgnoreCase(r.getId().trim()))
                return i;
        }
        return -1;
    }

    //  Parse "12,13,14"
    private static Set parseIdSet(String csv) {
        Set out = new HashSet<>();
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try {
                out.add(Integer.parseInt(s));
            } catch (NumberFormatException ignore) {
            }
        }
        return out;
    }

    void loadNativeAd() {
        // Throttle shared with the in-house banner: with the 45000 ms interval a new request goes
        // out only after at least 40000 ms. The time is stamped before the request, so a failed
        // load also waits out the full gap.
        if (System.currentTimeMillis() < lastAdLoadTime + adRefreshInterval - 5000) return;
        lastAdLoadTime = System.currentTimeMillis();
        adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Log.e("adLoader", "onNativeAdLoaded: ");
                        // An ad that arrives while the activity is finishing or being recreated is
                        // released and not shown.
                        if (isFinishing() || isChangingConfigurations()) {
                            nativeAd.a();
                            return;
                        }
                        // Only one native ad is kept; the previous one is released before the new
                        // one takes its place.
                        if (nativeAdTop != null) nativeAdTop.a();
                        nativeAdTop = nativeAd;
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad, adContainer, false);
                        populateNativeAdBasic(nativeAd, adView);
                        adContainer.removeAllViews();
                        if (MainActivity.this.adView != null) {
                            MainActivity.this.adView.a();
                        }
                        adContainer.addView(adView);

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("adLoader", "onAdFailedToLoad: ");
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    void reloadNativeInHouseAd() {
        // Pro users never get an in-house banner.
        if (billingHelper.isProUnlocked()) return;
        Log.e("googleMobileAds", "reLoadNativeInHouseAd ");
        if (inHouseAdList.size() > 0) {
            Collections.shuffle(inHouseAdList);
            // The list is shuffled before the throttle check, so a throttled call still reorders
            // it. Index 0 after the shuffle is the random pick.
            if (System.currentTimeMillis() < lastAdLoadTime + adRefreshInterval - 5000) return;
            lastAdLoadTime = System.currentTimeMillis();
            Log.e("adLoader", "onNativeAdLoaded: ");
            RelativeLayout banner = (RelativeLayout) getLayoutInflater().inflate(2131492957, adContainer, false);
            ImageView icon = banner.findViewById(2131296348);
            TextView name = banner.findViewById(2131296350);
            TextView title = banner.findViewById(2131296349);
            Button install = banner.findViewById(2131296347);
            InHouseModel model = (InHouseModel) inHouseAdList.get(0);
            if (isValidContextForGlide(this)) {
                Glide.with(this).load(model.getIcon()).into(icon);
            }
            name.setText(model.getName());
            title.setText(model.getShortTitle());
            final String packageName = model.getPackageName();
            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBanner"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No store app installed: open the store page in a browser
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName
                                        + "&referrer=utm_source=WAInHoseAdBanner")));
                    }
                }
            });
            adContainer.removeAllViews();
            if (adView != null) {
                adView.a();
            }
            adContainer.addView(banner);
        } else {
            // Ads not fetched yet: try again shortly
            new Handler().postDelayed(() -> reloadNativeInHouseAd(), 1000L);
        }
    }

    void loadInHouseAds() {
        inHouseAdRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ReviewLog", " getInHouseAd onCancelled" + databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    inHouseAdList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // All seven fields must be strings, or the entry is skipped before
                        // mapping.
                        if (snapshot.child("horizontalImage").getValue() instanceof String &&
                                snapshot.child("icon").getValue() instanceof String &&
                                snapshot.child("longTitle").getValue() instanceof String &&
                                snapshot.child("name").getValue() instanceof String &&
                                snapshot.child("packageName").getValue() instanceof String &&
                                snapshot.child("shortTitle").getValue() instanceof String &&
                                snapshot.child("verticalImage").getValue() instanceof String) {
                            try {
                                InHouseModel value = snapshot.getValue(InHouseModel.class);

                                if (value != null) {
                                    inHouseAdList.add(value);
                                }
                            } catch (Exception e) {
                                inHouseAdFallback = false;
                            }
                        }
                    }
                } else {
                    Log.e("ReviewLog", "getInHouseAd dataSnapshot.exists() false");
                }
            }
        });
    }

    private AdSize getAdSize() {
        WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();

        float widthPixels = adContainer.getWidth();
        if (widthPixels == 0) {
            widthPixels = bounds.width();
        }

        float density = getResources().getDisplayMetrics().density;
        // Converts pixels to dp for the adaptive banner: 1080 px at density 2.625 gives 411 dp.
        // The window width is used when the container has not been laid out yet.
        int isWide = (int) (widthPixels / density);

        Log.e("getAdSize: ", "getAdSize: " + isWide);
        return AdSize.a(this, isWide);
    }

    static void resetOverlayImage() {
        // Acts only while a band is selected, and clears the selection so a second call does
        // nothing.
        if (bandSelected) {
            statusIcon.setImageResource(R.drawable.ic_filter_reset);
            bandSelected = false;
        }
    }

    int getToggleRes(boolean enabled) {
        return enabled ? R.drawable.ic_start_ad : R.drawable.ic_stop_ad;
    }

    /**
     * Each row is built fresh (no recycled view) and measured at the list width with unbounded
     * height, so every row renders at full height even if it is off screen. Rows are stacked into
     * one ARGB_8888 bitmap at 4 bytes per pixel: 1080 x 5000 px is about 21.6 MB. capturingList is
     * true only while this runs.
     */
    public Bitmap captureListBitmap() {
        capturingList = true;
        ListView listView = viewPager.findViewById(R.id.wifi_list);
        Adapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();

        List<Bitmap> bitmaps = new ArrayList<>();
        int totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            View view = adapter.getView(i, null, listView);
            //Set specifications for the view
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            //Lay the view out at its measured size
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmaps.add(view.getDrawingCache());

            totalHeight += view.getMeasuredHeight();
        }
        //Create a new Bitmap object with the combined height of all the views
        Bitmap bitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        //Iterate through the List of Bitmaps and draw each one onto the canvas
        int top = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap b = bitmaps.get(i);
            canvas.drawBitmap(b, 0, top, paint);
            top += b.getHeight();
            // Each row bitmap is recycled right after it is drawn onto the combined canvas.
            b.recycle();
        }
        capturingList = false;
        return bitmap;
    }

}
