/*
 * Wraps the Play Billing client for one Activity: it connects with retry, restores purchases,
 * caches the premium entitlement, acknowledges purchases and forwards product details to a
 * BillingUpdatesListener. The constructor seeds isPremium from SharedPreferences, then on each
 * successful connection queries in-app and subscription purchases in parallel. Both query results
 * pass through handlePurchase and are merged in onQueryFinished. Purchases from launched flows
 * arrive in onPurchasesUpdated and take the same handlePurchase path. Pricing captured when a flow
 * is launched is kept in fields and reused for analytics when a purchase completes.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so results of flows
 * started by launchPurchaseFlow and launchOfferPurchaseFlow come back through onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "J0";

    private Activity activity;
    private BillingClient billingClient;
    private BillingUpdatesListener listener;
    private SharedPreferences prefs;

    // ---- State ----
    private boolean connected = false;
    /**
     * Entitlement flag read by isPremium, isPro and isProUnlocked; seeded from the cache, set true
     * by handlePurchase, and settled by onQueryFinished once both purchase queries report.
     */
    private boolean isPremium = false;
    private boolean queriesStarted = false;

    /**
     * Counts the purchase-query callbacks finished in the current round (0 to 2) and how many of
     * them returned OK; queryPurchases resets both, along with premiumFound.
     */
    private int pendingQueries = 0;
    private int successfulQueries = 0;
    /**
     * Set by handlePurchase when any queried or updated purchase is PURCHASED; lets
     * onQueryFinished keep premium true whether or not a query failed.
     */
    private boolean premiumFound = false;
    /**
     * Reconnect attempts since the last successful setup; scheduleReconnect stops at 3, and a
     * successful setup resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Main-looper handler, so delayed reconnect attempts run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last product and price captured by storePriceInfo or storeOfferPrice; handlePurchase uses
     * them for analytics, so they describe the most recently launched flow, not necessarily the
     * purchase being handled.
     */
    private String productId;
    private double price;
    private String currency;

    /**
     * Uses the Activity itself as the listener; castListener throws ClassCastException if it does
     * not implement BillingUpdatesListener.
     */
    public BillingManager(Activity activity) {
        this(activity, castListener(activity));
    }

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;

        // The application context keeps the cache tied to the app rather than to this Activity;
        // both the premium flag and the logged-token set live in this preferences file.
        prefs = activity.getApplicationContext()
                .getSharedPreferences("billing_cache", Context.MODE_PRIVATE);
        // The cached value makes isPremium usable before the connection and queries finish; it
        // defaults to false on first run.
        isPremium = prefs.getBoolean("cachedIsPremium", false);

        // Pending purchases are enabled for one-time products, so handlePurchase may receive
        // PENDING purchases that grant premium only once they become PURCHASED.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(this)
                .build();

        // This runnable runs on every successful setup, including reconnects from
        // scheduleReconnect, so purchases are queried again and onBillingReady may be delivered
        // more than once.
        startConnection(new Runnable() {
            @Override
            public void run() {
                // Now safe to query purchases
                queryPurchases();
                showInAppMessage(activity);
                Log.e("TESTSTETSTSTE", "run: ");
                listener.onBillingReady();
            }
        });
    }

// ========= GA4 helpers =========

    // Keeps a small set of tokens that were already logged to GA.
    private synchronized boolean tryLogPurchaseToken(String token) {
        // Returns true when the caller should log: either the token is new and is now recorded, or
        // there is no token or prefs to check against. Example: a token already in the stored set
        // returns false, so a purchase seen again by a later query is not logged twice.
        if (token == null || prefs == null) return true; // if no token/prefs, be safe and log

        // Copied into a new HashSet because the set returned by getStringSet must not be modified
        // in place.
        Set<String> seen = new HashSet<>(
                prefs.getStringSet("ga4_logged_purchase_tokens", Collections.<String>emptySet())
        );
        if (seen.contains(token)) return false;

        // keep at most 50 tokens
        seen.add(token);
        // Removes whichever element the HashSet iterator yields first until 50 remain; iteration
        // order is not insertion order, so any stored token may be the one removed.
        while (seen.size() > 50) {
            Iterator<String> it = seen.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            } else break;
        }

        prefs.edit().putStringSet("ga4_logged_purchase_tokens", seen).apply();
        return true;
    }


