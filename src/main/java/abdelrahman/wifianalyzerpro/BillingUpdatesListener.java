/*
 * Callbacks BillingManager uses to report to its host: readiness after each successful connection,
 * each handled purchase, the purchase list from completed flows, and one call per product details
 * object returned for each queried product.
 */
package abdelrahman.wifianalyzerpro;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingUpdatesListener {
    void onBillingReady();
    // Called when a new purchase is detected.

    void onPurchaseHandled();

    void onPurchasesRestored(List<Purchase> purchases);

    void onLifetimeDetails(ProductDetails skuDetails);

    void onOneMonthDetails(ProductDetails skuDetails);

    void onOneYearDetails(ProductDetails skuDetails);

    void onPremiumVersionDetails(ProductDetails skuDetails);

    void onPromotionalYearDetails(ProductDetails skuDetails);

   void onWifiAnalyzerPremiumDetails(ProductDetails
                                             skuDetails);

    void onPremiumLifetimeDetails(ProductDetails skuDetails);

}
