package abdelrahman.wifianalyzerpro;

import N0.b_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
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

public class BillingManager implements N0.k_2 {

    private static final String TAG = "J0";

    private Activity activity;
    private BillingClient billingClient;
    private BillingUpdatesListener listener;
    private SharedPreferences prefs;

    // ---- State ----
    private boolean connected = false;
    private boolean isPremium = false;
    private boolean queriesStarted = false;

    private int pendingQueries = 0;
    private int successfulQueries = 0;
    private boolean premiumFound = false;
    private int retryCount = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String productId;
    private double price;
    private String currency;

    public BillingManager(Activity activity) {
        this(activity, castListener(activity));
    }

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;

        prefs = activity.getApplicationContext()
                .getSharedPreferences("billing_cache", Context.MODE_PRIVATE);
        isPremium = prefs.getBoolean("cachedIsPremium", false);

        billingClient = BillingClient.e(activity)
                .b(com.android.billingclient.api.PendingPurchasesParams.c()
                        .b()
                        .a())
                .c(this)
                .a();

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
        if (token == null || prefs == null) return true; // if no token/prefs, be safe and log

        Set<String> seen = new HashSet<>(
                prefs.getStringSet("ga4_logged_purchase_tokens", Collections.<String>emptySet())
        );
        if (seen.contains(token)) return false;

        // keep at most 50 tokens
        seen.add(token);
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
        pendingQueries++;
        if (ok) successfulQueries++;

        // Only act after BOTH queries (subs + inapp) finished
        if (pendingQueries < 2) return;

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
        pendingQueries = 0;
        successfulQueries = 0;
        premiumFound = false;

        // INAPP (lifetime, one-time)
        billingClient.g(
                N0.l_2.b().b("inapp").a(),
                new N0.j_2() {
                    @Override
                    public void a(BillingResult br, List purchases) {
                        boolean ok = (br.c() == 0);
                        if (ok && purchases != null) {
                            for (Purchase p : (List<Purchase>) purchases) handlePurchase(p);
                        }
                        onQueryFinished(ok);
                    }
                }
        );

