package com.android.billingclient.api;

/** Test code only: sets the billing stand-in's package-private answer to a paid purchase, or back to unpaid. */
public final class PaidBilling {
    private PaidBilling() {}

    /** Purchases from now on answer paid with this order. */
    public static void pay(String orderId, String sku, String token) {
        BillingClient.sTestPurchase = new Purchase(orderId, sku, token, Purchase.PurchaseState.PURCHASED);
    }

    public static void unpaid() {
        BillingClient.sTestPurchase = null;
    }
}
