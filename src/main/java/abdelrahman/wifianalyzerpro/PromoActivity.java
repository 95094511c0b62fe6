/*
 * Shows a paywall that offers a yearly subscription or a lifetime purchase, using one of four
 * layouts chosen by the "look" intent extra. onCreate asks SmartSale whether a sale applies, wires
 * the views, may lock the close button behind a forced countdown with a draining bar, fills a
 * network teaser, and posts a grace timer that arms the sale. It then creates a BillingManager,
 * whose callbacks fill in prices and retry any purchase that was tapped before its product
 * arrived. Purchase callbacks end in finishIfPurchased, and onDestroy cancels every timer, handler
 * and the billing connection.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.yarolegovich.discretescrollview.DSVScrollConfig;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Promotional premium offer screen, shown in one of four layout variants.
 */
public final class PromoActivity extends AppCompatActivity implements BillingUpdatesListener {

    /**
     * Static switch read in onCreate. When false and
     * MainActivity.billingHelper.isBillingAvailable() returns true, the screen finishes at once.
     * When true, that early exit is skipped and the close button is also put behind the forced
     * countdown.
     */
    public static boolean skipIntro = false;

    /**
     * Bar added to the content root by startForceCountdown. dismissForceBar clears this field
     * before removing the bar, so a second dismiss finds null and does nothing.
     */
    private ProgressBar forceProgressBar;

    /** Smooth draining progress animator for the forced-exposure bar. */
    private android.animation.ObjectAnimator progressAnimator;

    /**
     * Created last in onCreate with this activity as its listener, and nulled in onDestroy. While
     * it is null, launchPurchase returns false and the restore button does nothing.
     */
    private BillingManager billingManager;

    /** Regular lifetime product. */
    private com.android.billingclient.api.ProductDetails lifetimeDetails;

    /** Discounted lifetime product, used while the sale is active. */
    private com.android.billingclient.api.ProductDetails saleLifetimeDetails;

    /** Yearly auto-subscription product. */
    private com.android.billingclient.api.ProductDetails yearlyDetails;

    /** Sale (promotional) yearly product, used instead of {@link #yearlyDetails} while the sale is active. */
    private com.android.billingclient.api.ProductDetails saleYearlyDetails;

    /**
     * Offer token of the yearly-billed offer found in onWifiAnalyzerPremiumDetails, passed as the
     * last argument of launchOfferPurchaseFlow for the regular yearly plan.
     */
    private String yearlyProductId;

    /**
     * Offer token of the first subscription offer of the promotional yearly product, set only
     * while the sale is active.
     */
    private String saleYearlyProductId;

    /** Layout variant 1-4, reported as look A-D. */
    private int lookVariant = 1;

    /** True when a sale window is running or a new one can be offered. */
    private boolean saleActive = false;

    /** Selected plan for purchase — true = yearly, false = lifetime. */
    private boolean yearlySelected = true;

    /** Purchase-success state. */
    private boolean purchased = false;

    /** Flash-sale countdown timer. */
    private CountDownTimer saleCountdown;

    /**
     * Updated every second by the sale countdown with SmartSale.formatDuration of the time left.
     */
    private TextView countdownText;

    /**
     * Holds the sale countdown. It is shown once the sale is armed and hidden when the sale is not
     * armed or the window has no time left.
     */
    private android.view.View timerContainer;

    /**
     * Regular lifetime price, drawn struck through by a paint flag set in onCreate. updatePrices
     * shows it only when the discount reaches the SmartSale threshold.
     */
    private TextView strikePriceText;

    /**
     * Receives whichever yearly price arrives: the promotional one during a sale or the regular
     * yearly one otherwise.
     */
    private TextView saleYearlyPriceText;

    /**
     * Names the currently selected plan and is switched by selectPlan.
     */
    private TextView planTitleText;

    /**
     * Shows the discount percentage, with the same visibility rule as the struck-through price.
     */
    private TextView discountBadge;

    /**
     * The two plan cards and their check icons are restyled together by selectPlan, so exactly one
     * card looks selected.
     */
    private android.view.View lifetimeOption;

    private android.view.View yearlyOption;

    private android.widget.ImageView lifetimeCheck;

    private android.widget.ImageView yearlyCheck;
    /**
     * Created once by startRotation and nulled by stopRotation, so the null check in startRotation
     * prevents a second timer.
     */
    private java.util.Timer rotationTimer;
    /**
     * Package-private carousel given an infinite wrapping adapter in setupDeviceList.
     */
    DiscreteScrollView deviceList;
    private TextView priceText;
    private TextView buyButton;
    /**
     * The handler and runnable are posted in onCreate to call activateSale("grace") after the
     * grace delay. cancelGraceTimer removes the runnable.
     */
    private android.os.Handler graceHandler;
    private Runnable graceRunnable;
    /**
     * True when a sale window was already running at open, or after SmartSale.tryStartOffer
     * succeeded. It keeps activateSale from starting a second offer.
     */
    private boolean saleArmed = false;
    /**
     * Gate that lets the body of activateSale run only once, whichever of the grace timer or a
     * purchase tap comes first.
     */
    private boolean started = false;
    /**
     * This flag and closeShown together make onBackPressed ignore back while the forced countdown
     * runs. Both flip in onForceComplete.
     */
    private boolean forcedDelayActive = false;
    private boolean closeShown = false;

    /**
     * Kept so onDestroy can cancel it before onFinish runs against a destroyed activity.
     */
    private CountDownTimer forceCountdown;

    /**
     * Zero means no forced delay. Analytics events report it as the "forced" flag and, when
     * positive, as "force_ms".
     */
    private long forceMillis = 0L;

    /**
     * Taken from elapsedRealtime, so dwell times in analytics are not disturbed by wall-clock
     * changes.
     */
    private long openedAtMillis;

