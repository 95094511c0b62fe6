// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A store that answers unpaid. The connection comes up, purchase queries answer OK with the owned
 * purchases (none), product queries answer from CATALOG, and a purchase flow ends as cancelled by
 * the user. Answers arrive on the main thread, after the call returns, as the real client does.
 */
public class BillingClient {
    /** Purchases the account owns. Nothing in the app adds to it; only test code does. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** Product id, type, then the price (one-time) or the offers (subscriptions, see ProductDetails). */
    private static final String[] CATALOG = {
            "lifetime inapp 24.99",
            "premiumversion inapp 14.99",
            "premium_lifetime inapp 29.99",
            "premium_1month subs P1M:2.49",
            "premium_1year subs P1Y:14.99",
            "premium_1year_promotional subs P1Y:7.49",
            "wifianalyzerpremium subs P1M:2.49|P1Y:14.99|P1W:0,P1Y:14.99",
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static String typeOf(String productId) {
        for (String entry : CATALOG) {
            String[] f = entry.split(" ");
            if (f[0].equals(productId)) return f[1];
        }
        return null;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase p : ownedPurchases) {
            if (!p.getProducts().isEmpty() && params.productType.equals(typeOf(p.getProducts().get(0)))) purchases.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (String entry : CATALOG) {
                String[] f = entry.split(" ");
                if (f[0].equals(product.productId) && f[1].equals(product.productType)) found.add(new ProductDetails(f[0], f[1], f[2]));
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /** The purchase sheet opens and the user backs out: no purchase is made. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    /** No in-app message is due; the answer is "no action needed" (0). */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        main.post(() -> responseListener.onInAppMessageResponse(new InAppMessageResult(0)));
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