// ========= Premium cache logic =========

    private synchronized void onQueryFinished(boolean ok) {
        // Called once per query callback, whether it succeeded or not; the decision below waits
        // until both the inapp and subs callbacks have arrived.
        pendingQueries++;
        if (ok) successfulQueries++;

        // Only act after BOTH queries (subs + inapp) finished
        if (pendingQueries < 2) return;

        // Outcomes once both have reported: any PURCHASED purchase makes premium true; with none
        // found, two OK results cache false; with one failure (successfulQueries is 1) the
        // previous in-memory and cached value is left as it was, so a network error does not
        // revoke premium.
        if (premiumFound) {
            isPremium = true;
            prefs.edit().putBoolean("cachedIsPremium", true).apply();
        } else if (successfulQueries == 2) {
            // Fresh negative only if BOTH queries actually succeeded
            isPremium = false;
            prefs.edit().putBoolean("cachedIsPremium", false).apply();
        }
        // else: one query failed -> keep cached value
    }

    // ---------------------------
// Purchases restoration/querying
// ---------------------------
    private void queryPurchases() {
        // Reset before launching both queries, because onQueryFinished counts only this round's
        // callbacks; the two queries run concurrently and may complete in either order.
        pendingQueries = 0;
        successfulQueries = 0;
        premiumFound = false;

        // INAPP (lifetime, one-time)
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult br, List purchases) {
                        // Response code 0 is BillingResponseCode.OK; each PURCHASED entry sets
                        // premiumFound in handlePurchase before onQueryFinished counts this
                        // callback.
                        boolean ok = (br.getResponseCode() == 0);
                        if (ok && purchases != null) {
                            for (Purchase p : (List<Purchase>) purchases) handlePurchase(p);
                        }
                        // Runs even on failure, so the round still reaches its count of 2.
                        onQueryFinished(ok);
                    }
                }
        );

        // SUBS (monthly/yearly)
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult br, List purchases) {
                        boolean ok = (br.getResponseCode() == 0);
                        if (ok && purchases != null) {
                            for (Purchase p : (List<Purchase>) purchases) handlePurchase(p);
                        }
                        onQueryFinished(ok);
                    }
                }
        );

        queriesStarted = true;
    }


    // ---------------------------
// Connection + retry handling
// ---------------------------
    private void scheduleReconnect(final Runnable runIfPending) {
        // Exponential backoff with three attempts: retryCount 0, 1 and 2 give delays of 1000, 2000
        // and 4000 ms; after that no further reconnect is scheduled.
        if (retryCount >= 3) return;
        long delay = (long) (1000 * Math.pow(2, retryCount));
        retryCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skips the attempt if a connection came back meanwhile or endConnection
                    // cleared the client; exceptions from the attempt are swallowed.
                    if (billingClient != null && !connected) {
                        startConnection(runIfPending);
                    }
                } catch (Exception ignored) {
                }
            }
        }, delay);
    }

    private void startConnection(final Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult br) {
                // On OK the retry budget is restored and the caller's onReady runs; any other code
                // schedules another attempt carrying the same onReady.
                if (br.getResponseCode() == 0) {
                    connected = true;
                    retryCount = 0;
                    if (onReady != null) onReady.run();
                } else {
                    // Couldn’t fully connect; backoff and try again
                    scheduleReconnect(onReady);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected");
                // Marks the client as unusable for refreshPurchases and showInAppMessage, then
                // retries; a successful reconnect runs onReady again.
                connected = false;
                scheduleReconnect(onReady);
            }
        });
    }

    // ---------------------------
