/*
 * Runs the point-gift screen. donate checks login and both inputs, then calls HttpApi.donatePoint.
 * Its success listener clears the fields, shows a message and calls connectMe. connectMe's
 * listeners feed the point count into MyPointInfoFragment. onResume repeats that refresh each time
 * the screen returns, or resets the display to zero when no one is logged in.
 */
package com.belvifen.smaglobal.charge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import org.json.JSONObject;

/**
 * Gift of points to another user (FREE_TYPE_DONATE). The user enters the other user's code and a
 * point count; the server moves the points (charge/gift). On success the server's message is shown
 * and the points are refreshed.
 */
public class ChargeDonateActivity extends BaseActivity {
    private static final String TAG = "ChargeDonateActivity";

    private EditText medtTargetUserCode;
    private EditText medtGiftPoint;
    private Button mbtnDonate;

    private MyPointInfoFragment mfragMyPointInfo;
    private SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_donate);
        setTopBar(getString(R.string.title_donate), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        medtTargetUserCode = (EditText) findViewById(R.id.edtTargetUserCode);
        medtGiftPoint = (EditText) findViewById(R.id.edtGiftPoint);
        mbtnDonate = (Button) findViewById(R.id.btnDonate);
        mbtnDonate.setOnClickListener(mClickListener);

        // The point fragment is declared in the layout, so it exists after setContentView. Seeding
        // it with zeros keeps the display empty until the first me response arrives.
        mfragMyPointInfo = (MyPointInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragMyPointInfo);
        mfragMyPointInfo.setValue("0", "0");
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onCreate and again whenever the screen comes back, for example after
        // the login screen opened from the alert in donate. The points are therefore refreshed for
        // the current login state.
        if (isLoggedIn()) {
            connectMe();
        } else {
            mfragMyPointInfo.setValue("0", "0");
        }
    }

    private boolean isLoggedIn() {
        // A user counts as logged in when a non-empty access token is stored; a missing key reads
        // as "" and counts as logged out.
        return !"".equals(mPref.getString("com.belvifen.smaglobal.AccessToken", ""));
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnDonate) {
                donate();
            }
        }
    };

    private void donate() {
        if (!isLoggedIn()) {
            // Confirm starts login through loginClickListener; cancel has no listener and only
            // closes the dialog.
            AlertDialogManager.showAlertDialog(this, R.string.alert_need_login, R.string.alert_confirm,
                    AlertDialogListener.loginClickListener(this), R.string.alert_cancel, null);
            return;
        }

        // Trimming makes input made only of spaces count as empty.
        String targetUserCode = medtTargetUserCode.getText().toString().trim();
        String giftPoint = medtGiftPoint.getText().toString().trim();

        if ("".equals(targetUserCode)) {
            AlertDialogManager.showAlertDialog(this, R.string.alert_donate_empty_target_user_code);
            return;
        }

        if ("".equals(giftPoint)) {
            AlertDialogManager.showAlertDialog(this, R.string.alert_donate_empty_gift_point);
            return;
        }

        // A whole number above zero, sent without leading zeros.
        long lGiftPoint;
        try {
            // For example, "007" parses to 7 and is sent as "7". Text such as "abc", or a number
            // beyond the long range, throws and becomes 0, which the next check rejects, as it
            // does "-5" or "0".
            lGiftPoint = Long.parseLong(giftPoint);
        } catch (NumberFormatException e) {
            lGiftPoint = 0;
        }
        if (lGiftPoint <= 0) {
            AlertDialogManager.showAlertDialog(this, R.string.alert_donate_invalid_gift_point);
            return;
        }

        // The target code goes out trimmed but otherwise unchecked; its validity is left to the
        // server.
        HttpApi.donatePoint(this, targetUserCode, Long.toString(lGiftPoint), mResponseDonateOkConnectListener);
    }

    /**
     * www - 포인트 선물
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseDonateOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            // The server's message comes in data.message (or at the top level); without one a
            // default text is shown.
            String message = "";
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                message = data.optString("message", "");
            }
            if ("".equals(message)) {
                message = response.optString("message", "");
            }
            if ("".equals(message)) {
                message = getString(R.string.alert_donate_success);
            }

            // The fields are cleared only in this success path, so a new gift starts from empty
            // inputs.
            medtTargetUserCode.setText("");
            medtGiftPoint.setText("");

            AlertDialogManager.showAlertDialog(ChargeDonateActivity.this, message);

            // The gift changed the user's points.
            connectMe();
        }
    };

    /**
     * www - 유저 정보 (포인트)
     */
    private void connectMe() {
        HttpApi.me(this, mResponseMeOkConnectListener, mResponseMeErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                // Point is read as a string and shown as it comes, with the second value fixed at
                // "0". A response without data or Point throws a JSONException, which ends up in
                // the unknown-error dialog.
                mfragMyPointInfo.setValue(data.getString("Point"), "0");
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChargeDonateActivity.this, e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mResponseMeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject response) {
            // optString without a fallback gives "" when the server sends no message, so the
            // dialog may show empty text.
            AlertDialogManager.showAlertDialog(ChargeDonateActivity.this, response.optString("message"));
        }
    };
}