    /**
     * Overlays a ShimmerDrawable on the target's background and replays it every 5 s after a 900
     * ms start. The loop reschedules only while the target is shown, so it stops for good once the
     * view is hidden or detached. Any failure is swallowed, leaving the view unchanged.
     */
    private void pulseView(final android.view.View target) {

        if (target == null) return;

        try {
            // Density converts the dp values passed to the shimmer into pixels.
            float d = getResources().getDisplayMetrics().density;
            final abdelrahman.wifianalyzerpro.ProActivity.ShimmerDrawable shim =
                    new abdelrahman.wifianalyzerpro.ProActivity.ShimmerDrawable(2f * d, 11f * d);
            android.graphics.drawable.Drawable base = target.getBackground();

            // A view without a background gets a transparent layer, so the LayerDrawable still has
            // the original layer below the shimmer.
            if (base == null) base = new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT);
            target.setBackground(new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{base, shim}));
            final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());

            final Runnable sweep = new Runnable() {
                @Override
                public void run() {
                    // Once this check fails, nothing posts the runnable again and the sweep ends.
                    if (target.isShown()) {
                        shim.startShimmer();
                        h.postDelayed(this, 5000L);
                    }
                }
            };
            h.postDelayed(sweep, 900L);
        } catch (Throwable ignored) {
        }

    }

    /**
     * The main price shows the sale lifetime price when it has loaded, and the regular one
     * otherwise. The discount badge and struck-through price depend on pct, which is computed only
     * when both lifetime products and their one-time offers are present.
     */
    private void updatePrices() {
        com.android.billingclient.api.ProductDetails life = saleLifetimeDetails != null ? saleLifetimeDetails : lifetimeDetails;

        if (life != null
                && life.getOneTimePurchaseOfferDetails() != null
                && priceText != null) {
            priceText.setText(life.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }

        int pct = 0;

        if (saleLifetimeDetails != null
                && lifetimeDetails != null
                && saleLifetimeDetails.getOneTimePurchaseOfferDetails() != null
                && lifetimeDetails.getOneTimePurchaseOfferDetails() != null) {

            long sale = saleLifetimeDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            long base = lifetimeDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

            // Guards the division and rejects non-discounts, so pct stays 0 when the sale price is
            // missing, zero or not below the base. Example: base 10,000,000 micros and sale
            // 6,990,000 give 1 − 0.699 = 0.301, which rounds to 30.
            if (base > 0 && sale > 0 && sale < base) {
                pct = (int) Math.round((1.0 - ((double) sale / base)) * 100);
            }
        }

        // The badge and strike price appear only when the discount reaches
        // SmartSale.baseScoreLimit percent. Otherwise both are set to GONE, so a smaller discount
        // shows just the sale price.
        if (pct >= SmartSale.baseScoreLimit
                && lifetimeDetails.getOneTimePurchaseOfferDetails() != null) {

            if (strikePriceText != null) {
                strikePriceText.setText(lifetimeDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                strikePriceText.setVisibility(android.view.View.VISIBLE);
            }

            if (discountBadge != null) {
                // The percent sign is appended here and the result is placed into the
                // paywall_discount_pill string.
                discountBadge.setText(getString(R.string.paywall_discount_pill, pct + "%"));
                discountBadge.setVisibility(android.view.View.VISIBLE);
            }

        } else {

            if (strikePriceText != null) strikePriceText.setVisibility(android.view.View.GONE);

            if (discountBadge != null) discountBadge.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Returns true only when the teaser box and headline exist and a summary was loaded. onCreate
     * uses the result for the CTA visibility and the "teaser" analytics value. A null summary
     * hides the box.
     */
    private boolean showTeaser(PromoLauncher.NetworkSummary summary) {
        View box = findViewById(R.id.promo_teaser);
        TextView headline = findViewById(R.id.promo_teaser_headline);
        TextView sub = findViewById(R.id.promo_teaser_sub);
        if (box == null || headline == null) return false;
        if (summary == null) {
            box.setVisibility(View.GONE);
            return false;
        }
        box.setVisibility(View.VISIBLE);
        headline.setText(getString(R.string.promo_teaser_headline, summary.networkCount));
        String line;
        // The subline takes the first match: camera wording, then up to three named entries, then
        // anonymous wording.
        if (summary.hasCamera) {
            line = getString(R.string.promo_teaser_camera);
        } else if (!summary.ssids.isEmpty()) {
            line = getString(R.string.promo_teaser_named, joinDeviceNames(summary.ssids));
        } else {
            line = getString(R.string.promo_teaser_anon);
        }
        if (sub != null) sub.setText(line);
        fillDeviceChips(summary);
        return true;
    }

    /**
     * Rebuilds the teaser rows from scratch with at most five entries from summary.ssids. It adds
     * a "+N more" footer for the rest of networkCount. Example: networkCount 8 with 3 entries
     * gives 3 rows and "+5 more". Any error leaves the container as it stood when the error was
     * thrown.
     */
    private void fillDeviceChips(PromoLauncher.NetworkSummary summary) {
        try {
            View container = findViewById(R.id.promo_teaser_devices);
            // The instanceof test also returns early when the view is absent from this layout.
            if (!(container instanceof android.widget.LinearLayout)) return;
            android.widget.LinearLayout box = (android.widget.LinearLayout) container;
            // Clearing first keeps a repeated call from duplicating rows.
            box.removeAllViews();
            if (summary == null || summary.ssids.isEmpty()) {
                box.setVisibility(View.GONE);
                return;
            }
            box.setVisibility(View.VISIBLE);
            int max = Math.min(summary.ssids.size(), 5);
            for (int i = 0; i < max; i++) {
                box.addView(buildDeviceRow(summary.ssids.get(i)));
            }
            // Counted against networkCount rather than the list size, so networks without an entry
            // in ssids still add to the footer number.
            int extra = summary.networkCount - max;
            if (extra > 0) {
                box.addView(buildMoreLabel(extra));
            }
        } catch (Throwable ignored) {
        }
    }

    /** Builds the "+N more" footer row for the teaser device list. */
    private View buildMoreLabel(int extra) {
        // Padding is 8 dp above and 2 dp below, converted to pixels with the screen density.
        float d = getResources().getDisplayMetrics().density;
        TextView more = new TextView(this);
        more.setText("+" + extra + " more");
        more.setTextColor(0xFF8CA0B3);
        more.setTextSize(13f);
        more.setPadding(0, (int) (8 * d), 0, (int) (2 * d));
        return more;
    }

    /** Builds one locked "device found" rendered as a redacted row. */
    private View buildDeviceRow(String ssid) {
        // A row holds an icon, a bold friendly name, a translucent rounded bar where details would
        // be, and a small trailing glyph. All sizes are dp values multiplied by density.
        float d = getResources().getDisplayMetrics().density;
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int v = (int) (7 * d);
        row.setPadding(0, v, 0, v);

        TextView icon = new TextView(this);
        icon.setText(deviceIcon(ssid));
        icon.setTextSize(17f);
        row.addView(icon);

        TextView name = new TextView(this);
        name.setText(friendlyDeviceName(ssid));
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(14.5f);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        // A width of 0 with a weight splits the remaining row width 42:58 between the name and the
        // blank bar.
        android.widget.LinearLayout.LayoutParams nameLp =
                new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 0.42f);
        nameLp.setMarginStart((int) (12 * d));
        name.setLayoutParams(nameLp);
        row.addView(name);

        View bar = new View(this);
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setCornerRadius(6f * d);
        pill.setColor(0x33FFFFFF);
        bar.setBackground(pill);
        android.widget.LinearLayout.LayoutParams barLp =
                new android.widget.LinearLayout.LayoutParams(0, (int) (12 * d), 0.58f);
        barLp.setMarginStart((int) (12 * d));
        bar.setLayoutParams(barLp);
        row.addView(bar);

        TextView lock = new TextView(this);
        lock.setText("\uD83D\uDD12");
        lock.setTextSize(12f);
        android.widget.LinearLayout.LayoutParams lockLp =
                new android.widget.LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lockLp.setMarginStart((int) (8 * d));
        lock.setLayoutParams(lockLp);
        row.addView(lock);

        return row;
    }

    /** Friendly, generic name for a device type keyword. */
    private static String friendlyDeviceName(String type) {
        // Maps a few type keywords to friendlier labels. Unknown keywords are returned unchanged,
        // and null becomes "Device".
        if (type == null) return "Device";
        switch (type) {
            case "Range Extender": return "Wi-Fi extender";
            case "Smart Home": return "Smart-home gadget";
            case "Light": return "Smart light";
            case "Media Player": return "Streaming device";
            case "Vacuum": return "Robot vacuum";
            case "Game Console": return "Game console";
            case "Apple": return "Apple device";
            default: return type;
        }
    }

    /** Joins up to 3 friendly device names with commas / "and". */
    private String joinDeviceNames(java.util.ArrayList<String> items) {
        // Takes at most the first three items and puts " and " before the last one and ", " before
        // the others. Example: Light, Vacuum, TV, Phone gives "Smart light, Robot vacuum and TV".
        // Two items give "A and B", and items after the third are dropped.
        int n = Math.min(items.size(), 3);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(i == n - 1 ? " and " : ", ");
            sb.append(friendlyDeviceName(items.get(i)));
        }
        return sb.toString();
    }

    /** Emoji icon for a friendlier tone per device type. */
    private static String deviceIcon(String type) {
        // Null and unknown types share the default glyph, and "Router" and "Range Extender" share
        // one glyph.
        if (type == null) return "\uD83D\uDD0C";
        switch (type) {
            case "Camera": return "\uD83D\uDCF7";
            case "Phone": return "\uD83D\uDCF1";
            case "Printer": return "\uD83D\uDDA8";
            case "Computer": return "\uD83D\uDCBB";
            case "Router": return "\uD83D\uDCF6";
            case "Range Extender": return "\uD83D\uDCF6";
            case "Smart Home": return "\uD83C\uDFE0";
            case "Light": return "\uD83D\uDCA1";
            case "Media Player": return "\uD83D\uDCE1";
            case "Speaker": return "\uD83D\uDD0A";
            case "TV": return "\uD83D\uDCFA";
            case "Thermostat": return "\uD83C\uDF21";
            case "Wearable": return "\u231A";
            case "Vacuum": return "\uD83E\uDD16";
            case "NAS": return "\uD83D\uDDC4";
            case "Game Console": return "\uD83C\uDFAE";
            case "Apple": return "\uD83C\uDF4E";
            default: return "\uD83D\uDD0C";
        }
    }

    /** Variant-tagged analytics wrapper (adds "look" if caller forgot). */
    private void logEvent2(String name, android.os.Bundle extras) {
        // A null bundle is replaced by a new one. A caller's bundle is changed in place by adding
        // "look". Exceptions are swallowed so a logging failure cannot interrupt the caller.
        try {
            android.os.Bundle b = extras != null ? extras : new android.os.Bundle();

            if (!b.containsKey("look")) b.putString("look", lookCode());
            FirebaseAnalytics.getInstance(getApplicationContext())
                    .logEvent(name, b);
        } catch (Exception ignored) {
        }
    }

    private String lookCode() {
        // Any value outside 2 to 4 reports "A", matching the default layout chosen in onCreate.
        switch (lookVariant) {
            case 2: return "B";
            case 3: return "C";
            case 4: return "D";
            default: return "A";
        }
    }

    private android.os.Bundle singlePlanBundle(String key, String value) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString(key, value);
        return b;
    }

    /**
     * Arms the sale first, since activateSale runs only once, and then tries to buy. If the chosen
     * product has not loaded yet, the purchase is marked pending and a toast is shown. The product
     * callbacks retry it through recoverPendingBuy, and buyTimeoutRunnable gives up after 8 s.
     */
    private void onContinue() {
        try {
            activateSale("continue");
            logEvent2("house_promo_continue",
                    singlePlanBundle("plan", yearlySelected ? "yearly" : "lifetime"));

            if (!launchPurchase()) {
                buyPending = true;
                logEvent2("house_promo_buy_deferred",
                        singlePlanBundle("plan", yearlySelected ? "yearly" : "lifetime"));
                try {
                    Toast.makeText(this, R.string.paywall_loading, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }

                if (buyTimeoutHandler == null) {
                    buyTimeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                }
                // Removing before posting means repeated taps restart one 8 s timeout instead of
                // queueing several.
                buyTimeoutHandler.removeCallbacks(buyTimeoutRunnable);
                buyTimeoutHandler.postDelayed(buyTimeoutRunnable, 8000L);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when a billing flow was launched. A yearly purchase needs the product that
     * matches the sale state, with no fallback between the promotional and regular yearly
     * products. A lifetime purchase prefers the sale product during a sale and otherwise uses the
     * regular one.
     */
    private boolean launchPurchase() {
        if (billingManager == null) return false;

        if (yearlySelected) {
            if (saleActive
                    && saleYearlyDetails != null
                    && saleYearlyProductId != null) {
                billingManager.launchOfferPurchaseFlow(saleYearlyDetails, this, saleYearlyProductId);
                return true;
            }

            // The !saleActive test means a sale with no promotional yearly product loaded returns
            // false instead of selling the regular yearly plan.
            if (!saleActive
                    && yearlyDetails != null
                    && yearlyProductId != null) {
                billingManager.launchOfferPurchaseFlow(yearlyDetails, this, yearlyProductId);
                return true;
            }

            return false;
        }

        com.android.billingclient.api.ProductDetails life =
                saleActive && saleLifetimeDetails != null
                        ? saleLifetimeDetails
                        : lifetimeDetails;

        if (life != null) {
            billingManager.launchPurchaseFlow(life, this);
            return true;
        }

        return false;
    }

    /**
     * Called from the forced countdown's onFinish. The two flags re-enable back. The countdown
     * text becomes a close glyph that now closes the promo and shimmers. The completion is then
     * logged with the forced duration.
     */
    private void onForceComplete(final TextView closeView) {
        closeShown = true;
        forcedDelayActive = false;

        // Turn the countdown into a clickable close button
        try {
            closeView.setText("\u2715");
            closeView.setContentDescription("Close");
            closeView.setClickable(true);
            closeView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    closePromo();
                }
            });
            pulseView(closeView);
        } catch (Exception ignored) {
        }

        try {
            android.os.Bundle b = new android.os.Bundle();
            b.putLong("force_ms", forceMillis);
            logEvent2("house_promo_force_complete", b);
        } catch (Exception ignored) {
        }

        // Remove the progress bar
        dismissForceBar(true);
    }

    /**
     * Removes the forced-exposure countdown bar. {@code animated} fades it out;
     * otherwise it is removed instantly (used from {@link #onDestroy()}).
     */
    private void dismissForceBar(final boolean animated) {
        // The animator is cancelled first so it stops writing progress into a bar that is about to
        // be removed.
        try {
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
        } catch (Exception ignored) {
        }

        // The field is cleared before removal so later calls return early, and the runnable keeps
        // the local copy.
        final ProgressBar bar = forceProgressBar;
        forceProgressBar = null;

        if (bar == null) return;

        try {
            final Runnable remove = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bar.getParent() instanceof ViewGroup) {
                            ((ViewGroup) bar.getParent()).removeView(bar);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

            // The animated path fades for 250 ms and then removes the bar. onDestroy passes false
            // so the bar is removed at once.
            if (animated) {
                bar.animate().alpha(0f).setDuration(250L).withEndAction(remove).start();
            } else {
                remove.run();
            }

        } catch (Exception ignored) {
        }
    }

    /** Runs once per Activity: logs the view and arms the flash-sale timer if possible. */
    private void activateSale(String via) {

        // Both the grace timer and a purchase tap call this. The first caller wins, and its via
        // value is logged with the armed sale.
        if (started) return;
        started = true;
        // Stops a still-pending grace timer from calling again after a purchase tap got here
        // first.
        cancelGraceTimer();

        try {
            AnalyticsTracker.logProView(getApplicationContext(), "house_promo", "house");
        } catch (Exception ignored) {
        }

        try {
            SmartSale.recordScoreEvent(this, "pro_view");
        } catch (Exception ignored) {
        }

        // No new offer starts when no sale applies, or when a window was already running at open
        // and onCreate has already shown its countdown.
        if (!saleActive || saleArmed) return;

        try {
            // On success the banner appears and its countdown starts. The entrance animation plays
            // only on the grace path, and the event records how long the screen had been open.
            if (SmartSale.tryStartOffer(this, getString(R.string.smart_sale_banner_customer_deal))) {
                saleArmed = true;
                animateSaleBanner("grace".equals(via));

                android.os.Bundle b = new android.os.Bundle();
                b.putString("via", via);
                b.putLong("dwell_ms", android.os.SystemClock.elapsedRealtime() - openedAtMillis);
                logEvent2("house_promo_sale_armed", b);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call repeatedly; removing an absent callback does nothing.
     */
    private void cancelGraceTimer() {
        try {
            if (graceHandler != null && graceRunnable != null) {
                graceHandler.removeCallbacks(graceRunnable);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The single exit path for close taps, back, the completed forced delay and the end of the
     * sale countdown. It logs dwell time, purchase state and forced delay before finishing.
     */
    private void closePromo() {
        cancelGraceTimer();

        android.os.Bundle b = new android.os.Bundle();
        b.putString("look", lookCode());
        b.putLong("dwell_ms", android.os.SystemClock.elapsedRealtime() - openedAtMillis);
        b.putString("purchased", purchased ? "1" : "0");
        b.putString("forced", forceMillis > 0 ? "1" : "0");

        if (forceMillis > 0) b.putLong("force_ms", forceMillis);

        logEvent2("house_promo_close", b);
        finish();
    }

    /**
     * Always shows the container and starts the countdown. When grace is true it also plays a 440
     * ms entrance: a fade in, a scale from 85% around the center and an 18 dp rise, all with
     * overshoot, followed by the shimmer.
     */
    private void animateSaleBanner(boolean grace) {

        if (timerContainer == null) return;

        timerContainer.setVisibility(View.VISIBLE);
        startSaleCountdown();

        if (!grace) return;

        try {
            float d = getResources().getDisplayMetrics().density;
            android.view.animation.AnimationSet set =
                    new android.view.animation.AnimationSet(true);

            set.setInterpolator(
                    new android.view.animation.OvershootInterpolator(1.5f));

            android.view.animation.AlphaAnimation fade =
                    new android.view.animation.AlphaAnimation(0f, 1f);
            android.view.animation.ScaleAnimation scale =
                    new android.view.animation.ScaleAnimation(
                            0.85f,
                            1f,
                            0.85f,
                            1f,
                            android.view.animation.Animation.RELATIVE_TO_SELF,
                            0.5f,
                            android.view.animation.Animation.RELATIVE_TO_SELF,
                            0.5f);
            android.view.animation.TranslateAnimation slide =
                    new android.view.animation.TranslateAnimation(
                            0f,
                            0f,
                            18f * d,
                            0f);

            set.addAnimation(fade);
            set.addAnimation(scale);
            set.addAnimation(slide);
            set.setDuration(440L);

            timerContainer.startAnimation(set);
            pulseView(timerContainer);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the plan that launchPurchase and the analytics events read, and swaps card backgrounds
     * and check icons so only the chosen card looks selected.
     */
    private void selectPlan(boolean yearly) {
        yearlySelected = yearly;

        if (planTitleText != null) {
            planTitleText.setText(yearly
                    ? R.string.paywall_plan_yearly
                    : R.string.paywall_plan_lifetime);
        }

        if (yearlyOption != null) {
            yearlyOption.setBackgroundResource(yearly
                    ? R.drawable.pro_card_pastel
                    : R.drawable.pro_card_pastel_alt);
        }

        if (lifetimeOption != null) {
            lifetimeOption.setBackgroundResource(!yearly
                    ? R.drawable.pro_card_pastel
                    : R.drawable.pro_card_pastel_alt);
        }

        if (yearlyCheck != null) {
            yearlyCheck.setImageResource(yearly
                    ? R.drawable.ic_check_circle_24dp
                    : R.drawable.ic_radio_off_24dp);
        }

        if (lifetimeCheck != null) {
            lifetimeCheck.setImageResource(!yearly
                    ? R.drawable.ic_check_circle_24dp
                    : R.drawable.ic_radio_off_24dp);
        }
    }

    /**
     * Fills the carousel with six fixed device entries in an infinite adapter. User scrolling and
     * clicks are turned off, and startRotation drives the movement. Any failure leaves the
     * carousel empty and unrotated.
     */
    private void setupDeviceList() {
        try {
            deviceList = findViewById(R.id.list);

            if (deviceList == null) return;

            final ArrayList<CarouselItem> items = new ArrayList<>();
            items.add(new CarouselItem(R.drawable.ic_device_light_bulb, getString(R.string.device_light)));
            items.add(new CarouselItem(R.drawable.ic_bug, getString(R.string.device_camera)));
            items.add(new CarouselItem(R.drawable.ic_gamepad, getString(R.string.device_game)));
            items.add(new CarouselItem(R.drawable.ic_router, getString(R.string.device_router)));
            items.add(new CarouselItem(R.drawable.ic_tv, getString(R.string.device_tv)));
            items.add(new CarouselItem(R.drawable.ic_home, getString(R.string.device_smart_home)));

            deviceList.setAdapter(com.yarolegovich.discretescrollview.InfiniteScrollAdapter.wrap(new GridItemAdapter(items, R.layout.device_list_item)));
            deviceList.setItemTransitionTimeMillis(50);
            deviceList.setItemTransformer(new CardPageTransformer(deviceList, 12.0f, 12.0f, 0.78f, 0.5f));
            deviceList.setClickable(false);
            // With scrolling disabled, user swipes cannot move the carousel.
            deviceList.setScrollConfig(DSVScrollConfig.DISABLED);

            startRotation();

        } catch (Throwable ignored) {
        }
    }

    /**
     * Locks the close button for {@code millis}, showing the remaining seconds
     * and a draining progress bar at the top of the screen.
     */
    private void startForceCountdown(final TextView closeView, final long millis) {

        // The close view is stripped of its listener and shows whole seconds left. A 3 dp bar is
        // pinned to the top of the content root and drains linearly over the same time. A
        // CountDownTimer updates the seconds and then calls onForceComplete.
        forcedDelayActive = true;
        closeShown = false;

        forceMillis = millis;

        try {
            closeView.setOnClickListener(null);
            closeView.setClickable(false);
            // Rounding up keeps the label from showing 0 early. Example: 4,200 ms shows 5, and
            // 1,000 ms shows 1.
            closeView.setText(String.valueOf(
                    (int) Math.ceil(millis / 1000.0)));
            closeView.setContentDescription("Close available shortly");
        } catch (Exception ignored) {
        }

        try {
            FrameLayout root = findViewById(android.R.id.content);

            if (root != null) {

                float d = getResources().getDisplayMetrics().density;
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

                // Max and progress are in milliseconds. onCreate clamps millis to at most 15,000,
                // so the int cast cannot overflow from that caller.
                bar.setMax((int) millis);
                bar.setProgress((int) millis);

                try {
                    bar.setProgressTintList(ColorStateList.valueOf(0xFFF5C451));
                } catch (Throwable ignored) {
                }

                bar.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams lp =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                (int) (3 * d),
                                android.view.Gravity.TOP);

                bar.setLayoutParams(lp);
                root.addView(bar);
                forceProgressBar = bar;

                // Keep the bar below the status bar
                ViewCompat.setOnApplyWindowInsetsListener(bar, (v, insets) -> {
                    try {
                        // The top system-bar inset becomes the bar's top margin, so the bar sits
                        // just below the status bar.
                        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

                        ViewGroup.LayoutParams vlp = v.getLayoutParams();

                        if (vlp instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) vlp).topMargin = top;
                            v.setLayoutParams(vlp);
                        }
                    } catch (Throwable ignored) {
                    }

                    return insets;
                });

                // Asks for insets now so the listener also runs for this newly added bar.
                ViewCompat.requestApplyInsets(bar);

                // Posting delays the animator until the bar has been attached and laid out.
                bar.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressAnimator = android.animation.ObjectAnimator.ofInt(
                                    bar,
                                    "progress",
                                    (int) millis,
                                    0);

                            progressAnimator.setDuration(millis);

                            progressAnimator.setInterpolator(
                                    new android.view.animation.LinearInterpolator());

                            progressAnimator.start();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }

        // Ticks once per second to refresh the label. onFinish turns the view into the close
        // button.
        forceCountdown = new CountDownTimer(millis, 1_000) {

            @Override
            public void onTick(long msUntil) {
                try {
                    closeView.setText(String.valueOf(
                            (int) Math.ceil(msUntil / 1000.0)));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFinish() {
                onForceComplete(closeView);
            }

        }.start();
    }

    /**
     * Flash-sale countdown for the remaining sale window; closes the promo when it ends.
     */
    private void startSaleCountdown() {

        // Runs for the time left in SmartSale's window. A non-positive remainder hides the banner
        // instead of starting a timer.
        try {
            long millis = SmartSale.remainingWindowMillis(this);

            if (millis <= 0) {
                if (timerContainer != null) {
                    timerContainer.setVisibility(View.GONE);
                }
                return;
            }

            // Cancelling an earlier timer keeps two timers from writing to the same text.
            if (saleCountdown != null) {
                saleCountdown.cancel();
            }

            saleCountdown = new CountDownTimer(millis, 1000) {

                @Override
                public void onTick(long msUntilFinished) {
                    if (countdownText != null) {
                        countdownText.setText(
                                SmartSale.formatDuration(msUntilFinished));
                    }
                }

                // When the window runs out, it is ended in SmartSale and the promo closes.
                @Override
                public void onFinish() {
                    try {
                        SmartSale.endWindow(PromoActivity.this);
                    } catch (Exception ignored) {
                    }
                    closePromo();
                }

            }.start();

        } catch (Throwable ignored) {
        }
    }

    /**
     * Refuses a second timer and needs a carousel. ScrollTask runs after 500 ms and then every 100
     * ms.
     */
    private void startRotation() {
        if (rotationTimer != null) return;

        if (deviceList == null) return;

        try {
            rotationTimer = new java.util.Timer();
            rotationTimer.schedule(new ScrollTask(this), 500, 100);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels and purges the timer, then nulls the field so startRotation could start a new one.
     */
    private void stopRotation() {
        if (rotationTimer != null) {
            try {
                rotationTimer.cancel();
                rotationTimer.purge();
            } catch (Exception ignored) {
            }

            rotationTimer = null;
        }
    }

    /**
     * Runs once, guarded by purchased. It acts only when billingManager.isBillingAvailable()
     * returns true. It then reloads the premium cache in MainActivity, thanks the user and
     * finishes. It is called after restores and handled purchases.
     */
    private void finishIfPurchased() {

        if (purchased) return;
        if (billingManager == null) return;

        if (!billingManager.isBillingAvailable()) {
            return;
        }

        purchased = true;

        try {
            if (MainActivity.billingHelper != null) {
                MainActivity.billingHelper.reloadPremiumCache();
            }
        } catch (Exception ignored) {
        }

        try {
            Toast.makeText(this, R.string.pro_thanks_premium, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }

        finish();
    }

    /**
     * The lifetime product is always queried. During a sale the promotional lifetime and
     * promotional yearly products are also queried. Otherwise the regular yearly product is. The
     * matching callbacks below store the results.
     */
    @Override
    public void onBillingReady() {

        try {
            billingManager.queryLifetimeDetails();

            if (saleActive) {
                billingManager.queryPremiumVersionDetails();
                billingManager.queryPromotionalYearDetails();
            } else {
                billingManager.queryWifiAnalyzerPremiumDetails();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * The field is stored on the callback's thread, and the views are updated on the UI thread.
     * During a sale updatePrices recomputes the discount; otherwise the regular price is shown
     * directly. Either way a pending purchase is retried.
     */
    @Override
    public void onLifetimeDetails(final com.android.billingclient.api.ProductDetails details) {
        if (details == null) return;
        lifetimeDetails = details;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saleActive) {
                        updatePrices();
                    } else if (priceText != null) {
                        priceText.setText(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    }

                } catch (Exception ignored) {
                }

                recoverPendingBuy();
            }
        });
    }

    /**
     * Ignored outside a sale, so saleLifetimeDetails stays null and launchPurchase uses the
     * regular lifetime product.
     */
    @Override
    public void onPremiumVersionDetails(final com.android.billingclient.api.ProductDetails details) {
        if (!saleActive || details == null) return;
        saleLifetimeDetails = details;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePrices();
                } catch (Exception ignored) {
                }

                recoverPendingBuy();
            }
        });
    }

    /** Retries the deferred purchase after its product query returned. */
    private void recoverPendingBuy() {
        // Launches only when a purchase is pending. On success it clears the flag and cancels the
        // 8 s timeout, so the unavailable toast does not follow a purchase that did launch.
        if (buyPending && launchPurchase()) {
            buyPending = false;
            if (buyTimeoutHandler != null) {
                buyTimeoutHandler.removeCallbacks(buyTimeoutRunnable);
            }
            logEvent2("house_promo_buy_recovered",
                    singlePlanBundle("plan", yearlySelected ? "yearly" : "lifetime"));
        }
    }

    @Override
    public void onPromotionalYearDetails(final com.android.billingclient.api.ProductDetails details) {
        // Needs at least one subscription offer, because the token and the price are both read
        // from the first offer.
        if (!saleActive || details == null || details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) return;
        saleYearlyDetails = details;
        saleYearlyProductId = details.getSubscriptionOfferDetails().get(0).getOfferToken();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (saleYearlyPriceText != null) {
                        // The first pricing phase of the first offer is shown as the yearly price.
                        saleYearlyPriceText.setText(productTitle(details));
                    }

                } catch (Exception ignored) {
                }

                recoverPendingBuy();
            }
        });
    }

    /**
     * Back is swallowed while the forced countdown runs. Afterwards it closes through closePromo
     * so the close event is logged.
     */
    @Override
    public void onBackPressed() {
        if (forcedDelayActive && !closeShown) {
            return;
        }

        closePromo();
    }

    /**
     * Formatted price of the first pricing phase of the first subscription offer.
     */
    private static String productTitle(com.android.billingclient.api.ProductDetails details) {
        // Reads index 0 at each level, so it requires a non-empty offer list and a non-empty
        // pricing phase list.
        return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }

    /**
     * Ignored during a sale. The regular yearly product is stored, and its offers are searched for
     * one whose first phase is billed yearly.
     */
    @Override
    public void onWifiAnalyzerPremiumDetails(final com.android.billingclient.api.ProductDetails details) {
        if (saleActive || details == null) return;
        yearlyDetails = details;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String price = null;

                    // Pick the offer whose first phase is billed yearly (e.g. "P1Y")
                    for (com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                        com.android.billingclient.api.ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
                        String period = phase.getBillingPeriod();

                        // The billing period is an ISO 8601 duration. "P1Y" passes, while "P1M"
                        // fails the trailing Y test. When several offers pass, the last one
                        // overwrites the token and price.
                        if (period != null && period.contains("P1") && period.endsWith("Y")) {
                            yearlyProductId = offer.getOfferToken();
                            price = phase.getFormattedPrice();
                        }
                    }

                    if (price != null && saleYearlyPriceText != null) {
                        saleYearlyPriceText.setText(price);
                    }

                } catch (Exception ignored) {
                }

                recoverPendingBuy();
            }
        });
    }

    @Override
    public void onOneYearDetails(com.android.billingclient.api.ProductDetails details) {
    }

    @Override
    public void onOneMonthDetails(com.android.billingclient.api.ProductDetails details) {
    }

    /**
     * Logs the restore as both "buy_premium" and "house_promo_buy" with the same bundle. The sku
     * is added only when the first purchase has a product. finishIfPurchased runs either way, on
     * the UI thread.
     */
    @Override
    public void onPurchasesRestored(List<com.android.billingclient.api.Purchase> purchases) {
        try {
            android.os.Bundle b = new android.os.Bundle();
            b.putString("source", "house_promo");
            b.putString("look", lookCode());
            b.putString("sale", saleActive ? "1" : "0");
            b.putString("forced", forceMillis > 0 ? "1" : "0");

            if (purchases != null && !purchases.isEmpty()
                    && purchases.get(0).getProducts() != null
                    && !purchases.get(0).getProducts().isEmpty()) {
                b.putString("sku", purchases.get(0).getProducts().get(0));
            }

            FirebaseAnalytics.getInstance(getApplicationContext())
                    .logEvent("buy_premium", b);
            logEvent2("house_promo_buy", b);
        } catch (Exception ignored) {
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishIfPurchased();
            }
        });
    }

    @Override
    public void onPremiumLifetimeDetails(com.android.billingclient.api.ProductDetails details) {
    }

    /**
     * Hops to the UI thread because finishIfPurchased shows a toast and finishes the activity.
     */
    @Override
    public void onPurchaseHandled() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishIfPurchased();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An absent intent or extra falls back to variant 1, layout A.
        lookVariant = (getIntent() != null) ? getIntent().getIntExtra("look", 1) : 1;

        boolean windowActive = false;
        boolean freshEligible = false;

        // Any SmartSale failure leaves both flags false, so the screen opens without a sale.
        try {
            windowActive = SmartSale.isWindowActive(this);
            // Fresh eligibility is asked only when no window is running.
            freshEligible = !windowActive && SmartSale.canOfferSale(this);
        } catch (Exception ignored) {
        }

        // A sale applies when a window is running or a new one can be offered, but it counts as
        // armed only when it is already running. Example: a running window starts its countdown
        // immediately, while an eligible user waits for activateSale.
        saleActive = windowActive || freshEligible;
        saleArmed = windowActive;

        switch (lookVariant) {
            case 4:
                setContentView(R.layout.promo_layout_d);
                break;
            case 3:
                setContentView(R.layout.promo_layout_c);
                break;
            case 2:
                setContentView(R.layout.promo_layout_b);
                break;
            default:
                setContentView(R.layout.promo_layout_a);
                break;
        }

        if (ViewLayoutUtils.isTablet(this)) {
            ViewLayoutUtils.setViewWidth(findViewById(R.id.promo_card), 620);
        }

        // Recorded before the early exit below and before any event that reports dwell time.
        openedAtMillis = android.os.SystemClock.elapsedRealtime();

        try {
            // The intent extra wins; MainActivity.promoAuroraBg is only the default when the extra
            // is absent.
            boolean aurora = getIntent() != null
                    && getIntent().getBooleanExtra("aurora", MainActivity.promoAuroraBg);
            android.view.View wash = findViewById(R.id.wash);
            if (wash != null) wash.setVisibility(aurora ? View.VISIBLE : View.GONE);
        } catch (Exception ignored) {
        }

        // Colors the last "premium" in the title, found case-insensitively. The span covers
        // exactly the 7 characters at that index. A title without the word stays unchanged.
        try {
            TextView title = findViewById(R.id.title);
            if (title != null) {
                String t = title.getText().toString();
                int i = t.toLowerCase(java.util.Locale.US).lastIndexOf("premium");
                if (i >= 0) {
                    android.text.SpannableString s = new android.text.SpannableString(t);
                    s.setSpan(new android.text.style.ForegroundColorSpan(0xFFF5C451),
                            i, i + 7,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.setText(s);
                }
            }
        } catch (Exception ignored) {
        }


        // Finishes before any listener, timer or billing manager is set up, so this exit logs
        // nothing and onDestroy finds those fields null. Setting skipIntro bypasses the check.
        if (!skipIntro && MainActivity.billingHelper != null
                && MainActivity.billingHelper.isBillingAvailable()) {
            finish();
            return;
        }

        lifetimeOption = findViewById(R.id.option_lifetime);
        yearlyOption = findViewById(R.id.option_yearly);
        lifetimeCheck = findViewById(R.id.check_lifetime);
        yearlyCheck = findViewById(R.id.check_yearly);
        priceText = findViewById(R.id.price_text);
        strikePriceText = findViewById(R.id.strike_price);
        saleYearlyPriceText = findViewById(R.id.sale_yearly_price);
        buyButton = findViewById(R.id.buy_button);
        timerContainer = findViewById(R.id.timer_container);
        discountBadge = findViewById(R.id.discount_badge);
        countdownText = findViewById(R.id.countdown_timer);
        planTitleText = findViewById(R.id.plan_title);

        View closeBtn = findViewById(R.id.close_button);

        if (closeBtn != null) {
            closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    closePromo();
                }
            });
        }

        // Needs a TextView close button, because the countdown writes its seconds into it.
        if ((MainActivity.houseInterstitialForceClose || skipIntro) && closeBtn instanceof TextView) {
            long forceMs = (MainActivity.houseInterstitialForceMs > 0)
                    ? MainActivity.houseInterstitialForceMs
                    : 5_000L;

            // Unset or non-positive values default to 5 s, and the result is clamped to 1 to 15 s.
            // Example: 500 ms becomes 1,000 ms, and 20,000 ms becomes 15,000 ms.
            forceMs = Math.min(Math.max(forceMs, 1_000L), 15_000L);
            startForceCountdown((TextView) closeBtn, forceMs);
        }

        TextView restoreBtn = findViewById(R.id.restore_button);

        if (restoreBtn != null) {
            restoreBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    try {
                        Toast.makeText(PromoActivity.this, R.string.paywall_restoring, Toast.LENGTH_SHORT).show();

                        // Only asks the billing manager to refresh purchases. No result is handled
                        // in this click.
                        if (billingManager != null) {
                            billingManager.refreshPurchases();
                        }

                    } catch (Exception ignored) {
                    }
                }
            });
        }

        final TextView teaserCta = findViewById(R.id.promo_teaser_cta);

        if (strikePriceText != null) {
            // ORing keeps the paint flags already set and adds the strike-through.
            strikePriceText.setPaintFlags(
                    strikePriceText.getPaintFlags()
                            | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if (lifetimeOption != null) {
            lifetimeOption.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    selectPlan(false);
                }
            });
        }

        if (yearlyOption != null) {
            yearlyOption.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    selectPlan(true);
                }
            });
        }

        if (buyButton != null) {
            buyButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    onContinue();
                }
            });
        }

        // The teaser result decides both the CTA below and the "teaser" and "device_count"
        // analytics fields.
        PromoLauncher.NetworkSummary summary =
                PromoLauncher.loadNetworkSummary(getApplicationContext());

        boolean teaserShown = showTeaser(summary);

        if (teaserCta != null) {
            if (teaserShown) {
                teaserCta.setVisibility(View.VISIBLE);
                teaserCta.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        logEvent2("house_promo_teaser_cta", null);
                        onContinue();
                    }
                });

                // Only look C gives the teaser CTA the shimmer.
                if (lookVariant == 3) {
                    pulseView(teaserCta);
                }

            } else {
                teaserCta.setVisibility(View.GONE);
            }
        }

        setupDeviceList();

        // A sale starts on the lifetime plan with the buy label. Otherwise the yearly plan is
        // preselected.
        if (saleActive) {

            try {
                if (buyButton != null) {
                    buyButton.setText(R.string.paywall_buy_cta);
                }

            } catch (Exception ignored) {
            }

            selectPlan(false);

            // An armed window shows its countdown now. An unarmed sale keeps the banner hidden
            // until activateSale succeeds.
            if (saleArmed) {
                if (timerContainer != null) {
                    timerContainer.setVisibility(View.VISIBLE);
                }

                startSaleCountdown();

            } else if (timerContainer != null) {
                timerContainer.setVisibility(View.GONE);
            }

        } else {
            selectPlan(true);
        }

        android.os.Bundle shown = new android.os.Bundle();
        shown.putString("look", lookCode());
        shown.putString("sale", saleActive ? "1" : "0");
        // summary is dereferenced only when teaserShown is true, which showTeaser returns only for
        // a non-null summary.
        shown.putString("teaser", teaserShown
                ? (summary.hasCamera ? "camera"
                : (summary.ssids.isEmpty() ? "count" : "named"))
                : "none");

        if (teaserShown) {
            shown.putInt("device_count", summary.networkCount);
        }

        shown.putString("forced", forceMillis > 0 ? "1" : "0");
        if (forceMillis > 0) {
            shown.putLong("force_ms", forceMillis);
        }

        logEvent2("house_promo_shown", shown);

        // A non-positive MainActivity.houseInterstitialSaleGraceMs means the 3 second default.
        long graceMs = (MainActivity.houseInterstitialSaleGraceMs > 0)
                ? MainActivity.houseInterstitialSaleGraceMs
                : 3_000L;

        // The grace delay runs on the main looper, so activateSale("grace") runs on the UI thread
        // like a tap would.
        graceHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        graceRunnable = new Runnable() {
            @Override
            public void run() {
                activateSale("grace");
            }
        };

        graceHandler.postDelayed(graceRunnable, graceMs);

        // The buy button always shimmers, whatever the layout.
        pulseView(buyButton);

        // Created after every view and listener is ready, with this activity as both context and
        // listener, so its callbacks find the price views already bound.
        billingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        // Each timer, handler and animator is stopped here so none of them touch the views or call
        // finish after destruction.
        super.onDestroy();

        stopRotation();
        cancelGraceTimer();

        if (saleCountdown != null) {
            try {
                saleCountdown.cancel();
            } catch (Exception ignored) {
            }

            saleCountdown = null;
        }

        if (forceCountdown != null) {
            try {
                forceCountdown.cancel();
            } catch (Exception ignored) {
            }

            forceCountdown = null;
        }

        // Passing false removes the bar without the fade.
        dismissForceBar(false);

        if (buyTimeoutHandler != null) {
            buyTimeoutHandler.removeCallbacks(buyTimeoutRunnable);
            buyTimeoutHandler = null;
        }

        // The connection is ended and the field nulled, so a late tap cannot launch a purchase.
        if (billingManager != null) {
            try {
                billingManager.endConnection();
            } catch (Exception ignored) {
            }

            billingManager = null;
        }
    }

    // Deferred-buy state: retried when product details arrive, given up after a timeout.
    private boolean buyPending = false;
    /**
     * Created lazily in onContinue on the main looper, and nulled in onDestroy after its callback
     * is removed.
     */
    private android.os.Handler buyTimeoutHandler;
    /**
     * Runs 8 s after a deferred tap. If the purchase is still pending, it gives up, tells the user
     * billing is unavailable and logs the chosen plan.
     */
    private final Runnable buyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // recoverPendingBuy clears buyPending and removes this callback after a successful
            // launch. This check covers a run that still slips through.
            if (!buyPending) {
                return;
            }

            buyPending = false;

            try {
                Toast.makeText(PromoActivity.this, R.string.paywall_billing_unavailable, Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }

            logEvent2("house_promo_buy_unavailable",
                    singlePlanBundle("plan", yearlySelected ? "yearly" : "lifetime"));
        }
    };

}