// Constructor support
// ---------------------------


    private static BillingUpdatesListener castListener(Activity activity) {
        try {
            // Rethrows with a message naming the Activity, so the missing interface is obvious.
            return (BillingUpdatesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BillingUpdatesListener.");
        }
    }

    // ==== Analytics: keep last known pricing for this session ====

    private void storePriceInfo(ProductDetails d) {
        try {
            // Overwrites productId even when d is null. The price is micros divided by one
            // million, e.g. 4_990_000 micros gives 4.99. For subscription products the one-time
            // offer is null, so price and currency keep their previous values.
            this.productId = (d != null) ? d.getProductId() : null;
            if (d != null && d.getOneTimePurchaseOfferDetails() != null) {
                this.price = d.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1_000_000.0;
                this.currency = d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        } catch (Exception ignored) {
        }
    }

    private void storeOfferPrice(ProductDetails d, String offerToken) {
        try {
            this.productId = (d != null) ? d.getProductId() : null;
            if (d != null && d.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : d.getSubscriptionOfferDetails()) {
                    // Only the offer whose token matches is used; with no match or a null token,
                    // price and currency stay unchanged while productId is still updated.
                    if (offerToken != null && offerToken.equals(offer.getOfferToken())) {
                        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                        // The first pricing phase is recorded; an empty phase list throws
                        // IndexOutOfBoundsException, which the catch below swallows, leaving the
                        // earlier values.
                        ProductDetails.PricingPhase first = phases.get(0);
                        this.price = first.getPriceAmountMicros() / 1_000_000.0;
                        this.currency = first.getPriceCurrencyCode();
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------
// Public utility
// ---------------------------
    public void reloadPremiumCache() {
        try {
            if (prefs != null) {
                String key = "cachedIsPremium";
                // Re-reads the cached flag, using the current in-memory value as the default when
                // no entry is stored.
                isPremium = prefs.getBoolean(key, isPremium);
            }
        } catch (Exception ignored) {
        }
    }

    public void refreshPurchases() {
        try {
            // Does nothing while disconnected; a later successful reconnect queries again through
            // the constructor's onReady runnable.
            if (connected) {
                queryPurchases();
            }
        } catch (Exception ignored) {
        }
    }

    public void showInAppMessage(Activity activity) {
        try {
            if (billingClient == null) return;
            if (!connected) return;
            // Returns silently when the client is missing, not connected, or the Activity is
            // finishing, because showing messages needs a live Activity.
            if (activity == null || activity.isFinishing()) return;

            InAppMessageParams params =
                    InAppMessageParams.newBuilder()
                            .addInAppMessageCategoryToShow(2)
                            .build();

            billingClient.showInAppMessages(activity, params, new InAppMessageResponseListener() {
                @Override
                public void onInAppMessageResponse(InAppMessageResult response) {
                    Log.e("InAppMsg", "response code=" + (response != null ? response.getResponseCode() : -1));

                    // Re-check purchases on response code 1
                    if (response != null && response.getResponseCode() == 1) {
                        queryPurchases();
                    }
                }
            });
        } catch (Throwable t) {
            // Non-critical feature—never crash on messaging code.
        }
    }


    // ---------------------------
// Event handlers from BillingClient
// ---------------------------

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // On code 0 with a list, each purchase goes through handlePurchase, which notifies
        // onPurchaseHandled per purchase; the whole list then goes to onPurchasesRestored once.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (Purchase p : (List<Purchase>) purchases) handlePurchase(p);
            listener.onPurchasesRestored(purchases);
        } else if (billingResult.getResponseCode() == 1) {
            Log.i(TAG, "User canceled.");
            try {
                SmartSale.recordScoreEvent(activity, "checkout_cancel");
            } catch (Exception ignored) {
            }
        } else {
            Log.i(TAG, "Unknown error. Response code: " + billingResult.getResponseCode());
        }
    }

    // ---------------------------
// Cleanup
// ---------------------------
    public void endConnection() {
        // Closes and nulls the client only when it reports ready; afterwards a scheduled reconnect
        // runnable sees null and does nothing.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    // ---------------------------
// Product detail queries
// ---------------------------
    public void queryLifetimeDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("lifetime")
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The BillingResult is not checked; an empty details list simply produces no callback, and
        // each returned entry is forwarded in order. The other query methods below follow the same
        // pattern with their own product id, type and callback.
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList()) listener.onLifetimeDetails(d);

            }
        });
    }

    public void queryOneMonthDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_1month")
                .setProductType("subs")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                if (!pdr.getProductDetailsList().isEmpty()) {
                    Log.e("BillingResult222", pdr.getProductDetailsList().get(0).getName());
                }
                for (ProductDetails d : pdr.getProductDetailsList()) listener.onOneMonthDetails(d);

            }
        });
    }

    public void queryOneYearDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_1year")
                .setProductType("subs")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList()) listener.onOneYearDetails(d);

            }
        });
    }

    public void queryPremiumVersionDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premiumversion")
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList()) listener.onPremiumVersionDetails(d);

            }
        });
    }

    public void queryPromotionalYearDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_1year_promotional")
                .setProductType("subs")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList()) listener.onPromotionalYearDetails(d);

            }
        });
    }

    public void queryWifiAnalyzerPremiumDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("wifianalyzerpremium")
                .setProductType("subs")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList())
                    listener.onWifiAnalyzerPremiumDetails(d);
            }
        });
    }

    public void queryPremiumLifetimeDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_lifetime")
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult br, QueryProductDetailsResult pdr) {
                for (ProductDetails d : pdr.getProductDetailsList())
                    listener.onPremiumLifetimeDetails(d);
            }
        });
    }

    // Entitlement handling
    void handlePurchase(final Purchase p) {
        // Only PURCHASED grants premium, and the cache is written at once, so a later query round
        // with a failure keeps it.
        if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.e("handlePurchase", " OrderId: " + p.getOrderId() + "  -isAcknowledged: " + p.isAcknowledged());
            isPremium = true;
            premiumFound = true;

            if (prefs != null) prefs.edit().putBoolean("cachedIsPremium", true).apply();

            try {
                SmartSale.markPurchased(activity);
            } catch (Exception ignored) {
            }

            // Acknowledged purchases skip both logging and acknowledgement. For unacknowledged
            // ones, the token set stops a purchase seen by several queries before its
            // acknowledgement completes from being logged twice.
            if (!p.isAcknowledged()) {
                try {
                    if (tryLogPurchaseToken(p.getPurchaseToken())) {
                        String displayIdOrSku;
                        // The product id comes from the purchase itself, with productId from the
                        // last launched flow only as a fallback; price and currency always come
                        // from the last launched flow.
                        if (p.getProducts() != null && !p.getProducts().isEmpty()) {
                            displayIdOrSku = p.getProducts().get(0);
                        } else {
                            displayIdOrSku = productId;
                        }
                        AnalyticsTracker.logPurchase(activity.getApplicationContext(), displayIdOrSku, price, currency, p.getOrderId());
                    }
                } catch (Exception ignored) {
                }
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();

                // This local named listener hides the field inside this block; the
                // onPurchaseHandled call at the end is outside the block and reaches the
                // BillingUpdatesListener field.
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.e("onAcknodgePuseRponse", billingResult.getResponseCode() + "");

                    }
                };
                billingClient.acknowledgePurchase(params, listener);
            }

        } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Entitlement is granted once the purchase reaches the PURCHASED state
            Log.i(TAG, "Purchase pending");
        }

        // Fires for every purchase handled, whatever its state, including PENDING and unspecified
        // ones.
        listener.onPurchaseHandled();
    }


    // ---------------------------
