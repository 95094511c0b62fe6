/*
 * Runs the paywall screen: it lays out subscription and one-time purchase cards, asks the billing
 * manager for six products once billing is ready, and fills each card as that product's details
 * arrive through the listener callbacks. Which product backs a card depends on flags read from
 * MainActivity and on whether the trial countdown is running. The click listeners test the same
 * flags, so a tap buys what the card shows. A handled purchase is logged with its attribution
 * source, may open a redirected feature, and closes the screen. While resumed, a timer nudges the
 * feature carousel sideways and, when enabled, a handler loop sweeps a shimmer across the visible
 * price cards in turn.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yarolegovich.discretescrollview.DSVScrollConfig;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProActivity extends Activity implements BillingUpdatesListener {
    /**
     * Feature slides for the carousel, filled by populateCarouselItems before the adapter is built
     * from this list.
     */
    ArrayList carouselItems = new ArrayList();
    BillingManager billingManager;

    LinearLayout basicTierLayout, plusTierLayout, proTierLayout, eliteTierLayout;
    RelativeLayout tierFooterLayout;
    RelativeLayout bannerLayout, freeBannerLayout, premiumBannerLayout;
    ImageView closeButton;
    TextView trialCountdownText;
    /**
     * Holds the moment the countdown was set up; used only to work out the time left until
     * MainActivity.finishMillis.
     */
    Calendar trialEndCalendar;
    /**
     * Set true on each countdown tick and false in onFinish. The price callbacks and click
     * listeners read it to decide which product fills and backs the two offer layouts.
     */
    boolean isTrialActive;

    /**
     * Static, so it outlives this activity; set once a purchase result is handled here.
     */
    static boolean purchaseCompleted;

    /**
     * Chosen once in onCreate as gate, ai, an intent extra or other, and reused as the analytics
     * source when a purchase comes back.
     */
    private String purchaseSource;

