/*
 * Shows a grid of purchase buttons enabled by server flags, the user's point balance, and a
 * recharge button that sends locally stored purchase records to the server. onResume fetches user
 * info when an access token is stored, and that response then loads the button settings; with no
 * token it loads the settings directly and shows zero points. Tapping a grid item checks login and
 * phone authentication in preferences, then asks the server whether charging is allowed before
 * opening SelectPayTypeActivity. Recharging is a chain of asynchronous calls: processRecharge
 * sends the head of malistInAppDbInfo, and each purchase callback calls processRecharge again
 * until the list is empty. The chain shares storedInAppInfo and the two counters, so only one
 * chain should run at a time.
 */
package com.belvifen.smaglobal.charge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.db.InAppDbInfo;
import com.belvifen.smaglobal.db.InAppListDB;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.view.ExpandableHeightGridView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChargePaidActivity extends BaseActivity {

    private static final String TAG = "ChargePaidActivity";

    private ImageView mimgBanner;
    private ExpandableHeightGridView gridButton;
    private Button mbtnRecharge;

    private GridButtonAdapter adapterGridButton;
    /**
     * Backs adapterGridButton, so grid positions match list indexes and onItemClick reads iType by
     * position.
     */
    private ArrayList<GridButtonAdapter.GridButtonColumn> arrGridButton;
    private SharedPreferences mPref;

    private MyPointInfoFragment mfragMyPointInfo;

    /**
     * Each value is both an index into R.array.server_result_inapp_key and the SKU_TYPE sent to
     * SelectPayTypeActivity, so the array order must match these numbers.
     */
    private static final int INAPP_TYPE_1 = 0;
    private static final int INAPP_TYPE_2 = 1;
    private static final int INAPP_TYPE_3 = 2;
    private static final int INAPP_TYPE_4 = 3;
    private static final int INAPP_TYPE_5 = 4;
    private static final int INAPP_TYPE_6 = 5;

    private InAppListDB inAppDB = null;
    private InAppDbInfo storedInAppInfo = null;
    /**
     * Pending records for the current recharge run, consumed from the front by processRecharge.
     */
    private ArrayList<InAppDbInfo> malistInAppDbInfo = null;
    /**
     * Reset by recharge and reported in the summary dialog when the run ends.
     */
    private int miRechargeSuccess = 0;
    private int miRechargeFail = 0;
    /**
     * Keeps the tapped type across the asynchronous isCharge call, whose callback reads it.
     */
    private int miType = -1;

    /**
     * Stays false until a button settings response sets it from the PG_Android flag.
     */
    private boolean misShowPg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_paid);
        setTopBar(getString(R.string.title_paid_charge), ICON_TYPE.BACK, ICON_TYPE.CHARGE_GUIDE);

        mimgBanner = (ImageView) findViewById(R.id.imgBanner);
        mimgBanner.setOnClickListener(mClickListener);

        mbtnRecharge = (Button) findViewById(R.id.btnRecharge);
        mbtnRecharge.setOnClickListener(mClickListener);

        gridButton = (ExpandableHeightGridView) findViewById(R.id.gridButton);
        gridButton.setExpanded(true);
        gridButton.setOnItemClickListener(mItemClickListener);
        arrGridButton = new ArrayList<>();
        adapterGridButton = new GridButtonAdapter(this, arrGridButton);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        mfragMyPointInfo = (MyPointInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragMyPointInfo);
        // Placeholder until the user info response supplies the real balance.
        mfragMyPointInfo.setValue("0", "0");

        //storage
        inAppDB = new InAppListDB(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty token means no login, so user info is skipped and only the button settings are
        // loaded.
        if (! "".equals(mPref.getString("com.belvifen.smaglobal.AccessToken", ""))) {
            connectMe();
        } else {
            connectShowInappButton();
            mfragMyPointInfo.setValue("0", "0");
        }
    }

    private void recharge() {
        String userCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
        // Takes a snapshot of the records for this user; the run works through this copy while the
        // database is updated per record.
        malistInAppDbInfo = inAppDB.selectForServer(userCode);
        miRechargeSuccess = 0;
        miRechargeFail = 0;
        processRecharge();
    }
    /**
     * Handles at most one record per call and returns true if it sent one. Example: three records
     * where the second fails with a mode other than 5035 end with success 2 and fail 1, which
     * selects the failure message.
     */
    private boolean processRecharge() {
        if ((malistInAppDbInfo == null) || (malistInAppDbInfo.size() == 0)) {
            AlertDialogManager.showAlertDialog(ChargePaidActivity.this
                    , (miRechargeFail > 0) ? getString(R.string.alert_paid_charge_recharge_result_fail, miRechargeSuccess, miRechargeFail)
                                             : getString(R.string.alert_paid_charge_recharge_result_success, miRechargeSuccess, miRechargeFail)
            );
            showRechargeButton();
            // Refreshes points, which in turn reloads the button settings and the recharge button
            // visibility.
            connectMe();

            return false;
        }

        // Removing the head means each record is sent once; storedInAppInfo keeps it so the
        // callback knows which orderId to mark.
        storedInAppInfo = malistInAppDbInfo.remove(0);
        connectPurchaseStoredProduct(storedInAppInfo.orderId, storedInAppInfo.sku, storedInAppInfo.token);

        return true;
    }

    private void showRechargeButton()
    {
        String userCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
        // Queries the database again instead of reading malistInAppDbInfo, because that list is
        // drained during a run.
        ArrayList<InAppDbInfo> alistInAppDbInfo = inAppDB.selectForServer(userCode);
        if ((alistInAppDbInfo == null) || (alistInAppDbInfo.size() == 0)) {
            mbtnRecharge.setVisibility(View.GONE);
        } else {
            mbtnRecharge.setVisibility(View.VISIBLE);
        }
    }

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String accessToken = mPref.getString("com.belvifen.smaglobal.AccessToken", "");
            String isPhoneNumberAuth = mPref.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");

            // Login is checked before phone authentication, and only the exact value "Y" passes
            // the second check.
            if ("".equals(accessToken)) {
                //log in
                AlertDialogManager.showAlertDialog(ChargePaidActivity.this
                        , R.string.alert_need_login
                        , R.string.alert_confirm
                        , AlertDialogListener.loginClickListener(ChargePaidActivity.this)
                        , R.string.alert_cancel
                        , null
                );
            } else if (! "Y".equals(isPhoneNumberAuth)) {
                //phone auth
                AlertDialogManager.showAlertDialog(ChargePaidActivity.this
                        , R.string.alert_need_phone_auth
                        , R.string.alert_confirm
                        , AlertDialogListener.phoneAuthClickListener(ChargePaidActivity.this)
                        , R.string.alert_cancel
                        , null
                );
            } else {
                //check ok
                connectIsCharge(arrGridButton.get(position).iType);
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRecharge:
                    recharge();
                    break;

                case R.id.imgBanner:
                    Intent intent = new Intent(ChargePaidActivity.this, WebBrowserActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_HOME);

                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * www - 결제상태 체크
     */
    private void connectIsCharge(int iType) {
        miType = iType;
        HttpApi.isCharge(this, mRequestIsChargeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mRequestIsChargeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                // getJSONObject and getString throw on a missing key, which leads to the
                // unknown-error dialog instead of either branch.
                String strIsCharge = jsonData.getJSONObject("Charge").getString("IsCharge_Android");

                String strIsChargeMessage = jsonData.getJSONObject("Charge").getString("IsChargeMessage_Android");

                // Upper-casing accepts "y" as well as "Y".
                if ("Y".equals(strIsCharge.toUpperCase())) {

                    Intent intent = new Intent(ChargePaidActivity.this, SelectPayTypeActivity.class);
                    intent.putExtra("IS_SHOW_PG", misShowPg);
                    intent.putExtra("SKU_TYPE", miType);
                    startActivity(intent);


                } else {
                    // 결제 불가 메세지
                    AlertDialogManager.showAlertDialog(ChargePaidActivity.this, strIsChargeMessage);
                }
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };

    /**
     * www - 유저 정보 (포인트)
     */
    private void connectMe() {
        HttpApi.me(this, mRequestMeOkConnectListener, mResponseMeErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mRequestMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                JSONObject jsonData = jsonObject.getJSONObject("data");

                String myPoints = jsonData.getString("Point");
                // The second value is always "0" here.
                mfragMyPointInfo.setValue(myPoints, "0");

                connectShowInappButton();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mResponseMeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject jsonData) {
            try {
                String strMessage = jsonData.optString("message");
                AlertDialogManager.showAlertDialog(ChargePaidActivity.this, strMessage);

                // Button settings still load after a user info error, so the grid is filled either
                // way.
                connectShowInappButton();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };

    /**
     * www - 인앱 버튼 설정값 호출
     */
    private void connectShowInappButton() {
        HttpApi.showChargeButton(this, mRequestShowInappButtonOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mRequestShowInappButtonOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                JSONObject jsonButton = jsonData.getJSONObject("Button");

                // Cleared first so repeated onResume calls don't add the same buttons twice.
                arrGridButton.clear();

                String[] arrServerResultInappKey = getResources().getStringArray(R.array.server_result_inapp_key);
                String strButton = "";

                // optString gives an empty string for a missing key, which leaves that button out.
                // Example: flags "Y" for the first key and "n" for the third add only
                // INAPP_TYPE_1, so grid position 0 maps to type 0.
                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_1]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_1, R.drawable.btn_pay_01));
                }

                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_2]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_2, R.drawable.btn_pay_02));
                }

                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_3]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_3, R.drawable.btn_pay_03));
                }

                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_4]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_4, R.drawable.btn_pay_04));
                }

                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_5]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_5, R.drawable.btn_pay_05));
                }

                strButton = jsonButton.optString(arrServerResultInappKey[INAPP_TYPE_6]);
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    arrGridButton.add(new GridButtonAdapter.GridButtonColumn(INAPP_TYPE_6, R.drawable.btn_pay_06));
                }

                // Reset before reading so a true value from an earlier response doesn't carry
                // over.
                misShowPg = false;
                strButton = jsonButton.optString("PG_Android");
                if ((strButton != null) && "Y".equals(strButton.toUpperCase())) {
                    misShowPg = true;
                }

                // Setting the adapter again redraws the grid with the rebuilt list.
                gridButton.setAdapter(adapterGridButton);
                showRechargeButton();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };

    /**
     * www - 인앱 결제 정보 전송
     */
    private void connectPurchaseStoredProduct(String orderId, String productId, String purchaseToken) {
        HttpApi.purchase(this, orderId, productId, purchaseToken
                , mRequestPurchaseStoredProductOkConnectListener
                , mRequestPurchaseStoredProductErrorConnectListener
        );
    }

    private DefaultHttpApi.ResponseSuccessListener mRequestPurchaseStoredProductOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // Marks the order before moving on, then counts it as a success.
                inAppDB.updateIsProcessed(storedInAppInfo.orderId);
                miRechargeSuccess ++;
                processRecharge();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mRequestPurchaseStoredProductErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject jsonData) {
            try {
                // A missing mode becomes -1 and is counted as a failure.
                int mode = jsonData.optInt("mode", -1);

                if (mode == 5035) {
                    // already recharged on the server: mark as processed, not counted as a failure
                    inAppDB.updateIsProcessed(storedInAppInfo.orderId);
                } else {
                    // A failed record is not marked processed in the database.
                    miRechargeFail ++;
                }

                processRecharge();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargePaidActivity.this, e);
            }
        }
    };
}