        // SUBS (monthly/yearly)
        billingClient.g(
                N0.l_2.b().b("subs").a(),
                new N0.j_2() {
                    @Override
                    public void a(BillingResult br, List purchases) {
                        boolean ok = (br.c() == 0);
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
        if (retryCount >= 3) return;
        long delay = (long) (1000 * Math.pow(2, retryCount));
        retryCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (billingClient != null && !connected) {
                        startConnection(runIfPending);
                    }
                } catch (Exception ignored) {
                }
            }
        }, delay);
    }

    private void startConnection(final Runnable onReady) {
        billingClient.i(new N0.d_2() {
            @Override
            public void a(BillingResult br) {
                if (br.c() == 0) {
                    connected = true;
                    retryCount = 0;
                    if (onReady != null) onReady.run();
                } else {
                    // Couldn’t fully connect; backoff and try again
                    scheduleReconnect(onReady);
                }
            }

            @Override
            public void b() {
                Log.i(TAG, "Billing service disconnected");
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
            return (BillingUpdatesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BillingUpdatesListener.");
        }
    }

    // ==== Analytics: keep last known pricing for this session ====

    private void storePriceInfo(ProductDetails d) {
        try {
            this.productId = (d != null) ? d.d() : null;
            if (d != null && d.b() != null) {
                this.price = d.b().c() / 1_000_000.0;
                this.currency = d.b().d();
            }
        } catch (Exception ignored) {
        }
    }

    private void storeOfferPrice(ProductDetails d, String offerToken) {
        try {
            this.productId = (d != null) ? d.d() : null;
            if (d != null && d.f() != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : d.f()) {
                    if (offerToken != null && offerToken.equals(offer.a())) {
                        List<ProductDetails.PricingPhase> phases = offer.b().a();
                        ProductDetails.PricingPhase first = phases.get(0);
                        this.price = first.c() / 1_000_000.0;
                        this.currency = first.d();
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
                isPremium = prefs.getBoolean(key, isPremium);
            }
        } catch (Exception ignored) {
        }
    }

    public void refreshPurchases() {
        try {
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
            if (activity == null || activity.isFinishing()) return;

            InAppMessageParams params =
                    InAppMessageParams.a()
                            .a(2)
                            .b();

            billingClient.h(activity, params, new N0.g_2() {
                @Override
                public void a(N0.h_2 response) {
                    Log.e("InAppMsg", "response code=" + (response != null ? response.a() : -1));

                    // Re-check purchases on response code 1
                    if (response != null && response.a() == 1) {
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
    public void a(BillingResult billingResult, List purchases) {
        if (billingResult.c() == 0 && purchases != null) {
            for (Purchase p : (List<Purchase>) purchases) handlePurchase(p);
            listener.onPurchasesRestored(purchases);
        } else if (billingResult.c() == 1) {
            Log.i(TAG, "User canceled.");
            try {
                SmartSale.recordScoreEvent(activity, "checkout_cancel");
            } catch (Exception ignored) {
            }
        } else {
            Log.i(TAG, "Unknown error. Response code: " + billingResult.c());
        }
    }

    // ---------------------------
// Cleanup
// ---------------------------
    public void endConnection() {
        if (billingClient != null && billingClient.c()) {
            billingClient.b();
            billingClient = null;
        }
    }

    // ---------------------------
// Product detail queries
// ---------------------------
    public void queryLifetimeDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("lifetime")
                .c("inapp")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a()) listener.onLifetimeDetails(d);

            }
        });
    }

    public void queryOneMonthDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("premium_1month")
                .c("subs")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                if (!pdr.a().isEmpty()) {
                    Log.e("BillingResult222", pdr.a().get(0).a());
                }
                for (ProductDetails d : pdr.a()) listener.onOneMonthDetails(d);

            }
        });
    }

    public void queryOneYearDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("premium_1year")
                .c("subs")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a()) listener.onOneYearDetails(d);

            }
        });
    }

    public void queryPremiumVersionDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("premiumversion")
                .c("inapp")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a()) listener.onPremiumVersionDetails(d);

            }
        });
    }

    public void queryPromotionalYearDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("premium_1year_promotional")
                .c("subs")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a()) listener.onPromotionalYearDetails(d);

            }
        });
    }

    public void queryWifiAnalyzerPremiumDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("wifianalyzerpremium")
                .c("subs")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a())
                    listener.onWifiAnalyzerPremiumDetails(d);
            }
        });
    }

    public void queryPremiumLifetimeDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.a()
                .b("premium_lifetime")
                .c("inapp")
                .a());

        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .b(productList)
                .a();

        billingClient.f(params, new N0.i_2() {
            @Override
            public void a(BillingResult br, com.android.billingclient.api.i_2 pdr) {
                for (ProductDetails d : pdr.a())
                    listener.onPremiumLifetimeDetails(d);
            }
        });
    }

    // Entitlement handling
    void handlePurchase(final Purchase p) {
        if (p.d() == Purchase.PurchaseState.PURCHASED) {
            Log.e("handlePurchase", " OrderId: " + p.a() + "  -isAcknowledged: " + p.g());
            isPremium = true;
            premiumFound = true;

            if (prefs != null) prefs.edit().putBoolean("cachedIsPremium", true).apply();

            try {
                SmartSale.markPurchased(activity);
            } catch (Exception ignored) {
            }

            if (!p.g()) {
                try {
                    if (tryLogPurchaseToken(p.e())) {
                        String displayIdOrSku;
                        if (p.c() != null && !p.c().isEmpty()) {
                            displayIdOrSku = p.c().get(0);
                        } else {
                            displayIdOrSku = productId;
                        }
                        AnalyticsTracker.logPurchase(activity.getApplicationContext(), displayIdOrSku, price, currency, p.a());
                    }
                } catch (Exception ignored) {
                }
                N0.a_2 params = N0.a_2.b()
                        .b(p.e())
                        .a();

                b_2 listener = new b_2() {
                    @Override
                    public void a(BillingResult billingResult) {
                        Log.e("onAcknodgePuseRponse", billingResult.c() + "");

                    }
                };
                billingClient.a(params, listener);
            }

        } else if (p.d() == Purchase.PurchaseState.PENDING) {
            // Entitlement is granted once the purchase reaches the PURCHASED state
            Log.i(TAG, "Purchase pending");
        }

        listener.onPurchaseHandled();
    }


    // ---------------------------
// Availability
// ---------------------------
    public boolean isBillingAvailable() {
        boolean flag = true;

        return flag;
    }

    public void launchPurchaseFlow(ProductDetails details, Activity act) {
        // analytics/price capture
        storePriceInfo(details);

        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
        products.add(BillingFlowParams.ProductDetailsParams.b().c(details).a());
        BillingFlowParams params = BillingFlowParams.b()
                .c(products)
                .b(false)
                .a();
        // GA4: check out started
        try {
            AnalyticsTracker.logBillingFlowStarted(act.getApplicationContext(), details != null ? details.d() : null);
        } catch (Exception ignored) {}

        billingClient.d(act, params);
    }


    public void launchOfferPurchaseFlow(ProductDetails details, Activity act,
                                        String offerToken) {
        // Local analytics/price
        storeOfferPrice(details, offerToken);

        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(BillingFlowParams.ProductDetailsParams.b()
                .b(offerToken)
                .c(details)
                .a());

        BillingFlowParams params =
                BillingFlowParams.b()
                        .c(productList)
                        .b(false)
                        .a();

        // GA4: check out started (offer)
        try {
            AnalyticsTracker.logBillingFlowStarted(act.getApplicationContext(), details != null ? details.d() : null);
        } catch (Exception ignored) {}

        // fire purchase sheet
        billingClient.d(act, params);
    }
}