// Offer Variables
    boolean hasMonthlyOffer;
    /**
     * Each has-flag is set together with its ProductDetails in the matching callback, and click
     * listeners test both before launching a purchase.
     */
    ProductDetails monthlyOffer;
    boolean hasLifetimeOffer;
    ProductDetails lifetimeOffer;
    boolean hasPrimaryOffer;
    ProductDetails primaryOffer;
    boolean hasSecondaryOffer;
    ProductDetails secondaryOffer;
    boolean hasYearlyOffers;

    // Plan offer variables
    boolean hasPlanOffer;
    ProductDetails planOffer;

    /**
     * The monthly and yearly price and token fields are filled from the offers of the subscription
     * product. The tokens are what launchOfferPurchaseFlow receives for the monthly and yearly
     * cards.
     */
    String monthlyPrice;
    String yearlyPrice;
    String monthlyToken;
    String yearlyToken;
    ProductDetails subsProduct;

    // UI Components
    TextView monthlyPriceText, yearlyPriceText, primaryPriceText, secondaryPriceText, primaryOfferText, primaryBannerText;
    RelativeLayout monthlyCard, yearlyCard, primaryCard, primaryOfferLayout, secondaryOfferLayout, primaryBannerLayout, lifetimeOfferLayout;

    private DiscreteScrollView planCarousel;
    private GridItemAdapter carouselAdapter;

    /**
     * Non-null only while the auto-scroll is scheduled. It is dropped on stop because a cancelled
     * Timer cannot accept new tasks.
     */
    Timer carouselTimer;
    boolean isCarouselRunning;

    // Fields for shimmer rotation
    private Handler mainHandler;
    /**
     * Built by initRotationCards and null before that, in which case the rotation tasks return
     * without rescheduling themselves.
     */
    private List primaryRotationCards;
    private List secondaryRotationCards;
    /**
     * Filled by addShimmerEffect. The rotation tasks look up a card here to start its sweep, and
     * stopCardRotation stops every entry.
     */
    private final Map shimmerByView = new HashMap(); // view → shimmer drawable
    /**
     * Position of the next card to sweep in each rotation list; startCardRotation resets both to
     * 0.
     */
    private int primaryRotationIndex = 0;
    private int secondaryRotationIndex = 0;
    /**
     * Copied from MainActivity.showProGlow in onCreate. Every rotation call is gated on it, so
     * mainHandler is only used after initRotationCards has created it.
     */
    private boolean isPremiumEnabled = false;

    /**
     * Fully qualified class name taken from MainActivity.pendingRedirect when it is recent enough;
     * it is opened after a purchase.
     */
    private String redirectActivityName = null;

    /**
     * Turns milliseconds into h:mm:ss and drops leading parts that are zero. Hours are neither
     * padded nor capped.
     */
    private String formatCountdown(long remaining) {
        long seconds = remaining / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (minutes > 60) minutes = minutes - 60;
        long secs = seconds % 60;

        // secs is always below 60, so the string has one or two digits, and a single digit gets a
        // leading zero: 5 becomes "05".
        String secStr = Long.toString((int) secs);
        if (secStr.length() >= 2) secStr = secStr.substring(0, 2);
        else secStr = "0" + secStr;

        String minStr = Long.toString(minutes);
        if (minStr.length() >= 2) minStr = minStr.substring(0, 2);
        else minStr = "0" + minStr;

        // Example: 3,725,000 ms gives seconds 3725, hours 1, minutes 2, secs 5, so the result is
        // "1:02:05".
        String full = hours + ":" + minStr + ":" + secStr;
        // With no hours only minutes:seconds is returned, so 65,000 ms gives "1:05". With no
        // minutes either, only the padded seconds are returned, so 9,000 ms gives "09".
        if (hours == 0) {
            if (minutes == 0) return "" + secStr;
            else return minutes + ":" + secStr;
        } else {
            return full;
        }
    }

    /**
     * Draws a moving diagonal band of light over a card and is used as the top layer of a
     * LayerDrawable. The band shows only while the animator runs, because shimmerAlpha gates every
     * draw.
     */
    public static class ShimmerDrawable extends android.graphics.drawable.Drawable {
        private final android.graphics.Paint shimmerPaint = new android.graphics.Paint();
        private final android.graphics.Matrix shimmerMatrix = new android.graphics.Matrix();
        private android.animation.ValueAnimator shimmerAnimator;
        private int viewWidth = 0;
        private int viewHeight = 0;
        private float shimmerAlpha = 0f;
        /**
         * Both the inset and the corner radius are in pixels. They shrink the rounded rectangle
         * the band is clipped to inside the bounds.
         */
        private final float inset;
        private final float cornerRadius;
        private final android.graphics.RectF shimmerRect = new android.graphics.RectF();

        public ShimmerDrawable(float inset, float cornerRadius) {
            this.inset = inset;
            this.cornerRadius = cornerRadius;
            shimmerPaint.setStyle(android.graphics.Paint.Style.FILL);
            shimmerPaint.setAntiAlias(true);
        }

        private void updateGradient() {
            // Needs real bounds. Before the first onBoundsChange there is no shader, so draw
            // paints nothing.
            if (viewWidth <= 0 || viewHeight <= 0) return;
            // The gradient runs corner to corner and is transparent outside 35% to 65% of the
            // diagonal, brightest at the midpoint. CLAMP keeps the area past both ends
            // transparent, so only the band shows once it is shifted.
            android.graphics.LinearGradient gradient = new android.graphics.LinearGradient(
                    0, 0, viewWidth, viewHeight,
                    new int[]{0, 0xA0FFFFFF, 0},
                    new float[]{0.35f, 0.5f, 0.65f},
                    android.graphics.Shader.TileMode.CLAMP
            );
            shimmerPaint.setShader(gradient);
        }

        public void startShimmer() {
            // Only one sweep runs at a time; calls made during a running sweep are ignored.
            if (shimmerAnimator != null && shimmerAnimator.isRunning()) return;
            // With zero width the shift would always be zero, so nothing starts until layout. The
            // rotation simply tries again on its next pass.
            if (viewWidth <= 0) return;

            // Moving from -1.5 to 1.5 widths carries the band from fully off the left edge to
            // fully off the right. With a 200 px width the shader starts shifted by -300 px and
            // ends at +300 px.
            shimmerAnimator = android.animation.ValueAnimator.ofFloat(-1.5f, 1.5f);
            shimmerAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
            shimmerAnimator.setDuration(1200);
            shimmerAnimator.addUpdateListener(animation -> {
                float t = (float) animation.getAnimatedValue();
                shimmerMatrix.reset();
                // Only the shader's local matrix changes per frame; the gradient itself is not
                // rebuilt.
                shimmerMatrix.setTranslate(t * viewWidth, 0);
                if (shimmerPaint.getShader() != null) {
                    shimmerPaint.getShader().setLocalMatrix(shimmerMatrix);
                }
                invalidateSelf();
            });
            shimmerAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {
                    shimmerAlpha = 1f;
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // Hides the band after the sweep and invalidates so the last frame is erased.
                    shimmerAlpha = 0f;
                    invalidateSelf();
                }
            });
            shimmerAnimator.start();
        }

        public void stopShimmer() {
            if (shimmerAnimator != null) shimmerAnimator.cancel();
            // Cleared here as well, so the band disappears even when no animator was ever created.
            shimmerAlpha = 0f;
            invalidateSelf();
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            if (shimmerPaint.getShader() == null || shimmerAlpha <= 0f) return;
            android.graphics.Rect bounds = getBounds();
            // When the bounds are no larger than twice the inset, the inset rectangle would be
            // empty or inverted, so the whole bounds are filled instead.
            if (bounds.width() <= inset * 2 || bounds.height() <= inset * 2) {
                canvas.drawRect(getBounds(), shimmerPaint);
                return;
            }
            shimmerRect.set(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            canvas.drawRoundRect(shimmerRect, cornerRadius, cornerRadius, shimmerPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            shimmerPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            super.onBoundsChange(bounds);
            viewWidth = bounds.width();
            viewHeight = bounds.height();
            updateGradient();
        }
    }

    /**
     * Layers the card's current background, or a transparent one if it has none, under a new
     * ShimmerDrawable, so the sweep draws over the existing look. The inset of 2 and radius of 10
     * are scaled by display density, so density 3 gives a 6 px inset and a 30 px radius.
     */
    private void addShimmerEffect(RelativeLayout card) {
        if (card == null) return;
        float inset = 2f * getResources().getDisplayMetrics().density;
        float cr = 10f * getResources().getDisplayMetrics().density;
        ShimmerDrawable shimmerDrawable = new ShimmerDrawable(inset, cr);
        android.graphics.drawable.Drawable originalBg = card.getBackground();
        if (originalBg == null) {
            originalBg = new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT);
        }
        android.graphics.drawable.LayerDrawable layered =
                new android.graphics.drawable.LayerDrawable(
                        new android.graphics.drawable.Drawable[]{originalBg, shimmerDrawable}
                );
        card.setBackground(layered);
        shimmerByView.put(card, shimmerDrawable);
    }

    /**
     * Must run after the card fields have been looked up, since it copies them into the lists. It
     * also creates mainHandler, which startCardRotation and both tasks need.
     */
    private void initRotationCards() {
        mainHandler = new Handler(Looper.getMainLooper());
        primaryRotationCards = new ArrayList(Arrays.asList(monthlyCard, yearlyCard, primaryCard));
        secondaryRotationCards = new ArrayList(Arrays.asList(primaryOfferLayout, secondaryOfferLayout));
        for (RelativeLayout card : (List<RelativeLayout>) primaryRotationCards) addShimmerEffect(card);
        for (RelativeLayout card : (List<RelativeLayout>) secondaryRotationCards) addShimmerEffect(card);
    }

    /**
     * Sweeps the primary cards one after another and reposts itself. With three cards, sweeps
     * start at 0, 1200 and 2400 ms, and the first card is swept again at 8400 ms.
     */
    private final Runnable primaryRotationTask = new Runnable() {
        @Override
        public void run() {
            if (primaryRotationCards == null || primaryRotationCards.isEmpty()) return;
            RelativeLayout card = (RelativeLayout) primaryRotationCards.get(primaryRotationIndex);
            // A hidden card is skipped but still takes its slot in the cycle.
            if (card != null && card.isShown()) {
                ShimmerDrawable d = (ShimmerDrawable) shimmerByView.get(card);
                if (d != null) d.startShimmer();
            }
            primaryRotationIndex = (primaryRotationIndex + 1) % primaryRotationCards.size();
            // The 1200 ms step matches the sweep duration, so each sweep begins as the previous
            // one ends. The wrap back to index 0 adds a 6000 ms pause.
            long next = (primaryRotationIndex == 0) ? 6000L : 1200L;
            mainHandler.postDelayed(this, next);
        }
    };

    /**
     * Same loop over the two secondary layouts: sweeps at 0 and 1200 ms, then the first layout
     * again at 7200 ms.
     */
    private final Runnable secondaryRotationTask = new Runnable() {
        @Override
        public void run() {
            if (secondaryRotationCards == null || secondaryRotationCards.isEmpty()) return;
            RelativeLayout card = (RelativeLayout) secondaryRotationCards.get(secondaryRotationIndex);
            if (card != null && card.isShown()) {
                ShimmerDrawable d = (ShimmerDrawable) shimmerByView.get(card);
                if (d != null) d.startShimmer();
            }
            secondaryRotationIndex = (secondaryRotationIndex + 1) % secondaryRotationCards.size();
            long next = (secondaryRotationIndex == 0) ? 6000L : 1200L;
            mainHandler.postDelayed(this, next);
        }
    };

    /**
     * Removing pending posts before posting again means repeated onResume calls never run two
     * copies of the same loop.
     */
    private void startCardRotation() {
        primaryRotationIndex = 0;
        secondaryRotationIndex = 0;
        mainHandler.removeCallbacks(primaryRotationTask);
        mainHandler.removeCallbacks(secondaryRotationTask);
        mainHandler.post(primaryRotationTask);
        mainHandler.post(secondaryRotationTask);
    }

    /**
     * The null check covers the case where rotation was never set up. Stopping every drawable also
     * ends sweeps that are in flight.
     */
    private void stopCardRotation() {
        if (mainHandler == null) return;
        mainHandler.removeCallbacks(primaryRotationTask);
        mainHandler.removeCallbacks(secondaryRotationTask);
        for (ShimmerDrawable d : (Collection<ShimmerDrawable>) shimmerByView.values()) {
            if (d != null) d.stopShimmer();
        }
    }

    @Override
    public void onBillingReady() {
        Log.e("234onBillingCliehed", "onBillingClientSetupFinished: ");
        billingManager.queryLifetimeDetails();
        billingManager.queryWifiAnalyzerPremiumDetails();
        billingManager.queryOneYearDetails();
        billingManager.queryPremiumVersionDetails();
        billingManager.queryPromotionalYearDetails();
        billingManager.queryPremiumLifetimeDetails();
    }

    @Override
    public void onOneMonthDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onLifetimeDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;
        // Every view change in these callbacks is posted to the UI thread.
        runOnUiThread(() -> {
            hasMonthlyOffer = true;
            monthlyOffer = skuDetails;
            if (!MainActivity.lifetimeUpper) {
                primaryPriceText.setText(monthlyOffer.getOneTimePurchaseOfferDetails().getFormattedPrice());
                primaryCard.setVisibility(View.VISIBLE);
                primaryCard.setClickable(true);
                if (!isTrialActive) {
                    secondaryPriceText.setText(skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    secondaryOfferLayout.setVisibility(View.VISIBLE);
                    secondaryOfferLayout.setClickable(true);
                }
            }
        });
    }

    @Override
    public void onOneYearDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;
        runOnUiThread(() -> {
            hasPrimaryOffer = true;
            primaryOffer = skuDetails;
            if (!isTrialActive) {
                primaryOfferText.setText(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) primaryOffer.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice());
                primaryOfferLayout.setVisibility(View.VISIBLE);
                primaryOfferLayout.setClickable(true);
            }
            primaryBannerText.setText(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) skuDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice());
            primaryBannerLayout.setVisibility(View.VISIBLE);
            primaryBannerLayout.setClickable(true);
        });
    }

    @Override
    public void onPromotionalYearDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;

        runOnUiThread(() -> {

            hasSecondaryOffer = true;
            secondaryOffer = skuDetails;

            if (isTrialActive) {
                primaryOfferText.setText(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) secondaryOffer.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice());
                primaryOfferLayout.setVisibility(View.VISIBLE);
                primaryOfferLayout.setClickable(true);
            }
        });
    }

    @Override
    public void onPremiumVersionDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;

        runOnUiThread(() -> {

            hasLifetimeOffer = true;
            lifetimeOffer = skuDetails;

            if (isTrialActive) {
                secondaryPriceText.setText(lifetimeOffer.getOneTimePurchaseOfferDetails().getFormattedPrice());
                secondaryOfferLayout.setVisibility(View.VISIBLE);
                secondaryOfferLayout.setClickable(true);
            }
        });
    }

    @Override
    public void onPremiumLifetimeDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;

        runOnUiThread(() -> {

            hasPlanOffer = true;
            planOffer = skuDetails;

            if (MainActivity.lifetimeUpper) {
                primaryPriceText.setText(planOffer.getOneTimePurchaseOfferDetails().getFormattedPrice());
                primaryCard.setVisibility(View.VISIBLE);
                primaryCard.setClickable(true);
                if (!isTrialActive) {
                    secondaryPriceText.setText(skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    secondaryOfferLayout.setVisibility(View.VISIBLE);
                    secondaryOfferLayout.setClickable(true);
                }
            }
        });
    }

    @Override
    public void onWifiAnalyzerPremiumDetails(ProductDetails skuDetails) {
        if (skuDetails == null) return;

        runOnUiThread(() -> {
            Log.e("ProActivity", "onSubsProductFinished: Processing offers reliably...");
            hasYearlyOffers = true;
            subsProduct = skuDetails;

            for (ProductDetails.SubscriptionOfferDetails offer : (List<ProductDetails.SubscriptionOfferDetails>) subsProduct.getSubscriptionOfferDetails()) {
                ProductDetails.PricingPhase pricingPhase = (ProductDetails.PricingPhase) offer.getPricingPhases().getPricingPhaseList().get(0);
                String billingPeriod = pricingPhase.getBillingPeriod();
                String price = pricingPhase.getFormattedPrice();
                String offerToken = offer.getOfferToken();

                Log.e("ProActivity", "Found Offer: Billing Period=" + billingPeriod + ", Price=" + price);

                // Check for monthly plan (ISO 8601: "P1M" or similar)
                if (billingPeriod.endsWith("M") && billingPeriod.contains("P1")) {
                    monthlyPrice = price;
                    monthlyToken = offerToken;
                }
                // Check for yearly plan (ISO 8601: "P1Y" or similar)
                else if (billingPeriod.endsWith("Y") && billingPeriod.contains("P1")) {
                    yearlyPrice = price;
                    yearlyToken = offerToken;
                }
            }

            // --- Update UI ---

            // Handle Monthly Offer
            if (monthlyPrice != null && monthlyToken != null) {
                monthlyPriceText.setText(monthlyPrice);
                monthlyCard.setVisibility(View.VISIBLE);
                monthlyCard.setClickable(true);
            } else {
                Log.e("ProActivity", "Monthly offer token not found.");
            }

            // Handle Yearly Offer
            if (yearlyPrice != null && yearlyToken != null) {
                yearlyPriceText.setText(yearlyPrice);
                yearlyCard.setVisibility(View.VISIBLE);
                yearlyCard.setClickable(true);
            } else {
                Log.e("ProActivity", "Yearly offer token not found.");
            }
        });
    }

    @Override
    public void onPurchaseHandled() {
    }

    @Override
    public void onPurchasesRestored(List purchaseList) {
        // Returns without logging or closing when isBillingAvailable reports false.
        if (!billingManager.isBillingAvailable()) return;
        // Log the purchase together with its attribution source.
        boolean fromAiUpsell = AiUpsellAttribution.wasRecentlyTapped(this);
        try {
            FirebaseAnalytics fa = FirebaseAnalytics.getInstance(getApplicationContext());
            android.os.Bundle p = new android.os.Bundle();
            // Prefer the AI attribution tag when present, otherwise the
            // source captured when the screen was opened.
            String source = fromAiUpsell
                    ? "ai_analysis"
                    : (purchaseSource != null && !purchaseSource.isEmpty()
                            ? purchaseSource : "other");
            p.putString("source", source);
            if (purchaseList != null) {
                try {
                    // Records the first product id of the first purchase, if there is one; any
                    // failure leaves the sku out.
                    if (!purchaseList.isEmpty()
                            && ((Purchase) purchaseList.get(0)).getProducts() != null
                            && !((Purchase) purchaseList.get(0)).getProducts().isEmpty()) {
                        p.putString("sku", (String) ((Purchase) purchaseList.get(0)).getProducts().get(0));
                    }
                } catch (Exception ignored) {}
            }
            fa.logEvent("buy_premium", p);
            if (fromAiUpsell) {
                android.os.Bundle attr = new android.os.Bundle();
                attr.putString("source", "ai_analysis");
                fa.logEvent("premium_purchased_attributed_ai", attr);
                AiUpsellAttribution.clear(this);
            }
        } catch (Exception ignored) {}
        purchaseCompleted = true;
        // Redirect to the feature the user originally tapped
        if (redirectActivityName != null) {
            try {
                // The redirect target is loaded by name. If that fails it is ignored, and the
                // screen still closes.
                Class<?> c = Class.forName(redirectActivityName);
                startActivity(new Intent(this, c));
            } catch (Exception ignored) {}
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (billingManager.isBillingAvailable()) {
            super.onBackPressed();
        } else {
            // Show the free trial when it is enabled and not yet seen
            if (MainActivity.newTrials != 0 && !MainActivity.neverShowFreeTrial) {
                Intent freeTrialIntent = new Intent(this, FreeTrialActivity.class);
                startActivity(freeTrialIntent);
                finish();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is still called before finishing, as Android requires for every activity.
        if (MainActivity.restartApp(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        if (ViewLayoutUtils.isTablet(this)) {
            View paywallRoot = findViewById(R.id.pro_root);
            ViewLayoutUtils.setViewWidth(paywallRoot, 560);
        }

        IntentAttribution.record(this, getIntent());

        // SmartSale: show view event.
        SmartSale.recordScoreEvent(this, "pro_view");

        // Draws edge to edge, and the listener pads the content root by the system bar insets so
        // nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });

        // Tag the view when the user just tapped an AI upsell.
        if (AiUpsellAttribution.wasRecentlyTapped(this)) {
            try {
                android.os.Bundle attr = new android.os.Bundle();
                attr.putString("source", "ai_analysis");
                FirebaseAnalytics.getInstance(getApplicationContext())
                        .logEvent("pro_view_attributed_ai", attr);
            } catch (Exception ignored) {}
        }

        // ---- Capture feature redirect ----
        String srcLabel = "other";
        // A redirect is accepted only if it was set less than 15 minutes ago, which is 15 × 60,000
        // = 900,000 ms.
        if (MainActivity.pendingRedirect != null
                && System.currentTimeMillis() - MainActivity.pendingRedirectTime < 15 * 60_000L) {
            redirectActivityName = MainActivity.pendingRedirect;
            srcLabel = MainActivity.pendingSourceLabel != null
                    ? MainActivity.pendingSourceLabel : "other";
        }
        // Cleared in every case, so a used or stale redirect is not picked up by the next paywall
        // visit.
        MainActivity.pendingRedirect = null;
        MainActivity.pendingSourceLabel = null;
        // Capture purchase source — gate redirect, AI upsell, Intent extra, else "other"
        String intentSrc = getIntent() != null ? getIntent().getStringExtra("pro_source") : null;
        // Precedence is a gate redirect, then a recent AI upsell tap, then a non-empty pro_source
        // extra, else "other".
        purchaseSource = (redirectActivityName != null) ? "gate"
                : (AiUpsellAttribution.wasRecentlyTapped(this) ? "ai"
                : (intentSrc != null && !intentSrc.isEmpty()) ? intentSrc : "other");

        // Log pro_view for every path.
        AnalyticsTracker.logProView(getApplicationContext(), purchaseSource, srcLabel);

        isPremiumEnabled = MainActivity.showProGlow;

        planCarousel = findViewById(R.id.picker);
        // Items must exist before the adapter is built from the list.
        populateCarouselItems();
        carouselAdapter = new GridItemAdapter(carouselItems);
        // Wrapped so the slides repeat without end. Touch scrolling is disabled below, so the
        // timer is the only thing that moves them.
        com.yarolegovich.discretescrollview.InfiniteScrollAdapter infiniteAdapter =
                com.yarolegovich.discretescrollview.InfiniteScrollAdapter.wrap(carouselAdapter);
        planCarousel.setAdapter(infiniteAdapter);
        planCarousel.setItemTransitionTimeMillis(50);
        planCarousel.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMaxScale(1.0f)
                        .build()
        );
        planCarousel.setClickable(false);

        DSVScrollConfig scrollConfig = DSVScrollConfig.DISABLED;
        planCarousel.setScrollConfig(scrollConfig);

        basicTierLayout = findViewById(R.id.basic_tier_layout);
        plusTierLayout = findViewById(R.id.plus_tier_layout);
        proTierLayout = findViewById(R.id.pro_tier_layout);
        eliteTierLayout = findViewById(R.id.elite_tier_layout);
        tierFooterLayout = findViewById(R.id.traites_footer_layout);


        freeBannerLayout = findViewById(R.id.free_features_addon_layout);
        premiumBannerLayout = findViewById(R.id.premium_features_addon_layout);

        // Exactly one of the two feature banners is shown, chosen by
        // MainActivity.showScrollingFeatures.
        if (MainActivity.showScrollingFeatures) {
            freeBannerLayout.setVisibility(View.GONE);
            premiumBannerLayout.setVisibility(View.VISIBLE);
        } else {
            freeBannerLayout.setVisibility(View.VISIBLE);
            premiumBannerLayout.setVisibility(View.GONE);
        }

        bannerLayout = findViewById(R.id.banner_text_layout);
        closeButton = findViewById(R.id.close_button_pro);
        // The countdown stays hidden unless a trial banner text is set.
        trialCountdownText = findViewById(R.id.pro_trial_countdown);
        trialCountdownText.setVisibility(View.INVISIBLE);
        // The trial text shows only when adPendingLoad is set and lastMessage is longer than 5
        // characters.
        if (MainActivity.adPendingLoad && MainActivity.lastMessage != null && MainActivity.lastMessage.length() > 5) {
            trialCountdownText.setVisibility(View.VISIBLE);
            trialCountdownText.setText(MainActivity.lastMessage);
            trialEndCalendar = Calendar.getInstance();
            // The countdown runs only when the end is more than a minute ahead. With 30 s left,
            // the text stays static and isTrialActive stays false.
            if (MainActivity.finishMillis != 0 && MainActivity.finishMillis > trialEndCalendar.getTimeInMillis() + 60000) {
                new CountDownTimer(MainActivity.finishMillis - trialEndCalendar.getTimeInMillis(), 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The flag is re-set on every tick, each 1000 ms, alongside
                                    // the "message — time" text.
                                    isTrialActive = true;
                                    trialCountdownText.setText(MainActivity.lastMessage + " — " + formatCountdown(millisUntilFinished));
                                } catch (Exception e) {
                                }
                            }
                        });


                    }

                    @Override
                    public void onFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    isTrialActive = false;
                                    trialCountdownText.setText(MainActivity.lastMessage);
                                    // Non-trial prices come back only if both products have
                                    // loaded; otherwise the layouts keep whatever they showed
                                    // before.
                                    if (monthlyOffer != null && primaryOffer != null) {
                                        secondaryPriceText.setText(monthlyOffer.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                        primaryOfferText.setText(((ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) primaryOffer.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0)).getFormattedPrice());
                                        primaryOfferLayout.setVisibility(View.VISIBLE);
                                        secondaryOfferLayout.setVisibility(View.VISIBLE);
                                        primaryOfferLayout.setClickable(true);
                                        secondaryOfferLayout.setClickable(true);
                                    }
                                } catch (Exception e) {
                                    // Any failure while restoring the layouts closes the screen.
                                    ProActivity.this.finish();
                                }
                            }
                        });


                    }

                }.start();
            }
        }

        // Price texts and cards
        monthlyPriceText = findViewById(R.id.monthly_price_text);
        yearlyPriceText = findViewById(R.id.yearly_price_text);
        primaryPriceText = findViewById(R.id.primary_price_text);

        monthlyCard = findViewById(R.id.monthly_payment_card);
        yearlyCard = findViewById(R.id.yearly_payment_card);
        primaryCard = findViewById(R.id.primary_payment_card);

        primaryOfferText = findViewById(R.id.primary_offer_text);
        secondaryPriceText = findViewById(R.id.secondary_offer_text);

        primaryOfferLayout = findViewById(R.id.primary_offer_layout);
        secondaryOfferLayout = findViewById(R.id.secondary_offer_layout);

        primaryBannerText = findViewById(R.id.primary_offer_banner_text);
        primaryBannerLayout = findViewById(R.id.primary_offer_banner_layout);

        lifetimeOfferLayout = findViewById(R.id.lifetime_offer_button);

        // Created only after every view that the product callbacks write into has been looked up.
        billingManager = new BillingManager(this);

        // Tier layouts
        if (MainActivity.premiumABCD == 0) {
            basicTierLayout.setVisibility(View.VISIBLE);
            plusTierLayout.setVisibility(View.GONE);
            proTierLayout.setVisibility(View.GONE);
            eliteTierLayout.setVisibility(View.GONE);
            tierFooterLayout.setVisibility(View.VISIBLE);
        } else if (MainActivity.premiumABCD == 1) {
            basicTierLayout.setVisibility(View.GONE);
            plusTierLayout.setVisibility(View.VISIBLE);
            proTierLayout.setVisibility(View.GONE);
            eliteTierLayout.setVisibility(View.GONE);
            tierFooterLayout.setVisibility(View.VISIBLE);
        } else if (MainActivity.premiumABCD == 2) {
            basicTierLayout.setVisibility(View.GONE);
            plusTierLayout.setVisibility(View.GONE);
            proTierLayout.setVisibility(View.VISIBLE);
            eliteTierLayout.setVisibility(View.GONE);
            tierFooterLayout.setVisibility(View.GONE);
        } else if (MainActivity.premiumABCD == 3) {
            basicTierLayout.setVisibility(View.GONE);
            plusTierLayout.setVisibility(View.GONE);
            proTierLayout.setVisibility(View.GONE);
            eliteTierLayout.setVisibility(View.VISIBLE);
            tierFooterLayout.setVisibility(View.GONE);
        }

        // --- Click Listeners ---

        // Lifetime offer click
        lifetimeOfferLayout.setOnClickListener(v -> {
            if (hasLifetimeOffer && lifetimeOffer != null) {
                billingManager.launchPurchaseFlow(lifetimeOffer, ProActivity.this);
            }
        });

        // Primary offer banner click
        primaryBannerLayout.setOnClickListener(v -> {
            if (hasPrimaryOffer && primaryOffer != null) {
                // The banner buys primaryOffer using its first subscription offer's token.
                billingManager.launchOfferPurchaseFlow(primaryOffer, ProActivity.this, ((ProductDetails.SubscriptionOfferDetails) primaryOffer.getSubscriptionOfferDetails().get(0)).getOfferToken());
            }
        });

        // Secondary offer click
        secondaryOfferLayout.setOnClickListener(v -> {
            // Outside a trial the product follows lifetimeUpper, matching what onLifetimeDetails
            // or onPremiumLifetimeDetails put on screen. During a trial it buys the lifetime
            // offer.
            if (isTrialActive == false) {
                // Route to the plan or the monthly product, whichever is shown.
                if (MainActivity.lifetimeUpper) {
                    if (hasPlanOffer && planOffer != null) {
                        billingManager.launchPurchaseFlow(planOffer, ProActivity.this);
                    }
                } else {
                    if (hasMonthlyOffer && monthlyOffer != null) {
                        billingManager.launchPurchaseFlow(monthlyOffer, ProActivity.this);
                    }
                }
            } else if (hasLifetimeOffer && lifetimeOffer != null) {
                // Trial active: buy the lifetime offer.
                billingManager.launchPurchaseFlow(lifetimeOffer, ProActivity.this);
            }
        });

        // Consolidated Offer Click Listener
        primaryOfferLayout.setOnClickListener(v -> {
            // Outside a trial this buys primaryOffer. During a trial it buys secondaryOffer, which
            // is the product whose price the layout shows then.
            if (hasPrimaryOffer && primaryOffer != null) {
                if (!isTrialActive) {
                    // Purchase offer directly
                    billingManager.launchOfferPurchaseFlow(primaryOffer, ProActivity.this, ((ProductDetails.SubscriptionOfferDetails) primaryOffer.getSubscriptionOfferDetails().get(0)).getOfferToken());
                } else {
                    // Launch purchase flow for the "secondary" offer
                    if (hasSecondaryOffer && secondaryOffer != null) {
                        billingManager.launchOfferPurchaseFlow(secondaryOffer, ProActivity.this, ((ProductDetails.SubscriptionOfferDetails) secondaryOffer.getSubscriptionOfferDetails().get(0)).getOfferToken());
                    }
                }
            }
        });

        // Primary Card Click
        primaryCard.setOnClickListener(v -> {
            // Mirrors the choice made in the callbacks, so the card buys the product whose price
            // it displays.
            if (MainActivity.lifetimeUpper) {
                if (hasPlanOffer && planOffer != null) {
                    billingManager.launchPurchaseFlow(planOffer, ProActivity.this);
                }
            } else {
                if (hasMonthlyOffer && monthlyOffer != null) {
                    billingManager.launchPurchaseFlow(monthlyOffer, ProActivity.this);
                }
            }
        });

        // Yearly Card Click
        yearlyCard.setOnClickListener(v -> {
            // Both plan cards buy the same subscription product and differ only in the offer token
            // found by onWifiAnalyzerPremiumDetails.
            if (hasYearlyOffers && subsProduct != null && yearlyToken != null) {
                // Use the offer token for yearly subscription
                billingManager.launchOfferPurchaseFlow(subsProduct, ProActivity.this, yearlyToken);
            } else {
                Log.e("ProActivity", "Yearly offer not loaded or token is null.");
            }
        });

        // Monthly Card Click
        monthlyCard.setOnClickListener(v -> {
            if (hasYearlyOffers && subsProduct != null && monthlyToken != null) {
                billingManager.launchOfferPurchaseFlow(subsProduct, ProActivity.this, monthlyToken);
            } else {
                Log.e("ProActivity", "Monthly offer not loaded or token is null.");
            }
        });

        // Close Button Click
        closeButton.setOnClickListener(new CloseButtonListener(this));

        // Placed last so the card fields it captures are already assigned.
        if (isPremiumEnabled) initRotationCards();
    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            // Releases the billing connection opened by the BillingManager created in onCreate.
            billingManager.endConnection();
        }
        if (isPremiumEnabled) stopCardRotation();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the auto-scroll and shimmer loops, and onResume restarts both, so neither
        // runs while the screen is hidden.
        if (isCarouselRunning) {
            stopCarouselTimer();

        }
        if (isPremiumEnabled) stopCardRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isCarouselRunning) {
            startCarouselTimer();
        }
        if (isPremiumEnabled) startCardRotation();
    }

    /**
     * Scrolls 12 px every 100 ms after a 500 ms delay, about 120 px per second. It does nothing
     * unless showScrollingFeatures is set, in which case isCarouselRunning stays false.
     */
    public void startCarouselTimer() {

        if (MainActivity.showScrollingFeatures) {
            isCarouselRunning = true;
            if (carouselTimer == null) {
                carouselTimer = new Timer();
                carouselTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // TimerTask runs on the timer's own thread, so the scroll is handed to the
                        // UI thread.
                        runOnUiThread(scrollToTopRunnable);
                    }

                }, 500, 100);

            }
        }
    }

    void stopCarouselTimer() {
        if (MainActivity.showScrollingFeatures) {
            isCarouselRunning = false;
            try {
                // Cancelling and dropping the timer lets startCarouselTimer create a fresh one on
                // the next resume.
                if (carouselTimer != null) {
                    carouselTimer.cancel();
                    carouselTimer.purge();
                    carouselTimer = null;
                }
            } catch (NullPointerException e) {
                isCarouselRunning = true;
            }
        }
    }

    /**
     * Appends to carouselItems on each call, so it is meant to run once, before the adapter is
     * built.
     */
    void populateCarouselItems() {
        carouselItems.add(new CarouselItem(R.drawable.pro_zero_impact_overhead, getString(R.string.pro_engine_highlight)));
        carouselItems.add(new CarouselItem(R.drawable.pro_all_screen_widgets, getString(R.string.pro_widget_scoreboard)));
        carouselItems.add(new CarouselItem(R.drawable.pro_speed_1gbps, getString(R.string.pro_engine_highlight_2)));
        carouselItems.add(new CarouselItem(R.drawable.pro_rx_logo, getString(R.string.pro_engine_highlight_1)));
        carouselItems.add(new CarouselItem(R.drawable.pro_37_themes, getString(R.string.pro_themes_counter)));
        carouselItems.add(new CarouselItem(R.drawable.pro_classic_burst, getString(R.string.pro_classic_burst)));
        carouselItems.add(new CarouselItem(2131231236, getString(2131886694)));

    }

    Runnable scrollToTopRunnable = new Runnable() {

        @Override
        public void run() {
            planCarousel.smoothScrollBy(12, 0);
        }
    };

}