// Availability
// ---------------------------
    public boolean isBillingAvailable() {
        boolean flag = isPremium;

        return flag;
    }

    /**
     * isPremium, isPro and isProUnlocked all return the same flag.
     */
    public boolean isPremium() { return isPremium; }

    public boolean isPro() { return isPremium; }

    public boolean isProUnlocked() { return isPremium; }

    /**
     * Stores the price before launching, so a completion arriving later in onPurchasesUpdated can
     * log it; the flow's outcome goes to onPurchasesUpdated and is not returned here.
     */
    public void launchPurchaseFlow(ProductDetails details, Activity act) {
        // analytics/price capture
        storePriceInfo(details);

        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(products)
                .setIsOfferPersonalized(false)
                .build();
        // GA4: check out started
        try {
            AnalyticsTracker.logBillingFlowStarted(act.getApplicationContext(), details != null ? details.getProductId() : null);
        } catch (Exception ignored) {}

        billingClient.launchBillingFlow(act, params);
    }


    /**
     * Variant for subscription offers: the offer token picks which offer is bought, and that
     * offer's first pricing phase is recorded for analytics.
     */
    public void launchOfferPurchaseFlow(ProductDetails details, Activity act,
                                        String offerToken) {
        // Local analytics/price
        storeOfferPrice(details, offerToken);

        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setOfferToken(offerToken)
                .setProductDetails(details)
                .build());

        BillingFlowParams params =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productList)
                        .setIsOfferPersonalized(false)
                        .build();

        // GA4: check out started (offer)
        try {
            AnalyticsTracker.logBillingFlowStarted(act.getApplicationContext(), details != null ? details.getProductId() : null);
        } catch (Exception ignored) {}

        // fire purchase sheet
        billingClient.launchBillingFlow(act, params);
    }
}
