// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api): a product of
// the store with its subscription base plans, each with one pricing phase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    /**
     * Title and name both give the product id here, where Play gives the store listing's title and
     * name.
     */
    public String getTitle() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.unmodifiableList(offers);
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        /**
         * Each base plan here has exactly one phase, no offer tags and a cycle count of 0,
         * whatever Play would report.
         */
        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhase phase) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** A base plan without a special offer has no offer id. */
        public String getOfferId() {
            return null;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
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
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /** 0: the phase recurs until the subscription is cancelled. */
        public int getBillingCycleCount() {
            return 0;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
