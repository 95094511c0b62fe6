// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One product of the stand-in catalog (see BillingClient). One-time products carry one price;
 * subscriptions carry offers, each a list of pricing phases ("P1W:0,P1Y:14.99" is a one-week free
 * trial followed by a yearly plan).
 */
public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType, String prices) {
        this.productId = productId;
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            oneTime = new OneTimePurchaseOfferDetails(micros(prices));
            offers = null;
        } else {
            oneTime = null;
            offers = new ArrayList<>();
            for (String offer : prices.split("\\|")) {
                List<PricingPhase> phases = new ArrayList<>();
                for (String phase : offer.split(",")) {
                    String[] p = phase.split(":");
                    phases.add(new PricingPhase(p[0], micros(p[1])));
                }
                offers.add(new SubscriptionOfferDetails(productId + ":" + offers.size(), new PricingPhases(phases)));
            }
        }
    }

    private static long micros(String price) {
        return Math.round(Double.parseDouble(price) * 1_000_000);
    }

    private static String format(long micros) {
        return micros == 0 ? "Free" : String.format(Locale.US, "$%.2f", micros / 1_000_000.0);
    }

    public String getName() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long micros;

        OneTimePurchaseOfferDetails(long micros) {
            this.micros = micros;
        }

        public String getFormattedPrice() {
            return format(micros);
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String billingPeriod;
        private final long micros;

        PricingPhase(String billingPeriod, long micros) {
            this.billingPeriod = billingPeriod;
            this.micros = micros;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public String getFormattedPrice() {
            return format(micros);
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }
    }
}
