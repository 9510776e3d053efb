// Stand-in for the Google Play Billing Library client (com.android.billingclient.api.BillingClient).
// Only the members the app calls. Nothing leaves the machine. A purchase answers UNPAID
// (USER_CANCELED, no purchase). Only test code in this package (under src/test) can set a paid
// answer, through the package-private sTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Package-private, set by test code alone: the purchase launchBillingFlow answers with; null = unpaid. */
    static volatile Purchase sTestPurchase = null;

    // ---- client ----
    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mReady = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here; the library's builder uses it to bind the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Always succeeds on the main looper and never calls onBillingServiceDisconnected, whereas the
     * library's connection to the Play service can fail or drop.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Answers OK even before startConnection has finished, unlike the library, which answers
     * SERVICE_DISCONNECTED while the client is not ready.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> list = new ArrayList<>();
                // Every in-app product id is known here.
                for (String sku : params.getSkusList()) {
                    list.add(new SkuDetails(sku));
                }
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    /**
     * Returns OK whether or not the client is ready; the library returns SERVICE_DISCONNECTED when
     * it is not.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = sTestPurchase;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                } else {
                    // No payment is made here.
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not completed"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int code = mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
                listener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
            }
        });
    }
}
