package abdelrahman.wifianalyzerpro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements BillingListener {

    /**
     * Static fields are shared across instances and survive activity recreation. They reset only
     * when the process restarts.
     */
    static String bandLabel;
    public static BillingManager billingHelper;
    public static ImageView statusIcon;
    static int bandCode;          // 24 | 5 | 6
    // Se activa al tocar cualquier banda del pill
    static boolean bandSelected;
    static boolean bandSwitchEnabled = true;
    static boolean limitedModeEnabled = true;
    static boolean autoStartEnabled = true;
    static boolean limitedMode;
    static int filterMode;
    static boolean cacheWarmed;
    static boolean hasRunBefore;
    public static int analysisMode;
    /**
     * This is in milliseconds.
     */
    static int scanIntervalMs = 3000;
    static int tabIndex;
    static boolean rateAppShown;
    static boolean androidTenScanAdviceShown;
    static boolean adsEnabled;
    static boolean isColorManual;
    static boolean channelsLocked;
    static boolean fabVisibleAllowed;
    static boolean rateDialogScheduled;
    static int resumeCount;
    static boolean adsHidden;
    static boolean filterEnabled;
    static boolean rateDialogDisabled;
    static int sortMode = 1;
    static int initialPage = 0;
    static boolean forceLocation = false;
    static boolean interstitialAdActive = true;
    static t0_2.a_2 adListener = null;
    static boolean inHouseAdEligible = false;
    static boolean permissionDenied = false;
    static boolean adPendingLoad = false;
    static String pendingMessage = "";
    static boolean aiNativeAdEnabled = true;
    static boolean hasCleanedLogsThisSession = false;
    static boolean adsInitialized = false;
    static int houseInterstitialRate = 4;
    static boolean proFeatureEnabled = false;
    public LinearLayout bandSwitcher;
    public View bandContainer;
    public View bandThumb;
    public View bandTrack;
    public TextView band24Label;
    public TextView band5Label;
    public TextView band6Label;
    private float touchOffsetX;
    private boolean dragging;
    private AdLoader backAdLoader;
    private NativeAd nativeAdBottom;
    WifiManager wifiManager;
    BottomSheetDialog backAdSheet;
    boolean disableNewReviewFlow;
    boolean fiveGhzWarned;
    boolean sixGhzWarned;
    ViewPager2 viewPager;
    AdLoaderHelper adLoader2;
    SharedPreferences prefs;
    public TextView tabText1;
    public TextView tabText2;
    public TextView tabText3;
    Calendar calendar;
    private Runnable scanRunnable;
    public TextView tabText4;
    private R1.a_2 locationHelper;
    private View fabView;
    public TextView tabText5;
    RelativeLayout leftOverlay;
    RelativeLayout rightOverlay;
    public TextView tabText6;
    public ImageView proIcon;
    TranslateAnimation slideAnimation;
    private TextView fabLabel;
    public ImageView menuButton;
    public ImageView bandHintIcon;
    private View hintBanner;
    private FrameLayout adContainer2;
    private Handler delayHandler;
    private ProActivity.ProCallback proActivityRef;
    private boolean consentRequested;
    private boolean bandTouched = false;
    boolean limitedNotified = false;
    int retryCount = 0;
    boolean adsOn = true;
    String adUnitId = "ca-app-pub-0000000000000000/1111111111";
    boolean rateDialogShown = false;
    int aiAnalysisCount = 0; // analisis AI ejecutados exitosamente
    boolean rateDialogResetForAi = false;
    boolean adLoadedOnce = false;   // el native ad cargó alguna vez
    String articlesPath = "Articles";
    private final Runnable autoStopRunnable;
    private final Runnable hideRunnable2;
    private final Runnable proLabelTask;
    private long lastEventMillis;
    private boolean iconRunning;
    private boolean iconAnimating;
    private boolean iconCancelled;

    /**
     * Each band owns two tab labels. The selected pair gets the accent colour and the other four
     * are set to white before the filter is applied again.
     */
    void highlightBand2G() {
        bandCode = 24;
        this.tabText1.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText2.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText3.setTextColor(0xFFFFFFFF);
        this.tabText4.setTextColor(0xFFFFFFFF);
        this.tabText5.setTextColor(0xFFFFFFFF);
        this.tabText6.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    public void refreshAdState() {
        adListener = createAdListener();
    }

    void highlightBand5G() {
        bandCode = 5;
        this.tabText3.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText4.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText1.setTextColor(0xFFFFFFFF);
        this.tabText2.setTextColor(0xFFFFFFFF);
        this.tabText5.setTextColor(0xFFFFFFFF);
        this.tabText6.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    /**
     * Muestra u oculta la tarjeta de limitación según el estado de permiso/ubicación.
     */
    void refreshScanResults() {

        View container =
                findViewById(R.id.limitedContainer);

        if (container == null) return;

        int status = getLimitedStatus();
        boolean limitedNow = status != 0;

        // The old value is read before limitedMode is overwritten. This lets the scan restart
        // below run only on a change from limited to full access, not on every refresh.
        boolean limitedBefore = limitedMode;

        limitedMode = limitedNow;
        filterMode = status;

        // --------------------------------------------------
        // LIMITADO
        // --------------------------------------------------

        if (limitedNow) {

            if (fabView != null)
                fabView.setVisibility(View.GONE);

            if (fabLabel != null)
                fabLabel.setVisibility(View.GONE);

            stopAlign();

            if (prefs != null &&
                    !prefs.getBoolean("limitedModeSeen", false)) {

                prefs.edit()
                        .putBoolean("limitedModeSeen", true)
                        .apply();
            }

            // limitedNotified belongs to this activity instance, so the shown event is logged once
            // per instance, not once per refresh.
            if (!limitedNotified) {

                limitedNotified = true;

                AnalyticsHelper.logLimitedModeShown(getApplicationContext());
            }

            TextView title = findViewById(R.id.limitedTitle);
            TextView message = findViewById(R.id.limitedMessage);
            TextView button = findViewById(R.id.limitedButton);

            // Status 2 means location services are off, so the texts ask to turn location on. Any
            // other non-zero status asks for the permission. Both use the same button action.
            if (status == 2) {

                if (title != null)
                    title.setText(R.string.enable_location);

                if (message != null)
                    message.setText(R.string.gps_required);

                if (button != null)
                    button.setText(R.string.turn_on_location);

            } else {

                if (title != null)
                    title.setText(R.string.ips_are_hidden);

                if (message != null)
                    message.setText(R.string.limited_view_detail);

                if (button != null)
                    button.setText(R.string.grant_permission);
            }

            View.OnClickListener action =
                    v -> requestLocationPermission();

            View limitedButton =
                    findViewById(R.id.limitedButton);

            if (limitedButton != null) {

                limitedButton.setOnClickListener(action);
            }

            makeDraggable(container, action);

            // The card fades in only when it was hidden, so repeated refreshes while limited don't
            // restart the animation from alpha 0.
            if (container.getVisibility() != View.VISIBLE) {

                container.setVisibility(View.VISIBLE);
                container.setAlpha(0f);

                container.animate()
                        .alpha(0.85f)
                        .setDuration(280)
                        .start();
            }

            startBlinkAnimation();

            return;
        }

        // --------------------------------------------------
        // FULL ACCESS
        // --------------------------------------------------

        container.setVisibility(View.GONE);

        resetAnimations();
        cancelLabelTask();

        if (fabView != null) {

            fabView.setVisibility(View.VISIBLE);
        }

        // The scan controller is reset only when limited mode has just ended. Any failure there is
        // swallowed, so the card state still updates.
        if (limitedBefore) {

            try {

                ScanController scan =
                        ScanController.getInstance(
                                getApplicationContext());

                scan.setLimitedMode(false);
                scan.restartScan();
                scan.refresh();

            } catch (Exception ignored) {}
        }

        // The cleared event is logged only after a limited period was recorded and fine location
        // is now granted, which gives one cleared event for each seen flag.
        if (prefs != null &&
                prefs.getBoolean("limitedModeSeen", false) &&
                hasFineLocation(getApplicationContext())) {

            prefs.edit()
                    .putBoolean("limitedModeSeen", false)
                    .apply();

            AnalyticsHelper.logLimitedModeCleared(getApplicationContext());
        }
    }

    void highlightBand6G() {
        bandCode = 6;
        this.tabText5.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText6.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText1.setTextColor(0xFFFFFFFF);
        this.tabText2.setTextColor(0xFFFFFFFF);
        this.tabText3.setTextColor(0xFFFFFFFF);
        this.tabText4.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    /**
     * Lanza el diálogo del sistema para activar la ubicación.
     */
    void requestLocationSettings() {

        LocationRequest request = LocationRequest.create();
        request.setPriority(100);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

        LocationServices
                .getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this,
                        new OnSuccessListener<LocationSettingsResponse>() {

                            @Override
                            public void onSuccess(LocationSettingsResponse result) {

                                // no-op
                            }

                        })
                .addOnFailureListener(this,
                        e -> {

                            // Only resolvable failures show the system dialog. Other failures are
                            // ignored, and the result arrives under request code 99.
                            if (e instanceof ResolvableApiException) {

                                try {

                                    ((ResolvableApiException) e)
                                            .startResolutionForResult(
                                                    MainActivity.this,
                                                    99
                                            );

                                } catch (IntentSender.SendIntentException ignored) {}
                            }

                        });
    }

    /**
     * Marca el estado del dialog de calificación como reseteado (una sola vez)
     * y, si estaba activo, limpia el flag "neverShowRateDialogAgain".
     */
    public void scheduleRateDialog() {

        // This runs at most once per instance, because both branches set rateDialogResetForAi
        // before returning.
        if (rateDialogShown)       return;
        if (rateDialogResetForAi)  return;

        if (!disableNewReviewFlow) {
            rateDialogResetForAi = true;

            // If the preference write throws, for example with prefs unset, the in-memory flag
            // stays set and the reset is not persisted.
            try {
                prefs.edit()
                        .putBoolean("rateDialogResetForAi", true)
                        .apply();
            } catch (Exception ignored) {}
        } else {
            // Only this branch clears neverShowRateDialogAgain, which turns the rate dialog back
            // on.
            disableNewReviewFlow = false;
            rateDialogResetForAi = true;

            try {
                prefs.edit()
                        .putBoolean("neverShowRateDialogAgain", false)
                        .putBoolean("rateDialogResetForAi", true)
                        .apply();
            } catch (Exception ignored) {}
        }
    }

    void hideBanner() {
        View hintBanner = this.hintBanner;
        if (hintBanner != null) {
            hintBanner.setVisibility(View.GONE);
        }
        this.stopBannerAnimation();
    }

    boolean isLimited() {
        // This reports the same condition as refreshScanResults but leaves limitedMode and
        // filterMode unchanged.
        return getLimitedStatus() != 0;
    }

    public Bitmap captureView(View view, int width, int height) {

        // ARGB_8888 uses 4 bytes per pixel. For example, 1080 x 1920 is about 8.3 MB. Width and
        // height must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // The background is filled first, so transparent parts of the view come out dark instead
        // of transparent.
        canvas.drawColor(Color.parseColor("#202020"));

        view.draw(canvas);

        return bitmap;
    }

    /** Incrementa y guarda el contador de análisis AI exitosos. */
    public void incrementAiSuccessCount() {
        aiAnalysisCount++;
        // The in-memory count still goes up when the preference write fails, so the stored value
        // can lag behind it.
        try {
            prefs.edit().putInt("aiAnalysisSuccessCount", aiAnalysisCount).apply();
        } catch (Exception ignored) {}
    }

    void selectBand(int band) {
        bandSelected = true;
        statusIcon.setImageResource(R.drawable.ic_wifi_off);
        // Any value other than 24 or 5 selects 6 GHz.
        if (band == 24) {
            highlightBand2G();
        } else if (band == 5) {
            highlightBand5G();
            // Each unsupported-band warning is shown once per activity instance.
            if (!wifiManager.is5GHzBandSupported() && !fiveGhzWarned) {
                fiveGhzWarned = true;
                Toast.makeText(getApplicationContext(), getString(R.string.message_5ghz_filtered), Toast.LENGTH_SHORT).show();
            }
        } else {
            highlightBand6G();
            // is6GHzBandSupported only exists from Android 11, so older devices never get the 6
            // GHz warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !wifiManager.is6GHzBandSupported() && !sixGhzWarned) {
                sixGhzWarned = true;
                Toast.makeText(getApplicationContext(), getString(R.string.message_6ghz_filtered), Toast.LENGTH_SHORT).show();
            }
        }

        // Forzar el redibujo de las vistas que dependen de la banda
        try {
            // Each redraw and fragment refresh is guarded on its own, so one failure doesn't stop
            // the others.
            View pagerView = viewPager;
            View widget = pagerView != null ? pagerView.findViewById(R.id.wifi_width) : null;
            if (widget != null) widget.invalidate();
        } catch (Throwable ignored) {}
        try { NetworkListFragment.refreshBand(); } catch (Throwable ignored) {}
        try { ChannelGraphFragment.refreshBand(); } catch (Throwable ignored) {}
        try { SignalGraphFragment.refreshBand(); } catch (Throwable ignored) {}
        try { ChannelRatingFragment.refreshBand(); } catch (Throwable ignored) {}
    }

    void selectArticlesLanguage() {
        String lang = getDeviceLanguage(getApplicationContext());

        // The suffix is appended to the current value, so this must run only once per instance. A
        // second call with "ja" would give "Articles_ja_ja". Example: "fr" gives "Articles_fr".
        // Unlisted languages reset to "Articles".
        switch (lang) {
            case "ja": articlesPath += "_ja"; break;
            case "fr": articlesPath += "_fr"; break;
            case "de": articlesPath += "_de"; break;
            case "es": articlesPath += "_es"; break;
            case "pt": articlesPath += "_pt"; break;
            case "it": articlesPath += "_it"; break;
            default:   articlesPath = "Articles"; break;
        }
    }

    void showNextPermissionPrompt() {
        // Handler() binds to the calling thread's looper, so this method must run on a thread with
        // a looper, such as the main thread.
        Handler handler = new Handler();
        // The permission is checked again when the delayed task runs, 1500 ms later, because it
        // may have been granted in the meantime.
        handler.postDelayed(() -> {
            if (!hasFineLocation(MainActivity.this)) {
                // Con la tarjeta de modo limitado activa, se muestra en lugar de pedir el permiso
                if (limitedModeEnabled && shouldRetryPermission()) {
                    refreshScanResults();
                    return;
                }
                String permission = getLocationPermission();
                if (!adsOn) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(
                                    MainActivity.this,
                                    R.style.AlertDialogTheme
                            );

                    builder.setMessage(getString(R.string.message_location));

                    // Cancelling the dialog still requests the permission, so dismissing it
                    // doesn't skip the request. Both paths use request code 1.
                    builder.setOnCancelListener(dialog -> {

                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{permission},
                                1
                        );
                    });

                    builder.setPositiveButton(
                            "OK",
                            (dialog, which) -> ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{permission},
                                    1
                            )
                    );

                    builder.g(
                            "GO TO ANDROID.COM",
                            (dialog, which) -> {

                                try {

                                    Intent intent =
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(
                                                            "http://developer.android.com/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id"
                                                    )
                                            );

                                    startActivity(intent);

                                } catch (ActivityNotFoundException ignored) {}
                            }
                    );

                    try {

                        builder.show();

                    } catch (Exception ignored) {}

                } else {

                    // Sin diálogo: animación y luego la petición de permiso
                    leftOverlay.setVisibility(View.VISIBLE);
                    rightOverlay.setVisibility(View.VISIBLE);

                    // The overlay slides down 300 px over 1000 ms. The permission request follows
                    // 1500 ms after the slide starts, so it comes after the slide ends.
                    slideAnimation = new TranslateAnimation(
                            0, 0,
                            -300, 0);
                    slideAnimation.setDuration(1000);
                    slideAnimation.setRepeatCount(0);
                    slideAnimation.setFillAfter(true);
                    leftOverlay.startAnimation(slideAnimation);

                    Handler handler1 = new Handler();
                    handler1.postDelayed(() -> {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{permission},
                                1
                        );
                    }, 1500);
                }
            }
        }, 1500);
    }

    /**
     * Billing callbacks need no action in this activity.
     */
    @Override
    public void onBillingResult(com.android.billingclient.api.g_2 result) {}

    void showOverflowMenu() {

        // The themed context is needed so the popup uses the overflow menu style, not the activity
        // theme.
        Context context =
                new ContextThemeWrapper(
                        this,
                        R.style.OverflowMenuTheme
                );

        PopupMenu popupMenu =
                new PopupMenu(
                        context,
                        menuButton
                );

        popupMenu.getMenuInflater().inflate(
                R.menu.main_menu,
                popupMenu.getMenu()
        );

        // The advice entry is visible only when adLoader2 reports a loaded ad.
        popupMenu.getMenu()
                .findItem(R.id.adviceMenu)
                .setVisible(adLoader2.isLoaded());

        popupMenu.setOnMenuItemClickListener(
                new MenuItemClickListener(this)
        );

        popupMenu.show();
    }

    @Override
    public void onBillingResponse(com.android.billingclient.api.g_2 result) {}

    void setupBandSwitcher() {

        if (!bandSwitchEnabled) return;
        if (bandSwitcher == null) return;

        if (bandHintIcon != null) bandHintIcon.setVisibility(View.GONE);

        // ocultar todos los labels antiguos
        tabText1.setVisibility(View.GONE);
        tabText2.setVisibility(View.GONE);
        tabText3.setVisibility(View.GONE);
        tabText4.setVisibility(View.GONE);
        tabText5.setVisibility(View.GONE);
        tabText6.setVisibility(View.GONE);

        bandSwitcher.setVisibility(View.VISIBLE);

        int touchSlop =
                ViewConfiguration.get(this)
                        .getScaledTouchSlop();

        bandSwitcher.setOnTouchListener((v, event) -> {

            // Until the track and thumb have been laid out with non-zero widths, touches are not
            // consumed, so no band is computed from zero sizes.
            if (bandTrack == null ||
                    bandTrack.getWidth() <= 0 ||
                    bandThumb.getWidth() <= 0) {
                return false;
            }

            float trackLeft =
                    bandContainer.getLeft()
                            + bandTrack.getLeft();

            float x =
                    event.getX() - trackLeft;

            // The thumb may only move between 0 and the track width minus its own width. For
            // example, a 300 px track with a 100 px thumb gives maxThumbX 200.
            float maxThumbX =
                    bandTrack.getWidth()
                            - bandThumb.getWidth();

            int band;

            // Bands are picked by comparing x with the right edges of the 2.4 and 5 GHz labels, so
            // those label positions must be in the same track coordinates as x. Anything right of
            // the 5 GHz label counts as 6 GHz.
            if (x < band24Label.getRight())
                band = 24;
            else if (x < band5Label.getRight())
                band = 5;
            else
                band = 6;

            switch (event.getActionMasked()) {

                // ----------------------------

                case MotionEvent.ACTION_DOWN:

                    // This keeps the parent, such as the pager, from taking over a horizontal
                    // drag. Every UP and CANCEL path hands interception back.
                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(true);
                    }

                    touchOffsetX = event.getX();
                    dragging = false;

                    return true;

                // ----------------------------

                case MotionEvent.ACTION_MOVE:

                    // Dragging starts only after the finger moves past the system touch slop, so a
                    // plain tap never shifts the thumb.
                    if (!dragging &&
                            Math.abs(
                                    event.getX()
                                            - touchOffsetX
                            ) > touchSlop) {

                        dragging = true;
                    }

                    if (dragging) {

                        // This centres the thumb under the finger, then clamps it to [0,
                        // maxThumbX]. With a 100 px thumb and x = 20 the target is -30, which
                        // clamps to 0.
                        float targetX =
                                x - (bandThumb.getWidth() / 2f);

                        targetX =
                                Math.max(0,
                                        Math.min(maxThumbX, targetX));

                        bandThumb.setTranslationX(targetX);

                        updateBandColors(band);
                    }

                    return true;

                // ----------------------------

                case MotionEvent.ACTION_UP: {

                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                    }

                    bandTouched = true;

                    selectBand(band);

                    // performClick keeps click handling and accessibility services informed,
                    // because this listener consumes the touch itself.
                    v.performClick();

                    return true;
                }

                // ----------------------------

                case MotionEvent.ACTION_CANCEL:

                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                    }

                    // A cancelled gesture snaps back to the band already in bandCode without
                    // selecting the band under the finger.
                    applyBandFilter(
                            bandCode,
                            true
                    );

                    return true;
            }

            return false;
        });

        boolean supports6GHz = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifiManager != null && wifiManager.is6GHzBandSupported();

        // On devices without 6 GHz support, or below Android 11, the 6 GHz label is only dimmed.
        // The touch handler can still select it.
        band6Label.setAlpha(supports6GHz ? 1f : 0.4f);

        // This is posted so the first filter pass runs after layout, when the track and thumb
        // widths are known.
        bandSwitcher.post(() ->
                applyBandFilter(bandCode, false)
        );
    }

    /** 0 = acceso completo, 1 = sin permiso de ubicación, 2 = ubicación desactivada. */
    int getLimitedStatus() {

        // With limitedModeEnabled off, the screen always reports full access.
        if (!limitedModeEnabled) return 0;

        // Without the permission, the limited card is shown only when shouldRetryPermission allows
        // it. Otherwise the screen reports full access (0).
        if (!hasFineLocation(getApplicationContext())) {
            return shouldRetryPermission() ? 1 : 0;
        }

        // The location-services check runs only once the permission is granted, so status 2 never
        // hides status 1.
        if (!isLocationEnabled(this)) {
            return 2;
        }

        return 0;
    }

    void updateProBadge() {
        try {
            View layoutPro = findViewById(R.id.rightOverlay);
            if (layoutPro == null || proIcon == null) return;

            boolean isPro = billingHelper != null && billingHelper.isPro();

            boolean showPurchaseButton = proFeatureEnabled && !isPro;

            if (showPurchaseButton) {

                proIcon.setVisibility(View.GONE);

                View labelView = findViewById(R.id.menuButton);

                if (labelView != null &&
                        labelView.getLayoutParams()
                                instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) labelView.getLayoutParams();

                    // The menu button sits to the start of the purchase button while it is
                    // visible, and to the start of the overflow button otherwise.
                    params.addRule(RelativeLayout.START_OF, R.id.rightOverlay);
                    labelView.setLayoutParams(params);
                }

                layoutPro.setVisibility(View.VISIBLE);

                layoutPro.setOnClickListener(v -> openProScreen());

                TextSwitcher switcher = findViewById(R.id.proLabelSwitcher);

                if (switcher != null) {
                    // The switcher animations are installed only once, detected by the missing
                    // in-animation, so later calls keep the current text.
                    if (switcher.getInAnimation() == null) {

                        TranslateAnimation inAnim = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

                        inAnim.setDuration(300);
                        inAnim.setInterpolator(new DecelerateInterpolator());

                        TranslateAnimation outAnim = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

                        outAnim.setDuration(300);
                        outAnim.setInterpolator(new DecelerateInterpolator());

                        switcher.setInAnimation(inAnim);
                        switcher.setOutAnimation(outAnim);

                        try {
                            switcher.setCurrentText("PRO");
                        } catch (Throwable ignored) {}
                    }
                }

                // Brillo del botón PRO
                if (proActivityRef == null) {

                    float cornerRadius =
                            10 * getResources().getDisplayMetrics().density;

                    proActivityRef =
                            new ProActivity.ProCallback(
                                    cornerRadius,
                                    cornerRadius);

                    proActivityRef.setColorFilter(new PorterDuffColorFilter(0xFFFFC83D, PorterDuff.Mode.SRC_ATOP));

                    try {
                        layoutPro.setForeground(proActivityRef);
                    } catch (Throwable ignored) {}
                }

                // The hide task is scheduled once, 25 s after the button first appears. A null
                // delayHandler is the sign that nothing is scheduled.
                if (delayHandler == null) {
                    delayHandler = new Handler();
                    delayHandler.postDelayed(hideRunnable2, 25000);
                }

            } else {

                layoutPro.setVisibility(View.GONE);
                proIcon.setVisibility(View.VISIBLE);

                View iconView = findViewById(R.id.menuButton);

                if (iconView != null &&
                        iconView.getLayoutParams()
                                instanceof RelativeLayout.LayoutParams) {

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams)
                                    iconView.getLayoutParams();

                    params.addRule(RelativeLayout.START_OF, R.id.btnOverflowMenu);

                    iconView.setLayoutParams(params);
                }

                // Leaving the purchase state cancels the pending hide task and clears the handler,
                // so showing the button again schedules a fresh task.
                if (delayHandler != null) {
                    delayHandler.removeCallbacks(hideRunnable2);
                    delayHandler = null;
                }
            }

        } catch (Throwable ignored) {}
    }

    /** Carga el anuncio nativo del diálogo inferior */

    void loadBackgroundAd() {
        Log.e("loadBackAd", "loadBackAd: ");
        backAdLoader = new AdLoader.Builder(this,
                "ca-app-pub-0000000000000000/2222222222")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Log.e("loadBackAd", "onNativeAdLoaded: ");
                        // El anuncio ha sido cargado correctamente
                        adLoadedOnce = true;

                        // A new sheet is built on every load. This method only prepares it and
                        // does not show it.
                        backAdSheet = new BottomSheetDialog(MainActivity.this);
                        backAdSheet.getBehavior().U0(false);
                        backAdSheet.getBehavior().h1(true);
                        backAdSheet.getBehavior().i1(3);
                        backAdSheet.setContentView(R.layout.bottom_ad_dialog);

                        Button closeBtn = backAdSheet.findViewById(R.id.closeBtn);
                        Button scan = backAdSheet.findViewById(R.id.scan);
                        adContainer2 = backAdSheet.findViewById(R.id.adContainer);

                        // Lógica de los clicks
                        closeBtn.setOnClickListener(v -> backAdSheet.cancel());
                        // The scan button on this sheet finishes the activity.
                        scan.setOnClickListener(v -> finish());

                        // Cargar el anuncio en el BottomSheet
                        if (isFinishing() || isChangingConfigurations()) {
                            nativeAd.destroy();
                            return;
                        }
                        // The previous ad is destroyed before it is replaced, so only one ad is
                        // held at a time.
                        if (nativeAdBottom != null) nativeAdBottom.destroy();
                        nativeAdBottom = nativeAd;
                        NativeAdView adView = (NativeAdView)
                                getLayoutInflater().inflate(
                                        R.layout.native_ad_view,
                                        adContainer2,
                                        false);
                        populateNativeAdWithMedia(nativeAd, adView);
                        adContainer2.removeAllViews();
                        adContainer2.addView(adView);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("loadBackAd", "onAdFailedToLoad: " + loadAdError.c());
                        // El anuncio no se cargó
                        handleBackAdFailure();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // Cargar el anuncio
        AdRequest adRequest =
                new AdRequest.Builder().build();

        backAdLoader.loadAd(adRequest);
    }
}
