// Stand-in for the Google Play Billing Library purchase parameters (com.android.billingclient.api.BillingFlowParams). Only the members the app calls.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        /** The answer does not depend on the product, so the details are not kept. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
