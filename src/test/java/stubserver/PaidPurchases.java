package stubserver;

/** Test code only: marks purchases paid in ApiServer, as Google Play would confirm them, so it credits them. */
public final class PaidPurchases {
    private PaidPurchases() {}

    public static void mark(ApiServer api, String orderId, String sku, String token) {
        synchronized (api) {
            api.paidPurchases.add(orderId + " " + sku + " " + token);
        }
    }
}
