package abdelrahman.wifianalyzerpro;

import abdelrahman.wifianalyzerpro.notification.MyApplication;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Main screen. It builds the AI router-guide prompt, shows interstitial and in-house "back" ads,
 * and receives billing callbacks. Several counters and flags are static, so they are shared by
 * every instance and survive activity recreation.
 */
public class MainActivity extends AppCompatActivity implements BillingListener {
    MyApplication app;
    private ImageView iconView;
    boolean interstitialShowing;
    static long lastScanTime = 0;
    public static int analysisMode = 0;
    public static BillingManager billingHelper;
    static boolean textOnlyInterstitialAds = false;
    static boolean channelsLocked = false;
    private View hintBanner;
    RelativeLayout rightOverlay;
    private final Runnable hideRunnable2;
    private boolean alignPending = false;
    private Handler delayHandler;
    static boolean adShown = false;
    int retryCount = 0;
    boolean adNeedsReload = false;
    static int minimumOpenTimesForInteractionsAd = 0;
    static int launchCount = 0;

    String adPublisherId = "pub-0000000000000000";
    private R1.a_2 adConfig;
    WifiManager wifiManager;
    TranslateAnimation slideAnimation;
    String privacyPolicyUrl = "http://privacy.example/blog/privacy-policy/";
    boolean adsOn = true;
    String adUnitId = "ca-app-pub-0000000000000000/1111111111";
    String interstitialAdUnitId = ("ca-app-pub-0000000000000000/2222222222");
    int minEventsBeforeAd;
    SharedPreferences.Editor prefsEditor;
    private AnimatedVectorDrawableCompat animatedIcon;
    int interstitialTrigger;
    long interstitialAdTimeThrottle = 0;
    static boolean adShowImageAndText = false;
    static ArrayList inHouseAdList = new ArrayList<>();
    static String lastChannelHint;
    BottomSheetDialog backAdSheet;
    private FrameLayout adContainer;
    static int resumeCount;
    static boolean houseInterstitial = false;
    static boolean permissionRetryPending = false;

