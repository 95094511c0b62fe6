/*
 * Shows a bottom sheet that offers a lifetime or a yearly plan and runs the purchase through a
 * BillingManager created only after the sheet is shown. Whether a sale applies is decided once, in
 * the constructor, and that choice fixes which products onBillingReady queries and which product
 * each plan buys. Each product-details callback stores its product, updates the prices on the UI
 * thread and then retries any purchase the user asked for before the details arrived. A handled or
 * restored purchase ends in finishIfPurchased, and dismissing the sheet stops the timers, the
 * retry timeout and the billing connection.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.DSVScrollConfig;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;

import java.util.Timer;

/**
 * Bottom sheet that offers the lifetime or yearly plan without leaving the current screen.
 */
public final class QuickBuyDialog implements BillingUpdatesListener {
  /**
   * Package-private because ScrollTask reads it to post each scroll step to the UI thread.
   */
  final Activity activity;
  private final Runnable onDone;
  private final String source;
  private final boolean onSale;
  private final BottomSheetDialog dialog;

  /**
   * Drives the auto-scroll of itemScroller through ScrollTask; created in startScrollTimer and
   * cancelled in the dismiss listener.
   */
  private Timer scrollTimer;
  /**
   * Package-private so ScrollTask can scroll it.
   */
  DiscreteScrollView itemScroller;

  private View lifetimeOption;
  private View yearlyOption;
  private View countdownRow;
  private TextView countdownText;
  private TextView primaryPrice;
  private TextView originalPrice;
  private TextView salePrice;
  private TextView discountBadge;
  private TextView planLabel;
  private TextView buyButton;
  private ImageView lifetimeIcon;
  private ImageView yearlyIcon;
  private BillingManager billing;
  private CountDownTimer saleTimer;

  /**
   * Yearly is preselected, but showDialog switches to lifetime when a sale is on.
   */
  private boolean yearlySelected = true;
  /**
   * Set once in finishIfPurchased so that dismissing the sheet and running onDone happen at most
   * once, even when both the handled and the restored callbacks arrive.
   */
  private boolean purchased = false;
  /**
   * Filled by the details callbacks; launchPurchaseFlow reads whichever of these match the
   * selected plan and the sale mode.
   */
  private ProductDetails lifetimeDetails;
  private ProductDetails standardYearlyDetails;
  private ProductDetails saleYearlyDetails;
  private ProductDetails saleOfferDetails;
  /**
   * Offer tokens paired with standardYearlyDetails and saleOfferDetails; a yearly purchase cannot
   * launch without the matching token.
   */
  private String standardOfferToken;
  private String saleOfferToken;

