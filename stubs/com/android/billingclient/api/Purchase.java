// Stand-in for the Google Play Billing Library purchase (com.android.billingclient.api.Purchase). Only the members the app calls.
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String mOrderId;
    private final String mSku;
    private final String mPurchaseToken;
    private final int mPurchaseState;

    /**
     * Package-private and built from fields, unlike the library's public constructor from purchase
     * JSON and signature.
     */
    Purchase(String orderId, String sku, String purchaseToken, int purchaseState) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
