/*
 * Lets the user pay for one in-app product, either through a web payment page or through Google
 * Play Billing. A tap first passes a busy guard and a user-code length check. It then either
 * starts the payment page activity or runs the billing chain: connect the BillingClient if needed,
 * query the SKU's details, launch the billing flow, and handle the outcome in the purchases
 * listener. A purchased item goes to processPurchase, then purchaseCharged, then finishPaid.
 * misBusy and setBusy keep the buttons locked across the whole chain, and every failing step goes
 * through purchaseNotCompleted to unlock them.
 */
package com.belvifen.smaglobal.charge;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.db.InAppListDB;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Pay-type choice for one in-app product, opened by ChargePaidActivity after the server allowed
 * charging. Extras: SKU_TYPE (index 0..5 into R.array.inapp_sku) and IS_SHOW_PG (also offer the PG
 * payment page).
 *
 * Google Play: a completed purchase is stored in InAppListDB first, then sent to the server
 * (charge/inapp/android), which verifies it and credits the points. When the server accepts it,
 * or answers mode 5035 (already credited), the row is marked processed, the purchase is consumed
 * and the screen finishes with RESULT_OK. Any other answer leaves the row unprocessed, so
 * ChargePaidActivity's Recharge button can send it again.
 */
public class SelectPayTypeActivity extends BaseActivity {
    /**
     * Used both as the analytics screen name and as the log tag.
     */
    private static final String TAG = "SelectPayTypeActivity";

    /**
     * Extra keys read in onCreate; callers set them when starting this screen.
     */
    public static final String INTENT_EXTRA_IS_SHOW_PG = "IS_SHOW_PG";
    public static final String INTENT_EXTRA_SKU_TYPE = "SKU_TYPE";

    // Mode of the purchase error answer meaning "already credited".
    private static final int MODE_ALREADY_CHARGED = 5035;

    private Button mbtnGooglePlay;
    private Button mbtnPg;
    /**
     * Status line under the buttons; setBusy writes the progress or outcome message here, or
     * clears it.
     */
    private TextView mtxtPayResult;

    private SharedPreferences mPref;
    /**
     * Rows written here are what the Recharge path sends again, which is why processPurchase
     * inserts before any server call.
     */
    private InAppListDB inAppDB;
    /**
     * Created lazily on the first Google Play tap and kept for the life of the screen, so a later
     * tap reuses the connection; onDestroy ends it.
     */
    private BillingClient mBillingClient;