  /**
   * True while a Continue tap is waiting for the details it needs; cleared by
   * recoverPendingPurchase or by the timeout.
   */
  private boolean pendingPurchase = false;
  private Handler retryHandler;
  /**
   * Timeout posted 8 s after a deferred tap; if the purchase is still pending it gives up with a
   * toast and an event, and because it clears the flag, details that arrive later no longer start
   * the flow.
   */
  private final Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      if (!pendingPurchase) return;
      pendingPurchase = false;
      try {
        Toast.makeText(activity, R.string.quickbuy_buy_unavailable, Toast.LENGTH_LONG).show();
      } catch (Exception ignored) {}
      logFirebaseEvent("quickbuy_buy_unavailable", "plan", yearlySelected ? "yearly" : "lifetime");
    }
  };

  /**
   * Any exception while starting the sale offer counts as no sale, so onSale is always decided
   * here and never changes afterwards.
   */
  private QuickBuyDialog(Activity activity, Runnable onDone, String source) {
    this.activity = activity;
    this.onDone = onDone;
    this.source = source;
    this.dialog = new BottomSheetDialog(activity);
    boolean sale;
    try {
      sale = SmartSale.tryStartOffer(activity, activity.getString(R.string.quickbuy_sale_id));
    } catch (Exception e) { sale = false; }
    this.onSale = sale;
  }

  /**
   * Layers a shimmer, sized from 2 and 11 times the display density, over the view's current
   * background, or over a transparent one when it has none. The shimmer first runs after 900 ms
   * and then every 5 s, and it stops rescheduling once the view is no longer shown.
   */
  private void pulseBorder(View v) {
    try {
      float d = activity.getResources().getDisplayMetrics().density;
      final ProActivity.ShimmerDrawable shimmer =
          new ProActivity.ShimmerDrawable(2 * d, 11 * d);
      android.graphics.drawable.Drawable bg = v.getBackground();
      if (bg == null) bg = new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT);
      v.setBackground(new android.graphics.drawable.LayerDrawable(
          new android.graphics.drawable.Drawable[]{bg, shimmer}));
      final Handler h = new Handler(Looper.getMainLooper());
      h.postDelayed(new Runnable() {
        @Override public void run() {
          if (v.isShown()) {
            shimmer.startShimmer();
            h.postDelayed(this, 5000);
          }
        }
      }, 900);
    } catch (Throwable ignored) { }
  }

  /**
   * The primary price is the one-time price of saleYearlyDetails, or of lifetimeDetails when that
   * is missing. The discount is the sale price relative to the lifetime price: 4,990,000 against
   * 9,990,000 micros gives round((1 − 0.4995) × 100) = 50 %.
   */
  private void updatePrices() {
    ProductDetails offer = saleYearlyDetails;
    if (offer == null) offer = lifetimeDetails;
    if (offer != null && offer.getOneTimePurchaseOfferDetails() != null)
      primaryPrice.setText(offer.getOneTimePurchaseOfferDetails().getFormattedPrice());

    int discount = 0;
    if (saleYearlyDetails != null && lifetimeDetails != null &&
        saleYearlyDetails.getOneTimePurchaseOfferDetails() != null && lifetimeDetails.getOneTimePurchaseOfferDetails() != null) {
      long sale = saleYearlyDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
      long regular = lifetimeDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
      if (regular > 0 && sale > 0 && sale < regular)
        discount = (int) Math.round((1.0 - (double) sale / (double) regular) * 100.0);
    }

    // The discount stays 0 unless both prices are known and the sale price is lower, so the else
    // branch hides the struck-through price and the badge. They are shown only when the discount
    // reaches SmartSale.baseScoreLimit.
    if (discount >= SmartSale.baseScoreLimit && lifetimeDetails.getOneTimePurchaseOfferDetails() != null) {
      if (originalPrice != null) {
        originalPrice.setText(lifetimeDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        originalPrice.setVisibility(View.VISIBLE);
      }
      if (discountBadge != null) {
        String label = activity.getString(R.string.quickbuy_discount_off, discount + "%");
        discountBadge.setText(label);
        discountBadge.setVisibility(View.VISIBLE);
      }
    } else {
      if (originalPrice != null) originalPrice.setVisibility(View.GONE);
      if (discountBadge != null) discountBadge.setVisibility(View.GONE);
    }
  }

  /**
   * Called after each details callback on the UI thread; once enough details exist to launch the
   * flow, it clears the pending state and cancels the timeout.
   */
  private void recoverPendingPurchase() {
    if (pendingPurchase && launchPurchaseFlow()) {
      pendingPurchase = false;
      if (retryHandler != null) retryHandler.removeCallbacks(retryRunnable);
      logFirebaseEvent("quickbuy_buy_recovered", "plan", yearlySelected ? "yearly" : "lifetime");
    }
  }

  /**
   * Returns true only when a flow was actually launched, and false means the caller should defer.
   * On sale, yearly needs the promotional subscription details and their token; otherwise yearly
   * needs the standard details and the token of their yearly offer. Lifetime buys
   * saleYearlyDetails when on sale and loaded, and lifetimeDetails in every other case.
   */
  private boolean launchPurchaseFlow() {
    if (billing == null) return false;
    if (yearlySelected) {
      if (onSale) {
        if (saleOfferDetails != null && saleOfferToken != null) {
          billing.launchOfferPurchaseFlow(saleOfferDetails, activity, saleOfferToken);
          return true;
        }
      } else if (standardYearlyDetails != null && standardOfferToken != null) {
        billing.launchOfferPurchaseFlow(standardYearlyDetails, activity, standardOfferToken);
        return true;
      }
      return false;
    }
    ProductDetails offer = onSale && saleYearlyDetails != null ? saleYearlyDetails : lifetimeDetails;
    if (offer != null) {
      billing.launchPurchaseFlow(offer, activity);
      return true;
    }
    return false;
  }

  /**
   * Removing the callback before posting it again makes repeated taps restart a single 8 s window
   * rather than stack several timeouts.
   */
  private void onContinueClicked() {
    try {
      logFirebaseEvent("quickbuy_continue", "plan", yearlySelected ? "yearly" : "lifetime");
      if (!launchPurchaseFlow()) {
        pendingPurchase = true;
        logFirebaseEvent("quickbuy_buy_deferred", "plan", yearlySelected ? "yearly" : "lifetime");
        try { Toast.makeText(activity, R.string.quickbuy_buy_deferred, Toast.LENGTH_SHORT).show(); }
        catch (Exception ignored) {}
        if (retryHandler == null) retryHandler = new Handler(Looper.getMainLooper());
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler.postDelayed(retryRunnable, 8000);
      }
    } catch (Exception ignored) { }
  }

  /**
   * Returns early after the first run, after dismissal (billing is then null), or when billing
   * reports itself unavailable. Otherwise it reloads the premium cache, dismisses the sheet, and
   * runs onDone, or recreates the activity when no callback was given.
   */
  private void finishIfPurchased() {
    if (purchased || billing == null || !billing.isBillingAvailable()) return;
    purchased = true;
    try {
      if (MainActivity.billingHelper != null) MainActivity.billingHelper.reloadPremiumCache();
    } catch (Exception ignored) { }
    try { dialog.dismiss(); } catch (Exception ignored) { }
    try {
      if (onDone != null) onDone.run();
      else activity.recreate();
    } catch (Exception ignored) { }
  }

  /**
   * Views are bound before listeners and selectPlan use them, and BillingManager is created last
   * so that its callbacks find every view in place.
   */
  private void showDialog() {
    View root = activity.getLayoutInflater().inflate(R.layout.layout_quickbuy_dialog, null);
    dialog.setContentView(root);

    // The design_bottom_sheet container gets a transparent background, and on tablets it gets a
    // fixed width of 560.
    View scrim = dialog.findViewById(R.id.design_bottom_sheet);
    if (scrim != null) {
      scrim.setBackgroundColor(Color.TRANSPARENT);
      if (ViewLayoutUtils.isTablet(activity))
        ViewLayoutUtils.setViewWidth(scrim, 560);
    }

    TextView title = root.findViewById(R.id.quickbuy_title);
    if (title != null) title.setText(getTitleRes(activity));

    lifetimeOption = root.findViewById(R.id.quickbuy_price);
    yearlyOption = root.findViewById(R.id.quickbuy_sub_button);
    lifetimeIcon = root.findViewById(R.id.quickbuy_price_icon);
    yearlyIcon = root.findViewById(R.id.quickbuy_sub_icon);
    primaryPrice = root.findViewById(R.id.quickbuy_price_text);
    originalPrice = root.findViewById(R.id.quickbuy_original_price);
    salePrice = root.findViewById(R.id.quickbuy_sub_price_text);
    buyButton = root.findViewById(R.id.quickbuy_buy_button);
    countdownRow = root.findViewById(R.id.quickbuy_countdown_row);
    discountBadge = root.findViewById(R.id.quickbuy_discount_badge);
    countdownText = root.findViewById(R.id.quickbuy_countdown_text);
    planLabel = root.findViewById(R.id.quickbuy_plan_label);
    TextView restore = root.findViewById(R.id.quickbuy_restore);
    TextView seeAll = root.findViewById(R.id.quickbuy_see_all);
    // Adds strike-through to the original price, keeping the flags already set.
    if (originalPrice != null)
      originalPrice.setPaintFlags(originalPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

    lifetimeOption.setOnClickListener(v -> { selectPlan(false); logFirebaseEvent("quickbuy_plan_selected", "plan", "lifetime"); });
    yearlyOption.setOnClickListener(v -> { selectPlan(true); logFirebaseEvent("quickbuy_plan_selected", "plan", "yearly"); });
    buyButton.setOnClickListener(v -> onContinueClicked());
    restore.setOnClickListener(v -> {
      try {
        logSimpleEvent("quickbuy_restore");
        Toast.makeText(activity, R.string.pro_restore_started, Toast.LENGTH_SHORT).show();
        if (billing != null) billing.refreshPurchases();
      } catch (Exception ignored) { }
    });
    seeAll.setOnClickListener(v -> {
      try {
        logSimpleEvent("quickbuy_see_all");
        dialog.dismiss();
        activity.startActivity(new Intent(activity, ProActivity.class).putExtra("pro_source", "quickbuy_see_all"));
        // Without a callback and outside MainActivity, the calling screen is finished, leaving
        // ProActivity in its place.
        if (onDone == null && !(activity instanceof MainActivity)) activity.finish();
      } catch (Exception ignored) { }
    });

    setupScroller(root);

    // On sale the countdown and the sale button label are shown, and lifetime is preselected
    // instead of yearly.
    if (onSale) {
      if (countdownRow != null) countdownRow.setVisibility(View.VISIBLE);
      try { buyButton.setText(R.string.quickbuy_buy_button_sale); } catch (Exception ignored) { }
      startCountdown();
      selectPlan(false);
    }

    try { SmartSale.recordScoreEvent(activity, "pro_view"); } catch (Exception ignored) { }
    AnalyticsTracker.logProView(activity.getApplicationContext(),
        source != null ? source : "gate_quickbuy", getToolName(activity));
    logFirebaseEvent("quickbuy_shown", "sale", onSale ? "1" : "0");
    pulseBorder(buyButton);

    // Skipping the collapsed state and setting state 3, which is STATE_EXPANDED, opens the sheet
    // fully expanded.
    dialog.setOnShowListener(d -> {
      try {
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(3);
      } catch (Exception ignored) { }
    });
    // Nulling billing here also makes launchPurchaseFlow and finishIfPurchased do nothing for
    // callbacks that arrive after the sheet is dismissed.
    dialog.setOnDismissListener(d -> {
      logFirebaseEvent("quickbuy_dismissed", "purchased", purchased ? "1" : "0");
      stopScrollTimer();
      if (saleTimer != null) { try { saleTimer.cancel(); } catch (Exception ignored) { } saleTimer = null; }
      if (retryHandler != null) { retryHandler.removeCallbacks(retryRunnable); retryHandler = null; }
      if (billing != null) {
        try { billing.endConnection(); } catch (Exception ignored) { }
        billing = null;
      }
    });
    dialog.show();
    startScrollTimer();
    billing = new BillingManager(activity, this);
  }

  private void logSimpleEvent(String name) {
    logFirebaseEvent(name, null, null);
  }

  /**
   * Every event carries the tool name derived from the activity class and the source when one was
   * given, plus at most one extra key and value.
   */
  private void logFirebaseEvent(String name, String key, String value) {
    try {
      Bundle b = new Bundle();
      b.putString("tool", getToolName(activity));
      if (source != null) b.putString("source", source);
      if (key != null) b.putString(key, value);
      FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent(name, b);
    } catch (Exception ignored) { }
  }

  /**
   * Swaps the backgrounds and radio icons between the two options and briefly scales the chosen
   * one from 0.985 to 1 over 150 ms.
   */
  private void selectPlan(boolean yearly) {
    yearlySelected = yearly;
    if (planLabel != null) planLabel.setText(yearly
        ? R.string.quickbuy_plan_label_yearly : R.string.quickbuy_plan_label_lifetime);
    yearlyOption.setBackgroundResource(yearly ? R.drawable.bg_quickbuy_primary : R.drawable.bg_quickbuy_card);
    lifetimeOption.setBackgroundResource(yearly ? R.drawable.bg_quickbuy_card : R.drawable.bg_quickbuy_primary);
    yearlyIcon.setImageResource(yearly ? R.drawable.circle_fill : R.drawable.ic_radio_button_unchecked_black_24dp);
    lifetimeIcon.setImageResource(yearly ? R.drawable.ic_radio_button_unchecked_black_24dp : R.drawable.circle_fill);
    View selected = yearly ? yearlyOption : lifetimeOption;
    selected.setScaleX(0.985f);
    selected.setScaleY(0.985f);
    selected.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
  }

  /**
   * The six feature cards are wrapped in an InfiniteScrollAdapter so that the timed scrolling
   * never reaches an end. With clicks and user scrolling disabled, the only movement comes from
   * ScrollTask.
   */
  private void setupScroller(View root) {
    try {
      itemScroller = root.findViewById(R.id.quickbuy_item_scroller);
      if (itemScroller == null) return;
      java.util.ArrayList<CarouselItem> items = new java.util.ArrayList<>();
      items.add(new CarouselItem(R.drawable.ic_perm_scan_wifi_black_24dp, activity.getString(R.string.wifi_scanner_title)));
      items.add(new CarouselItem(R.drawable.ic_equalizer_black_24dp, activity.getString(R.string.item_channel_graph)));
      items.add(new CarouselItem(R.drawable.ic_router_black_24dp, activity.getString(R.string.router_admin_title)));
      items.add(new CarouselItem(R.drawable.ic_radar_black_24dp, activity.getString(R.string.item_signal_strength)));
      items.add(new CarouselItem(R.drawable.ic_vpn_key_black_24dp, activity.getString(R.string.ai_security_audit)));
      items.add(new CarouselItem(R.drawable.ic_bar_chart_black_24dp, activity.getString(R.string.item_speed_test)));
      itemScroller.setAdapter(InfiniteScrollAdapter.wrap(new GridItemAdapter(items, R.layout.pro_grid_card)));
      itemScroller.setItemTransitionTimeMillis(50);
      DiscreteScrollView ds = itemScroller;
      itemScroller.setItemTransformer(new CardPageTransformer(ds, 12, 12, 0.78f, 0.5f));
      itemScroller.setClickable(false);
      itemScroller.setScrollConfig(DSVScrollConfig.DISABLED);
    } catch (Throwable ignored) { }
  }

  public static void open(Activity activity) {
    openWithSource(activity, null, null);
  }

  public static void openWithCallback(Activity activity, Runnable onDone) {
    openWithSource(activity, onDone, null);
  }

  /**
   * If building or showing the sheet throws, it falls back to opening ProActivity, finishing the
   * caller under the same rule as See all.
   */
  public static void openWithSource(Activity activity, Runnable onDone, String source) {
    try {
      new QuickBuyDialog(activity, onDone, source).showDialog();
    } catch (Throwable t) {
      try {
        activity.startActivity(new Intent(activity, ProActivity.class));
        if (onDone == null && !(activity instanceof MainActivity)) activity.finish();
      } catch (Exception ignored) { }
    }
  }

  /**
   * A zero or negative remaining window hides the countdown row. Otherwise the text updates once a
   * second, and when the timer finishes the sale window is ended and the sheet is dismissed.
   */
  private void startCountdown() {
    try {
      long remaining = SmartSale.remainingWindowMillis(activity);
      if (remaining <= 0) {
        if (countdownRow != null) countdownRow.setVisibility(View.GONE);
        return;
      }
      // Cancels any earlier timer so that only one countdown updates the text.
      if (saleTimer != null) saleTimer.cancel();
      saleTimer = new CountDownTimer(remaining, 1000) {
        @Override public void onFinish() {
          try {
            SmartSale.endWindow(activity);
          } catch (Exception ignored) { }
          try {
            dialog.dismiss();
          } catch (Exception ignored) { }
        }
        @Override public void onTick(long millisUntilFinished) {
          if (countdownText != null)
            countdownText.setText(SmartSale.formatDuration(millisUntilFinished));
        }
      }.start();
    } catch (Throwable ignored) { }
  }

  /**
   * Does nothing when a timer already runs or there is no scroller. The first tick comes after 500
   * ms and the next ones every 100 ms, and with 12 px per ScrollTask tick this is about 120 px per
   * second.
   */
  private void startScrollTimer() {
    if (scrollTimer != null || itemScroller == null) return;
    try {
      scrollTimer = new Timer();
      scrollTimer.schedule(new ScrollTask(this), 500, 100);
    } catch (Throwable ignored) { }
  }

  private void stopScrollTimer() {
    if (scrollTimer != null) {
      try {
        scrollTimer.cancel();
        scrollTimer.purge();
      } catch (Exception ignored) { }
      scrollTimer = null;
    }
  }

  /**
   * Takes the first pricing phase of the first subscription offer; it throws on empty lists, and
   * its caller catches that.
   */
  private static String getFirstOfferPrice(ProductDetails offer) {
    return offer.getSubscriptionOfferDetails()
        .get(0)
        .getPricingPhases()
        .getPricingPhaseList()
        .get(0)
        .getFormattedPrice();
  }

  /**
   * Matches substrings of the activity's simple class name in a fixed order, so the first match
   * wins and anything else gets the default title.
   */
  private static int getTitleRes(Activity activity) {
    String name = activity.getClass().getSimpleName();
    if (name.contains("SpeedTest")) return R.string.quickbuy_title_speed;
    if (name.contains("Whois")) return R.string.quickbuy_title_whois;
    if (name.contains("SignalTracker")) return R.string.quickbuy_title_signal;
    if (name.contains("Diagnostics")) return R.string.quickbuy_title_diag;
    if (name.contains("AdvancedSettings")) return R.string.quickbuy_title_advanced;
    if (name.contains("AiAnalysis")) return R.string.quickbuy_title_ai;
    return R.string.quickbuy_title_default;
  }

  /**
   * Uses the same matching order as getTitleRes so that the analytics tool name lines up with the
   * title shown.
   */
  private static String getToolName(Activity activity) {
    String name = activity.getClass().getSimpleName();
    if (name.contains("SpeedTest")) return "speed";
    if (name.contains("Whois")) return "whois";
    if (name.contains("SignalTracker")) return "signal";
    if (name.contains("Diagnostics")) return "diag";
    if (name.contains("AdvancedSettings")) return "advanced";
    if (name.contains("AiAnalysis")) return "ai";
    return "other";
  }

  /**
   * The lifetime product is always queried. On sale the premium-version and promotional-year
   * products are added, and otherwise the standard subscription is.
   */
  @Override public void onBillingReady() {
    try {
      billing.queryLifetimeDetails();
      if (onSale) {
        billing.queryPremiumVersionDetails();
        billing.queryPromotionalYearDetails();
      } else {
        billing.queryWifiAnalyzerPremiumDetails();
      }
    } catch (Exception ignored) { }
  }

  /**
   * Billing callbacks may arrive off the UI thread, so finishing is posted to it.
   */
  @Override public void onPurchaseHandled() {
    activity.runOnUiThread(this::finishIfPurchased);
  }

  @Override public void onPremiumLifetimeDetails(ProductDetails details) {}

  /**
   * Ignored when not on sale; the product is kept as saleYearlyDetails, which updatePrices reads
   * as a one-time price.
   */
  @Override public void onPremiumVersionDetails(ProductDetails details) {
    if (!onSale || details == null) return;
    saleYearlyDetails = details;
    activity.runOnUiThread(() -> {
      try { updatePrices(); } catch (Exception ignored) { }
      recoverPendingPurchase();
    });
  }

  @Override public void onOneMonthDetails(ProductDetails details) {}

  /**
   * On sale the discount is recomputed with the new lifetime price; otherwise the lifetime price
   * goes straight into the primary price.
   */
  @Override public void onLifetimeDetails(ProductDetails details) {
    if (details == null) return;
    lifetimeDetails = details;
    activity.runOnUiThread(() -> {
      try {
        if (onSale) updatePrices();
        else primaryPrice.setText(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
      } catch (Exception ignored) { }
      recoverPendingPurchase();
    });
  }

  @Override public void onOneYearDetails(ProductDetails details) {}

  /**
   * Logs the purchase with a source taken from the caller, else from a recent AI upsell tap, else
   * the default, and the first product of the first purchase as its SKU. The Restore button's
   * refreshPurchases can also end here.
   */
  @Override public void onPurchasesRestored(java.util.List purchases) {
    try {
      Bundle b = new Bundle();
      boolean attributed = false;
      try { attributed = AiUpsellAttribution.wasRecentlyTapped(activity); } catch (Exception ignored) { }
      String route = source != null ? source : (attributed ? "ai_analysis" : "gate_quickbuy");
      b.putString("source", route);
      b.putString("sale", onSale ? "1" : "0");
      if (purchases != null && !purchases.isEmpty()) {
        Object first = purchases.get(0);
        java.util.List<String> skus = ((Purchase) first).getProducts();
        if (skus != null && !skus.isEmpty()) b.putString("sku", skus.get(0));
      }
      FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("buy_premium", b);
    } catch (Exception ignored) { }
    activity.runOnUiThread(this::finishIfPurchased);
  }

  /**
   * Ignored when on sale. Offers are scanned in order, and the last one whose first-phase billing
   * period contains "P1" and ends in "Y", such as "P1Y", supplies both the token and the yearly
   * price.
   */
  @Override public void onWifiAnalyzerPremiumDetails(ProductDetails details) {
    if (onSale || details == null) return;
    standardYearlyDetails = details;
    activity.runOnUiThread(() -> {
      try {
        String yearlyPrice = null;
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
          ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
          String period = phase.getBillingPeriod();
          if (period != null && period.contains("P1") && period.endsWith("Y")) {
            standardOfferToken = offer.getOfferToken();
            yearlyPrice = phase.getFormattedPrice();
          }
        }
        if (yearlyPrice != null) salePrice.setText(yearlyPrice);
      } catch (Exception ignored) { }
      recoverPendingPurchase();
    });
  }

  /**
   * Needs at least one subscription offer; the first offer supplies both the sale token and the
   * displayed price.
   */
  @Override public void onPromotionalYearDetails(ProductDetails details) {
    if (!onSale || details == null || details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) return;
    saleOfferDetails = details;
    saleOfferToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
    activity.runOnUiThread(() -> {
      try { salePrice.setText(getFirstOfferPrice(details)); } catch (Exception ignored) { }
      recoverPendingPurchase();
    });
  }

}
