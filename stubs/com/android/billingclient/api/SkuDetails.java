// Stand-in for the Google Play Billing Library product details (com.android.billingclient.api.SkuDetails). Only the members the app calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