    /**
     * Null until onCreate resolves a valid SKU index; while null the Google Play button stays
     * disabled and startGooglePlayPurchase returns at once.
     */
    private String msSku = null;
    /**
     * True from the tap until the attempt fails or the screen finishes; the click listener drops
     * taps while it is set, so a second billing flow cannot start on top of the first.
     */
    private boolean misBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pay_type);
        setTopBar(getString(R.string.title_select_pay_type), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        inAppDB = new InAppListDB(this);

        mbtnGooglePlay = (Button) findViewById(R.id.btnGooglePlay);
        mbtnPg = (Button) findViewById(R.id.btnPg);
        mtxtPayResult = (TextView) findViewById(R.id.txtPayResult);

        mbtnGooglePlay.setOnClickListener(mClickListener);
        mbtnPg.setOnClickListener(mClickListener);

        // The PG button stays hidden unless the caller passed true; a missing extra counts as
        // false.
        mbtnPg.setVisibility(getIntent().getBooleanExtra(INTENT_EXTRA_IS_SHOW_PG, false) ? View.VISIBLE : View.GONE);

        // The -1 default sends a missing extra into the out-of-range branch. Example: with six
        // entries, index 3 selects the fourth SKU, while 6 or -1 shows the alert.
        int iSkuType = getIntent().getIntExtra(INTENT_EXTRA_SKU_TYPE, -1);
        String[] arrSku = getResources().getStringArray(R.array.inapp_sku);
        if (iSkuType >= 0 && iSkuType < arrSku.length) {
            msSku = arrSku[iSkuType];
        } else {
            // Without a product there is nothing to pay for here.
            mbtnGooglePlay.setEnabled(false);
            // The dialog's button finishes the screen.
            AlertDialogManager.showAlertDialog(this, R.string.alert_select_pay_type_unknown_product, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The null assignment lets late callbacks see that there is no client: the SKU details
        // listener then stops, and purchaseCharged skips consuming.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        super.onDestroy();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (misBusy) {
                return;
            }

            // Points are credited to the user code, and Recharge can only re-send rows stored
            // under a valid one.
            String userCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
            // The user code is compared only by length. Example: if user_code_length were 10, the
            // empty default or a 9-character code shows the alert, and neither payment starts.
            if (userCode.length() != getResources().getInteger(R.integer.user_code_length)) {
                AlertDialogManager.showAlertDialog(SelectPayTypeActivity.this, R.string.alert_need_user_info);
                return;
            }

            switch (v.getId()) {
                case R.id.btnGooglePlay:
                    startGooglePlayPurchase();
                    break;
                case R.id.btnPg:
                    openPg(userCode);
                    break;
            }
        }
    };

    // //////////////////////////////////////////////////
    // [START] PG
    // //////////////////////////////////////////////////
    private void openPg(String userCode) {
        // The page gets the user code and the stored e-mail address; startActivity is used rather
        // than a result request, so this screen is not told the outcome.
        Intent intent = new Intent(this, InappFocusmActivity.class);
        intent.putExtra(InappFocusmActivity.INTENT_EXTRA_TITLE, getString(R.string.title_select_pay_type));
        intent.putExtra(InappFocusmActivity.INTENT_EXTRA_URL, StaticUrls.WEB_FOCUSM_INAPP);
        intent.putExtra(InappFocusmActivity.INTENT_EXTRA_USER_CODE, userCode);
        intent.putExtra(InappFocusmActivity.INTENT_EXTRA_EMAIL, mPref.getString("com.belvifen.smaglobal.UserEmailAddress", ""));
        startActivity(intent);
    }
    // //////////////////////////////////////////////////
    // [END] PG
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Google Play
    // //////////////////////////////////////////////////
    private void setBusy(boolean isBusy, int messageResId) {
        misBusy = isBusy;
        // The Google Play button comes back only when a SKU was resolved, so clearing busy never
        // enables it for an unknown product.
        mbtnGooglePlay.setEnabled(!isBusy && msSku != null);
        mbtnPg.setEnabled(!isBusy);
        // A resource id of 0 clears the status text.
        mtxtPayResult.setText(messageResId == 0 ? "" : getString(messageResId));
    }

    private void startGooglePlayPurchase() {
        if (msSku == null) {
            return;
        }

        // Busy is set before any asynchronous work, so a repeated tap during connection is
        // dropped.
        setBusy(true, R.string.select_pay_type_processing);

        if (mBillingClient == null) {
            // The billing library requires enablePendingPurchases before build; pending purchases
            // then reach onPurchasesUpdated with a state other than PURCHASED and count as not
            // paid.
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }

        // When the client is already connected the query runs now; otherwise the state listener
        // continues to querySkuDetails once setup reports OK.
        if (mBillingClient.isReady()) {
            querySkuDetails();
        } else {
            mBillingClient.startConnection(mBillingClientStateListener);
        }
    }

    /**
     * Shared end of every failed step: it logs the billing response when there is one, then
     * unlocks the buttons with the not-paid message. Once the screen is finishing, the views are
     * left alone.
     */
    private void purchaseNotCompleted(BillingResult billingResult) {
        if (billingResult != null) {
            Log.d(TAG, "purchase not completed : " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
        if (isFinishing()) {
            return;
        }
        setBusy(false, R.string.select_pay_type_not_paid);
    }

    private BillingClientStateListener mBillingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Only an OK setup continues; any other response ends this attempt.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                querySkuDetails();
            } else {
                purchaseNotCompleted(billingResult);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A purchase in progress has not completed; the next tap connects again.
            if (misBusy) {
                purchaseNotCompleted(null);
            }
        }
    };

    private void querySkuDetails() {
        // Asks for just this product, as an in-app item rather than a subscription.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(msSku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseListener);
    }

    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // The screen may have closed, or the client been ended, while the query ran; then
            // nothing is launched.
            if (isFinishing() || mBillingClient == null) {
                return;
            }

            SkuDetails skuDetails = null;
            // The exact SKU is searched for rather than taking the first entry. An error code, a
            // null list or no match all leave skuDetails null.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList) {
                    if (msSku.equals(details.getSku())) {
                        skuDetails = details;
                        break;
                    }
                }
            }

            if (skuDetails == null) {
                purchaseNotCompleted(billingResult);
                return;
            }

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // An OK here only means the Play purchase screen opened; the outcome arrives later in
            // mPurchasesUpdatedListener. A launch that is not OK ends the attempt now.
            BillingResult launchResult = mBillingClient.launchBillingFlow(SelectPayTypeActivity.this, flowParams);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseNotCompleted(launchResult);
            }
        }
    };

    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (isFinishing()) {
                return;
            }

            // Only a completed purchase of this product counts as paid.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // The first purchased entry for this SKU is handled and any others are
                    // ignored; a cancel, an error or a pending purchase falls through to
                    // purchaseNotCompleted.
                    if (msSku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        processPurchase(purchase);
                        return;
                    }
                }
            }

            purchaseNotCompleted(billingResult);
        }
    };

    /**
     * Stores the purchase before sending it, so it can be re-sent if the server call fails.
     */
    private void processPurchase(Purchase purchase) {
        // The click listener checked this code's length before the flow started, so the row is
        // stored under a code Recharge can use.
        final String userCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
        final String orderId = purchase.getOrderId();
        final String sku = purchase.getSku();
        final String token = purchase.getPurchaseToken();

        // false when the order is already stored (a repeated answer); it is sent again anyway.
        inAppDB.insert(userCode, orderId, sku, token);

        // Keeps the buttons locked while the server call runs.
        setBusy(true, R.string.select_pay_type_processing);

        // Any success answer counts as credited; the error listener decides by the answer's mode.
        HttpApi.purchase(this, orderId, sku, token, new DefaultHttpApi.ResponseSuccessListener() {
            @Override
            public void onResponse(JSONObject response) {
                purchaseCharged(orderId, token);
            }
        }, new DefaultHttpApi.ResponseErrorListener() {
            @Override
            public void onErrorResponse(JSONObject response) {
                // -1 when the answer carries no mode, which leads to the recharge path.
                int mode = response.optInt("mode", -1);

                if (mode == MODE_ALREADY_CHARGED) {
                    purchaseCharged(orderId, token);
                    return;
                }

                // Kept unprocessed for Recharge.
                setBusy(false, R.string.select_pay_type_saved_for_recharge);
                // The server's message, when present, is shown ahead of the saved-for-recharge
                // text.
                String message = response.optString("message", "");
                if ("".equals(message)) {
                    AlertDialogManager.showAlertDialog(SelectPayTypeActivity.this, R.string.select_pay_type_saved_for_recharge);
                } else {
                    AlertDialogManager.showAlertDialog(SelectPayTypeActivity.this,
                            message + "\n" + getString(R.string.select_pay_type_saved_for_recharge));
                }
            }
        });
    }

    /**
     * The server has credited the order: mark it processed, consume it on Google Play so the
     * product can be bought again, and close with RESULT_OK.
     */
    private void purchaseCharged(final String orderId, String token) {
        // The row is marked before consuming, so it stays marked as credited even if the consume
        // fails or there is no client.
        inAppDB.updateIsProcessed(orderId);

        // Without a client there is nothing to consume through, so only the result is delivered.
        if (mBillingClient == null) {
            finishPaid();
            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The Google consume is recorded as a separate flag. A failed consume leaves that
                // flag unset but still finishes as paid, because the server has already credited
                // the points.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    inAppDB.updateIsProcessedForGoogle(orderId);
                }
                finishPaid();
            }
        });
    }

    private void finishPaid() {
        // Returns when the screen is already closing, so the result and the toast are not
        // repeated.
        if (isFinishing()) {
            return;
        }
        // RESULT_OK tells ChargePaidActivity that the payment went through.
        setResult(RESULT_OK);
        finish();
        // Shown from the application context, so it outlives this screen.
        Toast.makeText(getApplicationContext(), R.string.select_pay_type_paid, Toast.LENGTH_SHORT).show();
    }
    // //////////////////////////////////////////////////
    // [END] Google Play
    // //////////////////////////////////////////////////
}