     /**
      * Shows a bottom sheet on back press with one random in-house ad, a cancel button and an exit
      * button.
      */
     void showBackAdInHouse() {
        if (inHouseAdList.size() > 0) {

                Log.e("googleMobileAd", "TimerRunnable : loadBackAdInHouse ");

            // Shuffles the shared static list in place, so get(0) below is a random entry on each
            // call.
            Collections.shuffle(inHouseAdList);
            backAdSheet = new BottomSheetDialog(this);
            backAdSheet.getBehavior().U0(false);
            backAdSheet.getBehavior().h1(true);
            backAdSheet.getBehavior().i1(3);

            backAdSheet.setContentView(R.layout.back_ad_sheet);
            Button cancelBtn = backAdSheet.findViewById(R.id.cancelBtn);
            Button exitBtn = backAdSheet.findViewById(R.id.exitBtn);
            adContainer = backAdSheet.findViewById(R.id.adContainer);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backAdSheet.cancel();
                }
            });
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Inflated with attachToRoot false so the container's layout params apply. The view is
            // attached by addView below.
            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.in_house_ad_field,adContainer,false);
            ImageView inHouseAdHorImage = view.findViewById(R.id.inHouseAdHorImage);
            ImageView inHouseAdLogo = view.findViewById(R.id.inHouseAdLogo);
            TextView inHouseAdHeadLine = view.findViewById(R.id.inHouseAdHeadLine);
            TextView inHouseAdBody = view.findViewById(R.id.inHouseAdBody);
            Button callToAction = view.findViewById(R.id.callToAction);
            //for  in house ads
            InHouseModel model = (InHouseModel) inHouseAdList.get(0);
            // Skips image loading when the activity is gone. The text fields are still filled.
            if (isActivityAlive(this)) {
                Glide.with(this).load(model.getIcon()).into(inHouseAdLogo);
                Glide.with(this).load(model.getHorizontalImage()).into(inHouseAdHorImage);
            }
            inHouseAdHeadLine.setText(model.getName());
            inHouseAdBody.setText(model.getShortTitle());
            String packageName = model.getPackageName();
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tries the store app first. If no activity handles market: URIs, the http
                    // fallback is used. That second startActivity is not guarded.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBack"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBack")));
                    }

                }
            });
            // Clearing first keeps repeated calls from stacking ad views.
            adContainer.removeAllViews();
            adContainer.addView(view);

        } else {
            // With an empty list this reposts itself every second, with no retry limit, until
            // entries appear.
            new Handler().postDelayed(() -> showBackAdInHouse(), 1000);
        }
    }

    /** Builds the JSON snapshot of the connected router, limited to stable facts
     *  (vendor_name, model_name, friendly_name, model_description, wifi_generation),
     *  plus a small subscription block. `null` when there is no WifiManager or no
     *  connected BSSID. */
    public String buildRouterJson() {
        if (wifiManager == null) return null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A null or empty BSSID means there is no current association, so there is nothing to
        // describe.
        if (wifiInfo == null || wifiInfo.getBSSID() == null || wifiInfo.getBSSID().isEmpty()) return null;
        String bssid = wifiInfo.getBSSID();

        java.util.Map<String, Object> router = new java.util.LinkedHashMap<>();
        try {
            // Vendor lookup errors are swallowed. vendor_name is then left out, or supplied later
            // by RouterInfoResolver.
            MacVendorLoader.init(getApplicationContext());
            String vendor = MacVendorLoader.lookupVendor(getApplicationContext(), bssid);
            if (vendor != null && !vendor.isEmpty()) router.put("vendor_name", vendor);
        } catch (Exception ignored) {}

        String wifiGen = null;
        // getWifiStandard exists only from API 30. "UNKNOWN…" and "Legacy" results count as no
        // answer, and the frequency/link-speed guess below is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                String name = getWifiStandardName(wifiInfo.getWifiStandard());
                if (name != null && !name.startsWith("UNKNOWN") && !"Legacy".equals(name)) wifiGen = name;
            } catch (Exception ignored) {}
        }
        if (wifiGen == null) {
            wifiGen = describeWifiStandard(wifiInfo.getFrequency(), wifiInfo.getLinkSpeed());
        }
        if (wifiGen != null) router.put("wifi_generation", wifiGen);

        try {
            RouterInfoResolver.DeviceInfo dev = RouterInfoResolver.lookupDevice(this, bssid);
            if (dev != null) {
                if (dev.modelName != null)        router.put("model_name", dev.modelName);
                if (dev.modelDescription != null) router.put("model_description", dev.modelDescription);
                if (dev.friendlyName != null)     router.put("friendly_name", dev.friendlyName);
                // This replaces any MAC-derived vendor_name. LinkedHashMap keeps the key at its
                // first insertion position, so the JSON key order does not change.
                if (dev.vendorName != null)       router.put("vendor_name", dev.vendorName);
            }
        } catch (Exception ignored) {}

        // Key order is insertion order: "router" first, then "subscription".
        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("router", router);

        java.util.Map<String, Object> subscription = new java.util.LinkedHashMap<>();
        subscription.put("is_premium",
                billingHelper != null && billingHelper.isPremium());
        root.put("subscription", subscription);

        // serialize the snapshot to JSON
        return new s3.f_2().b().q(root);
    }

    /**
     * Returns null whenever buildRouterJson does. Otherwise it returns the instruction text in the
     * device's first locale, followed by the JSON in a fenced block.
     */
    public String buildOptimizationPrompt(String routerModelLabel) {
        String routerJson = buildRouterJson();
        if (routerJson == null) return null;

        Locale loc;
        // getLocales is API 24+. Older devices read the deprecated single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = getResources().getConfiguration().getLocales().get(0);
        } else {
            @SuppressWarnings("deprecation") Locale legacy = getResources().getConfiguration().locale;
            loc = legacy;
        }
        String langTag = loc.toLanguageTag();
        String langName = loc.getDisplayLanguage(java.util.Locale.ENGLISH);
        // The name comes from Locale.ENGLISH. For example, "es-ES" gives "Spanish". An empty
        // display name falls back to the language tag.
        if (langName == null || langName.isEmpty()) langName = langTag;
        // String.replace throws on a null replacement, so a missing label becomes empty text.
        String label = routerModelLabel == null ? "" : routerModelLabel;

        // NOTE: the language NAME and BCP-47 CODE are written into the instruction by
        //       plain placeholder substitution — no String.format, so the literal `%`
        //       characters in the prompt (and in routerJson) can't throw.
        String prompt =
                "============================================================================\n" +
                "OUTPUT LANGUAGE — STRICT, NON-NEGOTIABLE\n" +
                "============================================================================\n" +
                "Target language: {LANGUAGE_NAME}  (BCP-47 code: {LANGUAGE_TAG})\n" +
                "\n" +
                "Write your ENTIRE response in {LANGUAGE_NAME} — every heading, every bullet, every sentence. Do NOT default to English unless {LANGUAGE_NAME} is English, and do NOT mix languages. Two exceptions kept in Latin letters: the brand name \"WiFi Analyzer\", and the router's model name written as the manufacturer writes it.\n" +
                "============================================================================\n" +
                "\n" +
                "You are a friendly Wi-Fi expert writing a SHORT, personalized optimization guide about ONE specific home router: the reader's OWN router. The reader opened this from a card titled \"Your {ROUTER_LABEL}: 3 ways to optimize it\" inside the WiFi Analyzer app. The router is: {ROUTER_LABEL}.\n" +
                "\n" +
                "CRITICAL — THIS IS A SAVED, EVERGREEN GUIDE: it is generated ONCE and cached for a long time, so the reader may open it days or weeks later. Every sentence MUST stay accurate forever. Therefore give ONLY durable, timeless advice about this specific router model. The JSON below contains ONLY stable facts — the router's brand/vendor, model name, and Wi-Fi generation — plus whether the reader has Premium. It deliberately has NO live readings. You MUST NOT state or invent ANY time-sensitive value: no current channel number, no signal strength / RSSI / dBm, no 'you are on channel X' or 'switch to channel Y', no link-speed number, no specific neighbouring network names, no distance. Those change minute-to-minute and belong to the app's separate live analysis — NOT this saved guide. Base every tip on the router MODEL, its Wi-Fi generation, and timeless best practices. NEVER invent specs from a model name; if you are not confident about a specific model's capabilities, stay at brand/generation level.\n" +
                "\n" +
                "Write the guide with EXACTLY this structure, in {LANGUAGE_NAME}, as Markdown:\n" +
                "1. An intro paragraph of 2–3 sentences that names the router ({ROUTER_LABEL}) and frames it honestly — what kind of router it is and its Wi-Fi generation. Warm and concrete, never sycophantic, and never time-sensitive.\n" +
                "2. Then EXACTLY THREE optimization tips. Each tip is a Markdown level-2 heading (the line starts with \"## \", title translated into {LANGUAGE_NAME}). Keep each heading SHORT and punchy — 2 to 4 words that fit on a SINGLE line (about 24 characters max), e.g. \"Switch your channel\" or \"Move to 5 GHz\" — never a full sentence as the title. After the heading, write 2–4 sentences of DURABLE, model-specific guidance drawn from the router's Wi-Fi generation, its band capabilities, and timeless optimization practices — for example: which devices to keep on 5 GHz vs 2.4 GHz (band strategy), sensible channel-width settings per band, router placement and antenna orientation, using WPA2/WPA3 with a strong password, a guest network for IoT, keeping firmware updated, or when stepping up to a newer Wi-Fi generation would genuinely help. Order them most-impactful first. Every tip gives a concrete WHY. Be specific to THIS model where you confidently can — but every statement MUST stay true regardless of the moment (no current channel, signal, speed, or neighbour names).\n" +
                "3. A single short, encouraging closing line.\n" +
                "\n" +
                "Right after the FIRST tip's paragraph, on its OWN line, output the literal marker [[AD]] exactly once — nothing else on that line, never translated or altered. It marks where the app inserts a recommended-product card. Output [[AD]] only once in the whole response.\n" +
                "\n" +
                "Formatting (rendered with a styled Markdown view): the three tips MUST start with \"## \"; use \"- \" bullets where helpful; use **bold** for key terms (band names like **5 GHz** / **2.4 GHz**, settings, the model name); use a \"> \" blockquote for at most one key callout. Keep it tight — every line earns its place. Do NOT quote live values — no channel numbers, dBm, link speeds, or neighbouring network names.\n" +
                "\n" +
                "Premium upgrade handling: the JSON field subscription.is_premium says whether the reader already has Premium. If TRUE, do NOT mention any upgrade. If FALSE, weave EXACTLY ONE warm, specific, 2–3 sentence mention of the paid product INSIDE the SECOND or THIRD tip (NEVER inside the first tip — the [[AD]] marker comes right after tip 1, so keeping the upsell out of tip 1 guarantees the in-article ad never sits directly under the call-to-action), never as a separate closing paragraph or an extra section, at a natural pain-point you just raised. Refer to it by TRANSLATING \"the Premium version of\" into {LANGUAGE_NAME} and keeping only \"WiFi Analyzer\" in Latin letters (e.g. \"la versión Premium de WiFi Analyzer\") — never leave \"the Premium version of\" in English, never shorten it to a bare \"Premium\". Pick the SINGLE most relevant Premium feature for the reader's situation: \"Who's Connected to Wi-Fi\" (every device on the router with vendor lookup), the built-in Internet Speed Test, Signal Tracker (signal strength over time), the Wi-Fi Diagnostics tool, Advanced Settings (AP filters / SSID aliases / channel-color modes), or the Ad-free experience. Wrap the ENTIRE mention with the literal ASCII markers <<UPSELL>> at the start and <</UPSELL>> at the end (exactly as shown, never translated, no spaces inside the brackets). IMMEDIATELY before the closing <</UPSELL>>, on the SAME line, append a short call-to-action label preceded by the literal marker [[CTA]] — 3 to 6 words, in {LANGUAGE_NAME}, naming the specific feature, ending with the → character (literal U+2192). Vary the wording naturally; never copy an example verbatim.\n" +
                "\n" +
                "============================================================================\n" +
                "FINAL REMINDER: the entire response is in {LANGUAGE_NAME}; only \"WiFi Analyzer\" and the Latin-script model name stay in Latin letters. Exactly three \"## \" tips, the [[AD]] marker once after tip 1, and (only if not Premium) exactly one <<UPSELL>>…[[CTA]]…<</UPSELL>> woven inside tip 2 or tip 3 (NEVER tip 1).\n" +
                "============================================================================\n" +
                "\n" +
                "JSON snapshot:\n";
        // replace substitutes every occurrence. routerJson is appended after the replace chain, so
        // placeholder-like text inside router fields stays literal.
        return prompt
                .replace("{LANGUAGE_NAME}", langName)
                .replace("{LANGUAGE_TAG}", langTag)
                .replace("{ROUTER_LABEL}", label)
                + "```json\n" + routerJson + "\n```\n";
    }

    @Override
    public void onPurchaseCanceled(com.android.billingclient.api.g_2 result) {
    }

    @Override
    public void onBillingDisconnected() {
        // runOnUiThread runs the task at once when already on the main thread and posts it
        // otherwise, so the billing callback thread does not matter.
        runOnUiThread(new DelayedStartRunnable(this));
    }

    /**
     * Ad gate, checked in order: open count, app permission, time throttle, non-premium, event
     * cap. If a slot from AdSlotHelper is available, that path shows its ad and returns early.
     * Otherwise a preloaded adConfig is shown after a logo splash. If none is loaded yet, one is
     * requested for a later call.
     */
    void maybeShowInterstitial() {
        if ((analysisMode >= minimumOpenTimesForInteractionsAd)) {

            if (app != null && app.canShowAds()) {
                // lastScanTime is static, so the throttle spans activity instances. With
                // interstitialAdTimeThrottle at 0 this check always passes.
                boolean timeOK = (System.currentTimeMillis() - lastScanTime) >= interstitialAdTimeThrottle;
                if (timeOK) {
                    if (!billingHelper.isPremium()) {
                        // The cap never drops below 5. After resumeCount is set to -10, it takes
                        // 15 further calls (-9 through 5) before capOk is true again.
                        if (minEventsBeforeAd < 5) minEventsBeforeAd = 5;
                        resumeCount++;
                        boolean capOk = resumeCount >= minEventsBeforeAd;

                        if (capOk && !interstitialShowing && adConfig != null) {

                            int slot = AdSlotHelper.pickSlot(this);
                            if (slot != -1) {
                                lastScanTime = System.currentTimeMillis();
                                resumeCount = 0;
                                // This blocks re-entry while the 1.5 s splash runs. It is cleared
                                // just before showAd so the ad's own flow is not blocked.
                                interstitialShowing = true;
                                try {
                                    final RelativeLayout overlay = findViewById(R.id.companyLogoOverlay);
                                    ImageView companyLogo = findViewById(R.id.companyLogo);
                                    final Drawable drawable = h.a_2.b(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(drawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    overlay.startAnimation(scaleAnimation);
                                    if (drawable instanceof Animatable) {
                                        ((Animatable) drawable).start();
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try { overlay.setVisibility(View.GONE); } catch (Exception e) {}
                                            interstitialShowing = false;
                                            AdSlotHelper.showAd(MainActivity.this, slot);
                                        }
                                    }, 1500);
                                } catch (Exception e) {
                                    interstitialShowing = false;
                                    AdSlotHelper.showAd(this, slot);  // show the ad anyway
                                }
                                // The slot path skips both the adConfig splash and the adConfig
                                // load below.
                                return;
                            }
                            try {
                                final RelativeLayout overlay = findViewById(R.id.companyLogoOverlay);
                                ImageView companyLogo = findViewById(R.id.companyLogo);
                                // The casts assume the drawable is the platform
                                // AnimatedVectorDrawable on API 24+ and the compat class below. A
                                // mismatch throws ClassCastException, and the catch at the end
                                // swallows it, so that call shows neither overlay nor ad.
                                if (Build.VERSION.SDK_INT>23){ // API 24 and up
                                    final AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) h.a_2.b(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(drawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    scaleAnimation.setRepeatCount(0);
                                    overlay.startAnimation(scaleAnimation);
                                    drawable.start();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            overlay.setVisibility(View.GONE);
                                            if (drawable.isRunning()) {
                                                drawable.stop();
                                            }
                                            interstitialShowing = false;
                                        }
                                    }, 3000);
                                }else { // API 23 and below
                                    final AnimatedVectorDrawableCompat compatDrawable = (AnimatedVectorDrawableCompat) h.a_2.b(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(compatDrawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    scaleAnimation.setRepeatCount(0);
                                    overlay.startAnimation(scaleAnimation);
                                    compatDrawable.start();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            overlay.setVisibility(View.GONE);
                                            if (compatDrawable.isRunning()) {
                                                compatDrawable.stop();
                                            }
                                            interstitialShowing = false;
                                        }
                                    }, 3000);
                                }
                                // Set after both timers are posted. The 3000 ms runnable clears
                                // it, while adConfig.e runs at 1500 ms with the overlay still
                                // visible.
                                interstitialShowing = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // adConfig is re-checked because its callbacks can null it
                                        // during the 1.5 s wait.
                                        if (adConfig != null) {
                                            adConfig.e(MainActivity.this);
                                        }
                                    }
                                }, 1500);
                            } catch (Exception ignored) {}
                        }
                        // Loading is attempted only when nothing is held and interstitialTrigger
                        // is 0 or 2. A load that is still in flight does not set adConfig, so a
                        // repeated call can start another request.
                        if (adConfig == null) {
                            if (interstitialTrigger == 0 || interstitialTrigger == 2) {
                                // This overwrites interstitialAdUnitId for the rest of this
                                // instance's life, not just this request.
                                if (textOnlyInterstitialAds) {
                                    interstitialAdUnitId = adUnitId;
                                }
                                // load the next interstitial ad
                                R1.a_2.b(this, interstitialAdUnitId,
                                        new E1.g_2.a_2().k(), new R1.b_2() {
                                    @Override
                                    public void a(E1.l_2 loadAdError) {
                                        // adConfig stays null after a failed load, so the next
                                        // qualifying call retries the load.
                                        adConfig = null;
                                    }

                                    @Override
                                    public void b(Object ad) {
                                       handleLoaded((R1.a_2) ad);
                                    }

                                    public void handleLoaded(R1.a_2 ad) {
                                        adConfig = ad;
                                        adConfig.c(new E1.k_2() {

                                            @Override
                                            public void a() {

                                            }

                                            @Override
                                            public void b() {
                                                // The ad is dropped and the counter is pushed to
                                                // -10, so at least 15 more calls pass before the
                                                // next one.
                                                adConfig = null;
                                                adNeedsReload = true;
                                                resumeCount = -10;
                                            }

                                            @Override
                                            public void c(E1.b_2 adError) {
                                                // Unlike the callback above, this leaves resumeCount
                                                // alone, so the cap can pass again sooner.
                                                adConfig = null;
                                                adNeedsReload = true;
                                            }

                                            @Override
                                            public void d() {

                                            }

                                            @Override
                                            public void e() {
                                                // Resetting both the counter and lastScanTime
                                                // applies the cap and the time throttle again from
                                                // this moment.
                                                resumeCount = -10;
                                                lastScanTime = System.currentTimeMillis();
                                                if (app != null) app.markInterstitialShown(System.currentTimeMillis());
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Log.e("showInterstitialAd1", "TIME NOT OK ");
                }
            }
        }
    }

    void scheduleAlign() {
        // Does nothing once the banner is missing or the activity is finishing. This keeps the
        // event count and alignment from running during teardown.
        if (hintBanner == null || isFinishing()) return;
        WidgetUpdater.recordEvent(getApplicationContext());
        hintBanner.setVisibility(View.VISIBLE);
        startAlign();
    }
}
