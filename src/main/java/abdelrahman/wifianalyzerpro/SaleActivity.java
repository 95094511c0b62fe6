/*
 * Runs the sale screen, which shows a countdown for the SmartSale window, a one-time price with an
 * optional struck-through regular price and percent saved, two subscription cards, and an
 * auto-scrolling feature carousel. onCreate opens the offer, wires the views, starts the countdown
 * and creates the BillingManager. When billing is ready, onBillingReady asks for four products,
 * and each answer arrives through its own callback, which stores it and refreshes the views on the
 * UI thread. Purchases prefer the sale product over the regular one, and a finished purchase is
 * logged before the activity closes. The carousel timer runs only between onResume and onPause,
 * and the countdown finishes the activity once the window runs out.
 */
package abdelrahman.wifianalyzerpro;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yarolegovich.discretescrollview.DSVScrollConfig;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

/**
 * Sale screen: a countdown for the SmartSale window, the sale price set against the regular price,
 * and yearly and monthly cards. Every purchase goes through BillingManager, and results come back
 * through the BillingUpdatesListener callbacks below.
 */
public class SaleActivity extends AppCompatActivity implements BillingUpdatesListener {

    private TextView countdownText;
    private TextView priceText;
    private TextView originalPriceText;
    private TextView discountText;
    private TextView yearlyPriceText;
    private TextView monthlyPriceText;
    /**
     * Package-private so SaleScrollTask can scroll it from its timer ticks.
     */
    DiscreteScrollView carousel;
    /**
     * Replaced in startCountdown and cancelled in onDestroy, so no tick touches the views after
     * the activity is gone.
     */
    private CountDownTimer countdownTimer;
    /**
     * Null means auto-scroll is stopped; startAutoScroll and stopAutoScroll use this to keep at
     * most one timer alive.
     */
    private Timer autoScrollTimer;

    private BillingManager billingManager;
    /**
     * Set by onPremiumVersionDetails; when present it takes precedence over regularDetails for
     * both the shown price and the purchase.
     */
    private ProductDetails saleDetails;
    /**
     * Set by onLifetimeDetails; it is the fallback product and the reference price for the
     * discount.
     */
    private ProductDetails regularDetails;
    private ProductDetails yearlyDetails;
    private ProductDetails monthlyDetails;
    /**
     * Offer tokens come from the first subscription offer of each product; a card click does
     * nothing until both the details and the token are set.
     */
    private String yearlyOfferToken;
    private String monthlyOfferToken;

