// Stand-in for the Google Play Billing Library SKU query parameters (com.android.billingclient.api.SkuDetailsParams). Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> mSkusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        /** Only in-app products are asked for, so the type is not kept. */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
