package abdelrahman.wifianalyzerpro;

import O.B0_2;
import O.Y_2;
import O.m0_2;

import abdelrahman.wifianalyzerpro.notification.MyApplication;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends androidx.appcompat.app.c_2 implements BillingListener {

    static String bandLabel;
    static String bssidText;
    static String channelLabel;
    static String cachedLabel;
    public static BillingManager billingHelper;
    static boolean autoScanEnabled = true;
    static int noticeCount;
    public static ImageView statusIcon;
    static int bandCode;
    static boolean bandSelected;
    static boolean bandSwitchEnabled = true;
    static boolean adsReady;
    static boolean bandSteeringEnabled = true;
    static boolean routerArticleCloseInterstitial;
    static boolean inHouseAdFallback;
    static boolean adsEnabled;
    static boolean androidTenScanAdviceShown;
    static String lastChannelHint;
    static boolean showNewSortBar;
    static boolean startupFlag;
    public static int analysisMode;
    static boolean isRegistered;
    static int scanIntervalMs = 3000;
    static int currentPage;
    static boolean stopRegisteringWhoIs;
    static int tabIndex;
    static boolean showNotificationRationale;
    static long finishMillis;
    static boolean showNewLargeLocationDialog;
    static boolean bandFilterEnabled;
    static boolean hasRunBefore;
    static RelativeLayout dismissOverlay;
    static boolean isColorManual;
    static boolean rateAppShown;
    static boolean adLoaded;
    static boolean bannerReady;
    static boolean sharingEnabled;
    static boolean textOnlyInterstitialAds;
    static boolean adShown;
    static boolean lifetimeUpper;
    static int minimumOpenTimesForInteractionsAd;
    public static boolean debugMode;
    static boolean filterEnabled;
    public static boolean notifPromptDismissed;
    static boolean scanThrottleEnabled;
    static boolean useAdjustedApList;
    static boolean interstitialShown;
    static boolean permissionRetryPending;
    static boolean enableScanSmoothing;
    static ArrayList aliasList;
    static boolean smartBannerAdaptive;
    static boolean alertsEnabled;
    public static int launchCount;
    static boolean aliasListSaved;
    static boolean aiEnabled;
    static ArrayList deviceAliasList;
    static boolean adsHidden;
    public static MainActivity instance;
    static boolean deviceAliasSaved;
    static boolean reviewsLoaded;
    static boolean isVibrationEnabled;
    static boolean reviewsEnabled;
    static boolean channelsLocked;
    static boolean isWidthEnabledFlag;
    static boolean isZoomEnabled;
    static boolean isHideHiddenSSIDFlag;
    static boolean connectivityWatchActive;
    static int sortMode = 1;
    static int minStrength = 100;
    static boolean analyticsEnabled = false;
    static ArrayList cachedScans = new ArrayList<>();
    static boolean isKnownDevicesNotEmpty = false;
    static ArrayList dataHistory = new ArrayList<>();
    static boolean adLoading = false;
    static int premiumABCD = 0;
    static int aiFabStyle = 0;
    static boolean showWidgetCard = false;
    static boolean forceLocation = false;
    static boolean interstitialAdActive = true;
    static boolean ratingShown = false;
    static boolean aiHealthGauge = false;
    static boolean bestChannelsV2 = true;
    static boolean freeTrialShown = false;
    static boolean freeTrialAvailable = false;
    static boolean autoScanEnabled2 = true;
    static boolean neverShowFreeTrial = false;
    static boolean channelHopping = false;
    static boolean permissionDenied = false;
    static boolean inHouseAdEligible = false;
    static boolean adPendingLoad = false;
    static String lastMessage = "";
    static int newTrials = 0;
    static String pendingMessage = "";
    static boolean aiNativeAdEnabled = true;
    static boolean goPremiumCardV2 = false;
    static boolean quickBuySheet = false;
    static boolean quickBuySheetTopLevel = false;
    static boolean newNetworkCardBestV2 = false;
    static int aiProUpsell = 0;
    static boolean aiFollowupChips = false;
    static int aiFollowupFreeCap = 1;
    static boolean aiFollowupTypedInput = false;
    static boolean whoisEnhanced = true;
    static boolean whoisPrewarm = true;
    static boolean houseInterstitial = false;
    static int houseInterstitialRate = 4;
    static int houseInterstitialLook = 0;
    static String houseInterstitialLooks = "ABCD";
    static long houseInterstitialSaleGraceMs = 3000L;
    static int houseInterstitialDailyCap = 1;
    static boolean promoAuroraBg = false;
    static boolean houseInterstitialForceClose = false;
    static long houseInterstitialForceMs = 5000L;
    static boolean whoisPeekScroll = false;
    static boolean aiRecommendWhois = false;
    static boolean proFeatureEnabled = false;
    static int adRefreshInterval = 45000;
    static long lastTimestamp = 0L;
    private ObjectAnimator pulseAnimator;
    public LinearLayout bandSwitcher;
    public View bandLabelFirst;
    int interstitialTrigger;
    public View adContainerView;
    ScreenPagerAdapter pagerAdapter;
    private BroadcastReceiver connectivityReceiver;
    public View bandTrack;
    public TextView band24Label;
    public TextView band5Label;
    private FirebaseDatabase database;
    public TextView band6Label;
    private DatabaseReference databaseRef;
    public TextView securityText;
    private DatabaseReference inHouseAdRef;
    int lastTabScan;
    WifiManager wifiManager;
    boolean exitDialogShown;
    boolean rateDialogShown;
    boolean fiveGhzWarned;
    boolean sixGhzWarned;
    int minEventsBeforeAd;
    private FirebaseAnalytics analytics;
    private Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    AdView bannerAdView;
    ViewPager2 viewPager;
    private int[] signalLevels;
    AdLoader adLoader2;
    LinearLayout bannerContainer;
    SharedPreferences prefs;
    public TextView summaryText;
    public TextView tabText1;
    MyApplication app;
    public TextView tabText2;
    private Handler uiHandler;
    public TextView tabText3;
    Calendar calendar;
    public TextView tabText4;
    private View fabView;
    public TextView tabText5;
    RelativeLayout leftOverlay;
    private FabProgressRing fabProgress;
    public TextView tabText6;
    RelativeLayout rightOverlay;
    private View contentView;
    public ImageView proIcon;
    private ImageView iconView;
    public ImageView settingsIcon;
    private TextView fabLabel;
    public ImageView menuButton;
    boolean uGuideShown;
    private TextView fabLabel2;
    public ImageView bandHintIcon;
    boolean isLocationOn;
    private AnimatorSet animatorSet;
    FrameLayout adContainer;
    private View alignTarget;
    boolean showGoogleReview;
    RelativeLayout hintOverlay;
    long startMillis;
    private final ArrayList menuItems = new ArrayList<>();
    private boolean bandTouched = false;
    boolean cacheWarmed = false;
    boolean adsOn = true;
    String lastStatus = "";
    boolean showNewRateDialog = true;
    int secondsBeforeRate = 30;
    int timesBeforeRate = 5;
    boolean disableNewReviewFlow = false;
    int aiAnalysisCount = 0;
    boolean rateDialogResetForAi = false;
    long interstitialAdTimeThrottle = 0L;
    private long lastEventMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop saved fragment and view-hierarchy state so the screen is rebuilt from scratch
        if (savedInstanceState != null) {
            // These keys are removed before super.onCreate, which is where the saved bundle is
            // read back. Removing them afterwards would be too late, because the old fragments and
            // view state would already be restored on top of the freshly built pager.
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:viewHierarchyState");
            // The saved-state registry keeps its own nested copy of the fragment state under the
            // same key. Clearing only the top-level entry would still let the fragments come back
            // through this bundle.
            Bundle navState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (navState != null) {
                navState.remove("android:support:fragments");
            }
        }
        super.onCreate(savedInstanceState);

        // elapsedRealtime is not affected by wall-clock changes, so this start point holds even if
        // the user changes the time.
        startMillis = SystemClock.elapsedRealtime();
        m0_2.b(getWindow(), false);
        setContentView(2131492902);
        Y_2.o0(findViewById(2131296996), (v, ins) -> {
            E.f_2 b = ins.f(B0_2.n_2.e());
            v.setPadding(b.a, b.b, b.c, b.d);
            return ins;
        });

        app = MyApplication.attach(getApplication(), MainActivity.this);
        // This is a static reference, overwritten by every new instance of the activity. It always
        // points at the most recently created one.
        instance = MainActivity.this;

        // Floating AI button
        fabView = findViewById(2131296374);
        fabProgress = (FabProgressRing) findViewById(2131296377);
        contentView = findViewById(2131296376);
        iconView = (ImageView) findViewById(2131296378);
        fabLabel = (TextView) findViewById(2131296379);
        fabLabel2 = (TextView) findViewById(2131296375);
        setupFabDrag();
        // aiFabStyle is static, so this first call uses the value left from an earlier fetch in
        // the same process, or 0 in a new process. The fetch callback calls it again once the
        // value is refreshed.
        updateIconView();

        handleWidgetIntent(getIntent());
        registerScanReceiver();

        selectArticlesLanguage();
        hintOverlay = (RelativeLayout) findViewById(2131297524);
        hintOverlay.setVisibility(View.GONE);
        dismissOverlay = (RelativeLayout) findViewById(2131296991);
        dismissOverlay.setVisibility(View.GONE);
        bindViews();

        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(
                "wifi");

        // Mode 0 makes the file private to this app.
        this.prefs = getSharedPreferences("mySettings", 0);
        // The count defaults to 1 when the key has never been written.
        launchCount = this.prefs.getInt("premium2not1", 1);
        adLoader2 = AdLoader.getInstance(getApplicationContext());

        billingHelper = new BillingManager(this);
        handleNotificationIntent(getIntent());
        handleDeepLinkIntent(getIntent());
        DeepLinkRouter.route(this, getIntent());
        // The hour comes from the device clock in the local time zone, in the range 0–23.
        SaleNotifier.recordOpenHour(this, java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY));
        SaleNotifier.prepare(this, getString(2131886708));

        // Defer analytics setup to a later message on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // onCreate runs on the main thread, so this message cannot run before onCreate
            // returns. analytics is therefore still null for the rest of onCreate.
            this.analytics = FirebaseAnalytics.getInstance(MainActivity.this);
        });

        adsEnabled = this.prefs.getBoolean("stateNewFalseCurrentTrue", true);
        androidTenScanAdviceShown = this.prefs.getBoolean("showAndroid10ScanAdviceOnce", true);
        lastChannelHint = getString(2131886388);
        // Band codes are 24, 5 and 6 for 2.4, 5 and 6 GHz. The default is 24.
        bandCode = this.prefs.getInt("ghzstate", 24);
        bandFilterEnabled = this.prefs.getBoolean("isRefreshManual", false);

        // Auto-detect scan throttling on Android 11+
        int defaultScanMs;
        // isScanThrottleEnabled exists only from API 30. The SDK check has to stay first in the &&
        // so older devices never reach the call.
        if (Build.VERSION.SDK_INT >= 30 && this.wifiManager.isScanThrottleEnabled()) {
            scanThrottleEnabled = true;
            defaultScanMs = 5000;
        } else {
            defaultScanMs = 3000;
        }
        // A saved interval always wins over the detected default. For example, a throttled device
        // with no saved value gets 5000 ms, while one that saved 3000 earlier keeps 3000.
        scanIntervalMs = this.prefs.getInt("REQUEST_INTERVAL", defaultScanMs);
        rateDialogShown = this.prefs.getBoolean("neverShowRateDialogAgain", false);
        aiAnalysisCount = this.prefs.getInt("aiAnalysisSuccessCount", 0);
        rateDialogResetForAi = this.prefs.getBoolean("rateDialogResetForAi", false);
        isColorManual = this.prefs.getBoolean("isColorManual", false);
        bannerReady = this.prefs.getBoolean("metricTrue", true);
        adShown = this.prefs.getBoolean("dBmTrue", true);
        sortMode = this.prefs.getInt("colorBy", 1);
        interstitialShown = this.prefs.getBoolean("showPieScanAlertOnce", true);
        channelsLocked = this.prefs.getBoolean("showPieTrackerAlertOnce", true);
        androidTenScanAdviceShown = this.prefs.getBoolean("showAndroid10ScanAdviceOnce", true);
        filterEnabled = this.prefs.getBoolean("isStrengthManual", false);
        minStrength = this.prefs.getInt("MinStrength", 100);
        isWidthEnabledFlag = this.prefs.getBoolean("isWidthEnabled", true);
        isZoomEnabled = this.prefs.getBoolean("isZoomEnabled", false);
        isHideHiddenSSIDFlag = this.prefs.getBoolean("isHideHiddenSSID", false);
        freeTrialShown = this.prefs.getBoolean("freeTrialShown", false);
        alertsEnabled = this.prefs.getBoolean("isAliasEnabled", true);
        aliasListSaved = this.prefs.getBoolean("isAliasNotEmpty", false);
        isVibrationEnabled = this.prefs.getBoolean("isVibrationEnabled", false);
        neverShowFreeTrial = this.prefs.getBoolean("neverShowFreeTrial", false);
        analyticsEnabled = this.prefs.getBoolean("showOutOfRangeAPs", false);
        isRegistered = this.prefs.getBoolean("whoIsRegistered", false);
        analyticsEnabled = true;
        hasRunBefore = this.prefs.getBoolean("ranBefore", false);
        finishMillis = this.prefs.getLong("finishMillis", 0);
        this.calendar = Calendar.getInstance();

        // FirebaseRemoteConfig.getInstance uses the default FirebaseApp, so initialisation has to
        // come first.
        FirebaseApp.initializeApp(this);
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Within 3600 seconds of the last successful fetch, fetchAndActivate does not go back to
        // the network; it serves the cached values. Config changes can therefore take up to an
        // hour to show up on a device.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(2132082698);
        // These reads run before the fetch below completes. They see values activated on an
        // earlier launch, or the in-app defaults, not the values fetched in this call.
        SaleNotifier.enabled = config.getBoolean("enableSmartSale");
        bestChannelsV2 = readRemoteFlag(config, "bestChannelsV2");
        bandSwitchEnabled = readRemoteFlag(config, "bandSwitcherV2");
        bandSteeringEnabled = isSafePermissionFlow(config);
        adsReady = config.getBoolean("connectedBandAware");
        AnalyticsHelper.setBandSteeringEnabled(getApplicationContext(), bandSteeringEnabled);

        applyPermissionExperiment(config);

        // The (int) cast keeps only the low 32 bits of the long. Any result outside 0..2 falls
        // back to 0; for example, 3 or -1 both become 0.
        aiProUpsell = (int) config.getLong("aiProUpsell");
        if (aiProUpsell < 0 || aiProUpsell > 2) { aiProUpsell = 0; }
        AnalyticsHelper.setAiProUpsell(getApplicationContext(), aiProUpsell);
        aiFollowupChips = config.getBoolean("aiFollowupChips");
        // Only negative values are reset, to 1. Zero is kept as a valid cap, so -3 becomes 1 while
        // 0 stays 0.
        aiFollowupFreeCap = (int) config.getLong("aiFollowupFreeCap");
        if (aiFollowupFreeCap < 0) { aiFollowupFreeCap = 1; }
        aiFollowupTypedInput = config.getBoolean("aiFollowupTypedInput");
        whoisEnhanced = !config.getBoolean("disableWhoisEnhanced");
        whoisPrewarm = readRemoteFlag(config, "whoisPrewarm");
        whoisPeekScroll = config.getBoolean("whoisPeekScroll");
        aiRecommendWhois = config.getBoolean("aiRecommendWhois");
        autoScanEnabled = readRemoteFlag(config, "whoisFreeTab");

        config.fetchAndActivate().c(this, new F2.e_2() {
            @Override
            public void onComplete(F2.j_2 task) {
                if (task.t()) {
                    // When this branch runs, it re-reads many flags already read above from the
                    // same keys. The later values replace the earlier ones, so any flag that
                    // drives UI must be re-applied here, as updateIconView and updateProBadge are.
                    adRefreshInterval = (int) config.getLong("adRefreshInterval");
                    interstitialTrigger = (int) config.getLong("interstitial_both0_launch1_interaction2");
                    currentPage = (int) config.getLong("triggerDiscountOpenTimes");
                    tabIndex = (int) config.getLong("triggerDiscountHours");

                    SaleNotifier.enabled = config.getBoolean("enableSmartSale");
                    // Minutes are converted with a long factor, so there is no int overflow: 30
                    // becomes 1,800,000 ms. A zero or negative value leaves the current window
                    // unchanged.
                    long cfgW = config.getLong("saleWindowMinutes");
                    if (cfgW > 0) SaleNotifier.windowMs = cfgW * 60_000L;
                    long cfgC = config.getLong("saleCooldownDays");
                    // Days are converted the same way: 3 days is 3 × 86,400,000 = 259,200,000 ms.
                    // Only positive values replace the current cooldown.
                    if (cfgC > 0) SaleNotifier.cooldownMs = cfgC * 86_400_000L;
                    long cfgS = config.getLong("saleMinSaveBadgePct");
                    if (cfgS > 0) SaleNotifier.minSaveBadgePct = (int) cfgS;
                    long cfgT = config.getLong("saleScoreThreshold");
                    if (cfgT > 0) SaleNotifier.scoreThreshold = (int) cfgT;
                    long cfgF = config.getLong("saleFlashMinutes");
                    if (cfgF > 0) SaleNotifier.flashMs = cfgF * 60_000L;

                    newTrials = (int) config.getLong("newTrials");
                    lifetimeUpper = config.getBoolean("lifetimeUpper");
                    debugMode = config.getBoolean("disableOpenAppAd");
                    premiumABCD = (int) config.getLong("premiumABCD");
                    aiEnabled = config.getBoolean("enableAI");
                    aiFabStyle = (int) config.getLong("aiFabStyle");
                    // The style is clamped to 0..2 before updateIconView reapplies it. The first
                    // call during setup used whatever value the static held then.
                    if (aiFabStyle < 0 || aiFabStyle > 2) { aiFabStyle = 0; }
                    updateIconView();
                    showWidgetCard = config.getBoolean("showWidgetCard");
                    forceLocation = config.getBoolean("freeIntruderAlerts");
                    reviewsEnabled = config.getBoolean("showRouterArticle");
                    pendingMessage = config.getString("routerPhotoEndpoint");
                    routerArticleCloseInterstitial = config.getBoolean("routerArticleCloseInterstitial");
                    aiNativeAdEnabled = !config.getBoolean("disableAiNativeAd");
                    goPremiumCardV2 = config.getBoolean("goPremiumCardV2");
                    quickBuySheet = config.getBoolean("quickBuySheet");
                    quickBuySheetTopLevel = config.getBoolean("quickBuySheetTopLevel");
                    newNetworkCardBestV2 = config.getBoolean("newNetworkCardBestV2");
                    whoisPrewarm = config.getBoolean("whoisPrewarm");
                    houseInterstitial = config.getBoolean("houseInterstitial");
                    long hvRate = config.getLong("houseInterstitialRate");
                    // This follows the same rule as the grace time and daily cap below: only
                    // positive values replace the field initialisers.
                    if (hvRate > 0) houseInterstitialRate = (int) hvRate;
                    houseInterstitialLook = (int) config.getLong("houseInterstitialLook");
                    String hvLooksCfg = config.getString("houseInterstitialLooks");
                    // A null, empty or whitespace-only value keeps the current looks string.
                    // Otherwise the trimmed value replaces it, so " AB " becomes "AB".
                    if (hvLooksCfg != null && !hvLooksCfg.trim().isEmpty()) {
                        houseInterstitialLooks = hvLooksCfg.trim();
                    }
                    long hvGrace = config.getLong("houseInterstitialSaleGraceMs");
                    if (hvGrace > 0) houseInterstitialSaleGraceMs = hvGrace;
                    long hvDailyCap = config.getLong("houseInterstitialDailyCap");
                    if (hvDailyCap > 0) houseInterstitialDailyCap = (int) hvDailyCap;
                    promoAuroraBg = config.getBoolean("promoAuroraBg");
                    houseInterstitialForceClose = config.getBoolean("houseInterstitialForceClose");
                    long hvForceMs = config.getLong("houseInterstitialForceMs");
                    // Positive values are capped at 15000 ms, so 20000 becomes 15000. Zero or
                    // negative values keep the current 5000 ms.
                    if (hvForceMs > 0) houseInterstitialForceMs = Math.min(hvForceMs, 15000L);
                    whoisPeekScroll = config.getBoolean("whoisPeekScroll");
                    aiRecommendWhois = config.getBoolean("aiRecommendWhois");

                    // Pro icon CTA variant, refreshed on each remote-config fetch
                    proFeatureEnabled = config.getBoolean("proIconCtaV2");
                    updateProBadge();

                    aiProUpsell = (int) config.getLong("aiProUpsell");
                    if (aiProUpsell < 0 || aiProUpsell > 2) { aiProUpsell = 0; }
                    AnalyticsHelper.setAiProUpsell(getApplicationContext(), aiProUpsell);
                    aiFollowupChips = config.getBoolean("aiFollowupChips");
                    aiFollowupFreeCap = (int) config.getLong("aiFollowupFreeCap");
                    if (aiFollowupFreeCap < 0) { aiFollowupFreeCap = 1; }
                    aiFollowupTypedInput = config.getBoolean("aiFollowupTypedInput");
                    whoisEnhanced = !config.getBoolean("disableWhoisEnhanced");
                    FingerprintRules.update(config.getString("whoisFingerprintRules"));
                    OuiTypeRules.update(config.getString("whoisOuiTypeRules"));
                    // Signal-sampling setting; negative values are clamped to 0
                    noticeCount = (int) config.getLong("whoisSignalSampling");
                    if (noticeCount < 0) noticeCount = 0;

                    notifPromptDismissed = config.getBoolean("showProGlow");
                    minimumOpenTimesForInteractionsAd = (int) config.getLong("minimumOpenTimesforInteractionsAd");
                    interstitialAdActive = config.getBoolean("InterstitialAdActive");
                    ratingShown = config.getBoolean("showInterstitialOnAiClose");
                    aiHealthGauge = config.getBoolean("aiHealthGauge");
                    bestChannelsV2 = config.getBoolean("bestChannelsV2");
                    bandSwitchEnabled = config.getBoolean("bandSwitcherV2");
                    bandSteeringEnabled = isSafePermissionFlow(config);
                    adsReady = config.getBoolean("connectedBandAware");
                    AnalyticsHelper.setBandSteeringEnabled(getApplicationContext(), bandSteeringEnabled);
                    freeTrialAvailable = config.getBoolean("freeTrialInsteadOfPro");
                    autoScanEnabled2 = config.getBoolean("oldProIconTrue");
                    channelHopping = config.getBoolean("showScrollingFeatures");
                    adPendingLoad = config.getBoolean("promoAvailable");
                    textOnlyInterstitialAds = config.getBoolean("TextOnlyInterstitialAds");
                    adsHidden = config.getBoolean("oldAdFalseNativeAdTrue");
                    rateAppShown = config.getBoolean("showVendors");
                    permissionRetryPending = config.getBoolean("setAppMuted");
                    connectivityWatchActive = config.getBoolean("show_go_premiumll");
                    lastMessage = config.getString("promoString");
                    lastStatus = config.getString("uGuideURL");
                    uGuideShown = config.getBoolean("uGuideShown");
                    sharingEnabled = config.getBoolean("showRewardOption");
                    autoScanEnabled = config.getBoolean("whoisFreeTab");
                    adsOn = config.getBoolean("newLaunchDialogsTrue");
                    showGoogleReview = config.getBoolean("showGoogleReview");
                    showNewLargeLocationDialog = config.getBoolean("showNewLargeLocationDialog");
                    permissionDenied = config.getBoolean("showNonPersonalizedOption");
                    minEventsBeforeAd = (int) config.getLong("minEventsBeforeAd");
                    showNewRateDialog = config.getBoolean("showNewRateDialog");
                    secondsBeforeRate = (int) config.getLong("secondsBeforeRate");
                    timesBeforeRate = (int) config.getLong("timesBeforeRate");
                    interstitialAdTimeThrottle = config.getLong("interstitialAdTimeThrottle");
                    disableNewReviewFlow = config.getBoolean("disableNewReviewFlow");
                    // This call must stay after the three rate settings are assigned just above.
                    // Moved earlier, it would use the field initialisers or the previous fetch's
                    // values.
                    maybeShowRateDialog(showNewRateDialog, secondsBeforeRate, timesBeforeRate);
                    adsEnabled = config.getBoolean("stateNewFalseCurrentTrueDefault");
                    // The adaptive-banner flag is honoured only on API 30 and above. On older
                    // releases it is forced to false whatever the config says.
                    if (Build.VERSION.SDK_INT >= 30) {
                        smartBannerAdaptive = config.getBoolean("smartBannerFalseAdaptiveTrue");
                    } else {
                        smartBannerAdaptive = false;
                    }
                    reviewsLoaded = config.getBoolean("showArticles");
                    inHouseAdEligible = config.getBoolean("showInHouseOnFail");
                    inHouseAdFallback = config.getBoolean("showInHouseAd");
                    exitDialogShown = config.getBoolean("nativeOnBack");
                    showNotificationRationale = config.getBoolean("showNotificationRationale");
                    useAdjustedApList = config.getBoolean("useAdjusted_apList");
                    enableScanSmoothing = config.getBoolean("enableScanSmoothing");

                    // The caps and cooldowns below change only when the config value is positive.
                    // A missing key or a 0 leaves the current limit in place.
                    long cfgFreeCap = config.getLong("aiFreeDailyCap");
                    if (cfgFreeCap > 0) WifiConnectionHelper.freeDailyCap = (int) cfgFreeCap;
                    long cfgWcap = config.getLong("whoisFreeScanCap");
                    if (cfgWcap > 0) ScanBonusHelper.freeScanCap = (int) cfgWcap;
                    // AI daily ceiling for premium users
                    long cfgPremCap = config.getLong("aiPremiumDailyCap");
                    if (cfgPremCap > 0) WifiConnectionHelper.premiumDailyCap = (int) cfgPremCap;
                    long cfgCdFree = config.getLong("aiCooldownMsFree");
                    if (cfgCdFree > 0) WifiConnectionHelper.freeCooldownMs = cfgCdFree;
                    long cfgCdPro = config.getLong("aiCooldownMsPremium");
                    if (cfgCdPro > 0) WifiConnectionHelper.premiumCooldownMs = cfgCdPro;

                    // A null or empty value leaves the current model, and likewise the key below,
                    // unchanged.
                    String cfgModel = config.getString("geminiModel");
                    if (cfgModel != null && !cfgModel.isEmpty()) AiAnalysisActivity.geminiModel = cfgModel;
                    String cfgKey = config.getString("geminiApiKey");
                    if (cfgKey != null && !cfgKey.isEmpty()) AiAnalysisActivity.geminiApiKey = cfgKey;

                    recordScanResults(System.currentTimeMillis());

                    showNewSortBar = config.getBoolean("showNewSortBar");
                    stopRegisteringWhoIs = config.getBoolean("stopRegisteringWhoIs");

                    database = FirebaseDatabase.getInstance();
                    if (reviewsLoaded) {
                        databaseRef = database.getReference(articlesPath);
                        loadReviews();
                    }
                    if (inHouseAdFallback) {
                        // This forces adsHidden to true whenever the in-house ad is on. It must
                        // stay after the oldAdFalseNativeAdTrue read above, which would otherwise
                        // overwrite it.
                        adsHidden = true;
                        inHouseAdRef = database.getReference("InHouseAd");
                        loadInHouseAds();
                    }
                    // When app is null, the ad interval is not updated.
                    if (app != null) app.setShowAdInterval(config.getLong("SHOW_AD_INTERVAL"));
                }
            }
        });

        // With no fine-location permission the mode becomes 1. A notification launch carrying
        // keyONE then overrides it to 2, so the notification path wins when both apply.
        if (!hasFineLocation(this)) {
            analysisMode = 1;
        }
        if (getIntent().hasExtra("keyONE")) {
            analysisMode = 2;
            MyApplication.openedFromNotification = true;
            try {
                if (!billingHelper.isPremium()) {
                    if (SaleNotifier.enabled) {
                        // Smart Sale offer screen instead of the full pricing list.
                        SaleNotifier.startSale(this, getString(2131886708));
                        startActivity(new Intent(this, SaleActivity.class));
                    } else {
                        startActivity(new Intent(this, ProActivity.class).putExtra("pro_source", "sale_notif"));
                    }
                }
            } catch (Exception e) {

            }
        }

        Toolbar toolbar2;

        final View content = findViewById(android.R.id.content);
        // The listener removes itself before logging, so the timing is recorded only for the first
        // frame. Returning true lets that frame draw.
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        content.getViewTreeObserver().removeOnPreDrawListener(this);
                        logStartupTiming("immediate");
                        return true;
                    }
                });


        MainActivity.aliasList = new ArrayList();
        if (aliasListSaved) {
            // The saved list is parsed only when the flag is set. Otherwise aliasList stays as the
            // new empty list from the line above.
            MainActivity.aliasList = (ArrayList) new s3.e_2().i(prefs.getString("aliasList", ""), new TypeToken<ArrayList<AliasEntry>>() {
            }.e());
        }
        deviceAliasList = new ArrayList();
        // Load device alias list if one was saved
        if (deviceAliasSaved = prefs.getBoolean("isDeviceAliasNotEmpty", false)) {
            deviceAliasList = (ArrayList) new s3.e_2().i(prefs.getString("deviceAliasList", ""), new TypeToken<ArrayList<AdRule>>() {
            }.e());
            // A null parse result is replaced by an empty list, so later code can iterate it
            // without a null check.
            if (deviceAliasList == null) {
                deviceAliasList = new ArrayList();
            }
        }

        // List of Known Devices
        if (isKnownDevicesNotEmpty = prefs.getBoolean("isknownDevicesNotEmpty", false)) {
            cachedScans = (ArrayList) new s3.e_2().i(prefs.getString("knownDevices", ""), new TypeToken<ArrayList<String>>() {
            }.e());
        }

        // adLoading holds the dataHistory saved flag. When that flag is false, dataHistory keeps
        // its current static contents.
        if (adLoading = prefs.getBoolean("isdataHistoryNotEmpty", false)) {
            dataHistory = (ArrayList) new s3.e_2().i(prefs.getString("dataHistory", ""), new TypeToken<ArrayList<SpeedSample>>() {
            }.e());
        }

        bandLabel = getString(2131886478);
        bssidText = getString(2131886769);
        channelLabel = getString(2131886764);
        cachedLabel = getString(2131886406);
        this.bannerAdView = (AdView) findViewById(2131296346);
        this.leftOverlay = (RelativeLayout) findViewById(2131296992);
        this.rightOverlay = (RelativeLayout) findViewById(2131296993);
        ((TextView) findViewById(2131296988)).setText(Html.fromHtml(
                getString(2131886426)
                        + " <span style=\"color:#"
                        + "33ccff" + "\">"
                        + getString(2131886427)
                        + "</span>"));
        this.coordinatorLayout = (CoordinatorLayout) findViewById(2131297384);
        this.summaryText = (TextView) findViewById(2131297620);
        this.tabText1 = (TextView) findViewById(2131296750);
        this.tabText2 = (TextView) findViewById(2131296751);
        this.tabText3 = (TextView) findViewById(2131296752);
        this.tabText4 = (TextView) findViewById(2131296753);
        this.tabText5 = (TextView) findViewById(2131296754);
        this.tabText6 = (TextView) findViewById(2131296755);
        statusIcon = (ImageView) findViewById(2131297574);
        this.proIcon = (ImageView) findViewById(2131297214);
        this.settingsIcon = (ImageView) findViewById(2131297673);
        this.menuButton = (ImageView) findViewById(2131296824);
        this.bandHintIcon = (ImageView) findViewById(2131296749);
        this.bandSwitcher = (LinearLayout) findViewById(2131296490);
        this.bandLabelFirst = findViewById(2131297165);
        this.adContainerView = findViewById(2131296491);
        this.bandTrack = findViewById(2131297164);
        this.band24Label = (TextView) findViewById(2131297690);
        this.band5Label = (TextView) findViewById(2131297691);
        this.band6Label = (TextView) findViewById(2131297692);
        this.securityText = (TextView) findViewById(2131297693);
        // Start the band switcher on the connected band when it is known (0 means unknown).
        if (adsReady || (bandSteeringEnabled && !hasFineLocation(getApplicationContext()))) {
            int connectedBand = getConnectedBand();
            if (connectedBand != 0) {
                // A band change is logged only when the connected band differs from the saved one.
                // bandTouched is set either way, as soon as the connected band is known.
                if (connectedBand != bandCode) {
                    AnalyticsHelper.logBandChange(getApplicationContext(), "connected", bandCode, connectedBand);
                    bandCode = connectedBand;
                }
                bandTouched = true;
            }
        }
        // This runs after bandCode may have been replaced by the connected band, so the switcher
        // is built on the corrected value.
        setupBandSwitcher();
        this.bannerContainer = (LinearLayout) findViewById(2131296356);
        this.summaryText.setText(getString(2131886282));
        bandSelected = true;
        toolbar2 = (Toolbar) findViewById(2131297628);
        this.toolbar = toolbar2;
        s0(toolbar2);
        i0().k();

        dismissOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.showNewLargeLocationDialog) {
                    MainActivity.this.requestLocationSettings();
                }
                if (MainActivity.dismissOverlay.getVisibility() != View.GONE) {
                    MainActivity.dismissOverlay.setVisibility(View.GONE);
                    adLoaded = false;
                }
            }
        });

        this.viewPager = (ViewPager2) findViewById(2131297705);
        this.tabLayout = (TabLayout) findViewById(2131297576);

        buildMenuItems();

        this.pagerAdapter = new ScreenPagerAdapter(this);
        this.viewPager.setAdapter(pagerAdapter);
        // The pager does not save its own state either. Together with the purge above, this means
        // every recreation starts from a new adapter and its first page rather than from a
        // restored page or fragment.
        this.viewPager.setSaveEnabled(false);

        // signalLevels must be non-null and hold an entry for every page position by the time the
        // mediator attaches. Otherwise the lambda throws when the tabs are created.
        com.google.android.material.tabs.d_2 mediator = new com.google.android.material.tabs.d_2(tabLayout, viewPager, (tab, position) -> {
            tab.m(MainActivity.this.signalLevels[position]);
        });
        mediator.a();

        // Highlight the saved band on startup (2.4 GHz by default)
        if (bandCode == 5) {
            highlightBand5G();
        } else if (bandCode == 6) {
            highlightBand6G();
        } else {
            highlightBand2G();
        }
        this.adContainer = (FrameLayout) findViewById(2131296352);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showOverflowMenu();
            }
        });
        startLogoAnimation();

        this.proIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For premium users the icon click does nothing. For others the choice goes in
                // this order: quick buy sheet, then the sale screen, then the free trial, then the
                // pricing screen.
                if (!MainActivity.billingHelper.isPremium()) {
                    if (MainActivity.quickBuySheetTopLevel) {
                        QuickBuySheet.show(MainActivity.this, null, "pro_icon");
                        return;
                    }
                    // Open the sale screen while a sale or flash sale is active
                    if (SaleNotifier.enabled && (SaleNotifier.isSaleActive(MainActivity.this) || SaleNotifier.isFlashSaleActive(MainActivity.this))) {
                        startActivity(new Intent(MainActivity.this, SaleActivity.class));
                        return;
                    }
                    if (freeTrialAvailable && !neverShowFreeTrial) {
                        Intent titIntent = new Intent(MainActivity.this, FreeTrialActivity.class);
                        startActivity(titIntent);
                    } else {
                        Intent tabletIntent = new Intent(MainActivity.this, ProActivity.class);
                        tabletIntent.putExtra("pro_source", "pro_icon");
                        startActivity(tabletIntent);
                    }
                }
            }
        });

        updateProBadge();

        final TabLayout tabLayout = this.tabLayout;
        tabLayout.h(new TabLayout.c_2() {
            @Override
            public void a(TabLayout.e_2 eVar) {

            }

            @Override
            public void b(TabLayout.e_2 tab) {
                // Refresh at most once every 3 seconds of tab switching
                long now = System.currentTimeMillis();
                if (now - MainActivity.this.lastTabMillis >= 3000L) {
                    MainActivity.this.lastTabMillis = now;
                    MainActivity.this.refreshScan();
                }
                int filter = tab.g();
                int newMode;
                // Tab positions outside menuItems fall back to mode 0 rather than throwing.
                if (filter >= 0 && filter < MainActivity.this.menuItems.size()) {
                    newMode = ((Integer) MainActivity.this.menuItems.get(filter)).intValue();
                } else {
                    newMode = 0;
                }
                MainActivity.this.summaryText.setText(MainActivity.this.getString(MainActivity.this.getLevelLabelRes(newMode)));
                bandSelected = true;
                MainActivity.statusIcon.setImageResource(2131231201);
                // Only 24, 5 and 6 produce a highlight here. Any other bandCode leaves the
                // switcher as it was, unlike the startup branch, which falls back to 2.4 GHz.
                if (bandCode == 24) {
                    MainActivity.this.highlightBand2G();
                } else if (bandCode == 5) {
                    MainActivity.this.highlightBand5G();
                } else if (bandCode == 6) {
                    MainActivity.this.highlightBand6G();
                }
                // lastTabScan keeps the mode of the most recently selected tab.
                MainActivity.this.lastTabScan = newMode;
            }

            @Override
            public void c(TabLayout.e_2 eVar) {

            }
        });
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bandSelected) {
                    statusIcon.setImageResource(2131231210);
                    bandSelected = false;
                } else {
                    statusIcon.setImageResource(2131231201);
                    bandSelected = true;
                }
            }
        });

        // Cycles 2.4 GHz -> 5 GHz -> 6 GHz, warning once if the device lacks the band
        bandHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bandSelected = true;
                MainActivity.statusIcon.setImageResource(2131231201);
                // The cycle is 24 → 5 → 6 → 24. Any other bandCode also goes to 2.4 GHz.
                if (bandCode == 24) {
                    MainActivity.this.highlightBand5G();
                    // fiveGhzWarned and sixGhzWarned are instance fields. Each warning therefore
                    // shows at most once per activity instance and can show again after the
                    // activity is recreated.
                    if (!MainActivity.this.wifiManager.is5GHzBandSupported() && !MainActivity.this.fiveGhzWarned) {
                        MainActivity.this.fiveGhzWarned = true;
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(2131886375), 0).show();
                    }
                } else if (bandCode == 5) {
                    MainActivity.this.highlightBand6G();
                    // is6GHzBandSupported is likewise API 30+. Below that the 6 GHz highlight
                    // still happens, but no warning is ever shown.
                    if (Build.VERSION.SDK_INT >= 30 && !MainActivity.this.wifiManager.is6GHzBandSupported() && !MainActivity.this.sixGhzWarned) {
                        MainActivity.this.sixGhzWarned = true;
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(2131886376), 0).show();
                    }
                } else {
                    MainActivity.this.highlightBand2G();
                }
            }
        });

        Handler uiHandler = new Handler();
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread. The runnable therefore runs there, 2 seconds after onCreate.
        uiHandler.postDelayed(new IntentExtrasRunnable(MainActivity.this), 2000L);
    }

}