    /**
     * Called after either one-time product arrives, so it must cope with only one of them being
     * known yet; the price shows whichever is available.
     */
    private void updatePrices() {
        ProductDetails priceDetails = saleDetails != null ? saleDetails : regularDetails;
        if (priceDetails != null && priceDetails.getOneTimePurchaseOfferDetails() != null) {
            priceText.setText(priceDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }

        int discount = 0;
        if (saleDetails != null && regularDetails != null && saleDetails.getOneTimePurchaseOfferDetails() != null && regularDetails.getOneTimePurchaseOfferDetails() != null) {
            long salePrice = saleDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            long regularPrice = regularDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            // Guards against division by zero and a negative discount; in those cases discount
            // stays 0. Example: sale 2,990,000 micros and regular 5,990,000 micros give (1 -
            // 0.4992) * 100 = 50.08, rounded to 50.
            if (regularPrice > 0 && salePrice > 0 && salePrice < regularPrice) {
                discount = (int) Math.round((1.0 - (double) salePrice / (double) regularPrice) * 100);
            }
        }

        // The struck-through regular price and the save label appear only when the discount
        // reaches SmartSale.baseScoreLimit; otherwise both are hidden.
        if (discount >= SmartSale.baseScoreLimit && regularDetails.getOneTimePurchaseOfferDetails() != null) {
            originalPriceText.setText(regularDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
            originalPriceText.setVisibility(View.VISIBLE);
            // The percent sign is appended here, so the string resource receives a value such as
            // "50%".
            discountText.setText(getString(R.string.sale_save_percent, discount + "%"));
            discountText.setVisibility(View.VISIBLE);
        } else {
            originalPriceText.setVisibility(View.GONE);
            discountText.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both buy buttons; before any one-time product details have arrived a tap does
     * nothing.
     */
    private void purchase() {
        ProductDetails target = saleDetails != null ? saleDetails : regularDetails;
        if (target != null) {
            billingManager.launchPurchaseFlow(target, this);
        }
    }

    /**
     * Six fixed items wrapped in InfiniteScrollAdapter, so the timed scrolling never reaches an
     * end.
     */
    private void setupCarousel() {
        carousel = findViewById(R.id.carousel);

        ArrayList<CarouselItem> items = new ArrayList<>();
        items.add(new CarouselItem(R.drawable.home, getString(R.string.titleSummary)));
        items.add(new CarouselItem(R.drawable.expand, getString(R.string.accesspoints)));
        items.add(new CarouselItem(R.drawable.split, getString(R.string.fixChannels)));
        items.add(new CarouselItem(R.drawable.stopwatch, getString(R.string.histogram)));
        items.add(new CarouselItem(R.drawable.ssid, getString(R.string.addFavorite)));
        items.add(new CarouselItem(R.drawable.noadnew, getString(R.string.miscGeneralSettings)));

        carousel.setAdapter(InfiniteScrollAdapter.wrap(new GridItemAdapter(items)));
        carousel.setItemTransitionTimeMillis(50);

        // A maximum scale of 1f means items are never enlarged above their normal size.
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f).build());

        carousel.setClickable(false);
        // User scrolling is disabled, so only SaleScrollTask moves the carousel.
        carousel.setScrollConfig(DSVScrollConfig.DISABLED);
    }

    /**
     * If SmartSale reports no time left, the screen closes at once instead of showing an expired
     * offer.
     */
    private void startCountdown() {
        long remaining = SmartSale.remainingWindowMillis(this);
        if (remaining <= 0) {
            finish();
            return;
        }

        // Cancels any earlier timer first, so two countdowns never write to countdownText
        // together.
        if (countdownTimer != null) countdownTimer.cancel();
        // Ticks once per second; onFinish ends the SmartSale window before closing the screen.
        countdownTimer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(SmartSale.formatDuration(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                SmartSale.endWindow(SaleActivity.this);
                finish();
            }
        }.start();
    }

    /**
     * The null check stops a second timer from being created by repeated onResume calls. The first
     * tick comes after 500 ms, then every 100 ms, and each tick scrolls 12 px, or about 120 px per
     * second.
     */
    private void startAutoScroll() {
        if (autoScrollTimer == null && carousel != null) {
            autoScrollTimer = new Timer();
            autoScrollTimer.schedule(new SaleScrollTask(this), 500, 100);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and
     * startAutoScroll builds a new one.
     */
    private void stopAutoScroll() {
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When an app restart is needed, super.onCreate is still called, as Activity requires,
        // before the screen closes.
        if (MainActivity.restartApp(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);

        if (ViewLayoutUtils.isTablet(this)) {
            // On tablets the layout is given a width of 560.
            ViewLayoutUtils.setViewWidth(findViewById(R.id.layout), 560);
        }

        // Runs before startCountdown, which closes the screen when SmartSale reports no remaining
        // window.
        SmartSale.tryStartOffer(this, getString(R.string.sh_mode));
        AnalyticsTracker.logProView(getApplicationContext(), "sale", null);

        countdownText = findViewById(R.id.countdown);
        priceText = findViewById(R.id.price);
        originalPriceText = findViewById(R.id.original_price);
        discountText = findViewById(R.id.discount);
        yearlyPriceText = findViewById(R.id.yearly_price);
        monthlyPriceText = findViewById(R.id.monthly_price);

        // ORs the strike-through flag into the existing flags, so other paint flags are kept.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        setupCarousel();

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        View buyButton = findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(v -> purchase());
        // The lifetime button and the main buy button run the same purchase path.
        findViewById(R.id.btn_buy_lifetime).setOnClickListener(v -> purchase());

        findViewById(R.id.yearly_card).setOnClickListener(v -> {
            if (yearlyDetails != null && yearlyOfferToken != null) {
                billingManager.launchOfferPurchaseFlow(yearlyDetails, this, yearlyOfferToken);
            }
        });

        findViewById(R.id.monthly_card).setOnClickListener(v -> {
            if (monthlyDetails != null && monthlyOfferToken != null) {
                billingManager.launchOfferPurchaseFlow(monthlyDetails, this, monthlyOfferToken);
            }
        });

        Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pro_pulse);
        buyButton.startAnimation(pulse);

        // The countdown starts before billing connects, so the timer shows even while prices are
        // still loading.
        startCountdown();
        // Created last; its readiness is reported through onBillingReady, which then queries the
        // products.
        billingManager = new BillingManager(this);
    }

    @Override
    protected void onDestroy() {
        stopAutoScroll();
        // Stops the countdown so onFinish cannot call SmartSale.endWindow and finish on a
        // destroyed activity.
        if (countdownTimer != null) countdownTimer.cancel();
        // Ends the billing connection opened in onCreate.
        if (billingManager != null) billingManager.endConnection();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-scroll stops while the screen is not visible and restarts in onResume.
        stopAutoScroll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAutoScroll();
    }

    // Formatted price of the first pricing phase of the first subscription offer.
    private static String getPrice(ProductDetails details) {
        return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
    }

    @Override
    public void onPremiumVersionDetails(ProductDetails details) {
        saleDetails = details;
        // View changes are posted to the UI thread because nothing here guarantees which thread
        // the billing callback runs on.
        runOnUiThread(this::updatePrices);
    }

    @Override
    public void onLifetimeDetails(ProductDetails details) {
        regularDetails = details;
        runOnUiThread(this::updatePrices);
    }

    @Override
    public void onPromotionalYearDetails(ProductDetails details) {
        // Products without subscription offers are ignored, so getPrice is only reached with a
        // non-empty offer list and the yearly card stays inactive.
        if (details != null && details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            yearlyDetails = details;
            yearlyOfferToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
            runOnUiThread(() -> yearlyPriceText.setText(getPrice(details)));
        }
    }

    @Override
    public void onOneMonthDetails(ProductDetails details) {
        if (details != null && details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            monthlyDetails = details;
            monthlyOfferToken = details.getSubscriptionOfferDetails().get(0).getOfferToken();
            runOnUiThread(() -> monthlyPriceText.setText(getPrice(details)));
        }
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        try {
            Bundle params = new Bundle();
            params.putString("source", "sale");
            params.putString("sale", "1");
            // The product id of the first purchase's first product is added only when both lists
            // are non-null and non-empty.
            if (purchases != null && !purchases.isEmpty() && purchases.get(0).getProducts() != null && !purchases.get(0).getProducts().isEmpty()) {
                params.putString("sku", purchases.get(0).getProducts().get(0));
            }
            // Any exception while logging is swallowed, so the finish call after it always runs.
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("buy_premium", params);
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public void onPurchaseHandled() {
    }

    @Override
    public void onOneYearDetails(ProductDetails details) {
    }

    @Override
    public void onPremiumLifetimeDetails(ProductDetails details) {
    }

    @Override
    public void onWifiAnalyzerPremiumDetails(ProductDetails details) {
    }

    @Override
    public void onBillingReady() {
        // Each query answers through its matching callback above: lifetime, premium version,
        // promotional year and one month.
        billingManager.queryLifetimeDetails();
        billingManager.queryPremiumVersionDetails();
        billingManager.queryPromotionalYearDetails();
        billingManager.queryOneMonthDetails();
    }
}
