/*
 * Walks a new user through three server steps whose order the state fields enforce: sending a code
 * sets msEmail and locks the address, confirming the code sets msAuthCode and locks the code, and
 * sign-up needs both. Each step is a click handled in mClickListener, checked locally, then sent
 * through HttpApi with listener fields that update those fields and the buttons. A successful
 * sign-up returns an access token, which is stored with msEmail in the default shared preferences
 * before the profile request. The screen closes once the profile arrives, opening
 * PhoneAuthActivity first when the stored phone flag is not Y.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.StringUtil;

import org.json.JSONObject;

/**
 * Email sign-up, opened by LoginActivity after the terms are agreed: a code is mailed to the
 * address and confirmed, a numeric password is chosen on the keypad, the account is created and the
 * user is logged in the same way LoginActivity does after an email login.
 */
public class EmailAuthActivity extends BaseActivity {
    private static final String TAG = "EmailAuthActivity";

    private EditText medtEmail;
    private EditText medtAuthCode;
    private EditText medtPassword;
    private EditText medtPasswordConfirm;
    private Button mbtnEmailAuthRequest;
    private Button mbtnEmailAuthConfirm;
    private Button mbtnSignUp;

    /**
     * Created once in onCreate and shared by both password fields; whichever field was tapped last
     * receives the digits.
     */
    private PasswordKeypad mKeypad;

    /**
     * The address the code was sent to. The confirm and sign-up requests use this one, not the
     * field, which stays locked once a code has been sent.
     */
    private String msEmail = null;
    /**
     * The code the server accepted; null until then. Sign-up sends it again.
     */
    private String msAuthCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth);
        setTopBar(getString(R.string.title_email_auth), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        medtEmail = (EditText) findViewById(R.id.edtEmail);
        medtAuthCode = (EditText) findViewById(R.id.edtAuthCode);
        medtPassword = (EditText) findViewById(R.id.edtPassword);
        medtPassword.setOnClickListener(mClickListener);
        medtPasswordConfirm = (EditText) findViewById(R.id.edtPasswordConfirm);
        medtPasswordConfirm.setOnClickListener(mClickListener);

        mbtnEmailAuthRequest = (Button) findViewById(R.id.btnEmailAuthRequest);
        mbtnEmailAuthRequest.setOnClickListener(mClickListener);
        mbtnEmailAuthConfirm = (Button) findViewById(R.id.btnEmailAuthConfirm);
        mbtnEmailAuthConfirm.setOnClickListener(mClickListener);
        mbtnSignUp = (Button) findViewById(R.id.btnSignUp);
        mbtnSignUp.setOnClickListener(mClickListener);

        mKeypad = new PasswordKeypad(this);
    }

    /**
     * One listener for every clickable view, dispatched by view id. Each branch stops at the first
     * failed check with its own alert, so nothing is sent until the input passes.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnEmailAuthRequest:
                    // Trimmed before both checks, so an address of only spaces counts as empty and
                    // gets the empty-address alert rather than the invalid-format one.
                    String sEmail = medtEmail.getText().toString().trim();
                    if ("".equals(sEmail)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_empty);
                        return;
                    }
                    if (!StringUtil.isValidEmail(sEmail)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_invalid);
                        return;
                    }
                    connectRequestEmailAuthCode(sEmail);
                    break;

                case R.id.btnEmailAuthConfirm:
                    // msEmail is null until a send has been started, and again after a send fails,
                    // so confirming is refused in both cases.
                    if (msEmail == null) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_auth_code_not_sent);
                        return;
                    }
                    String sAuthCode = medtAuthCode.getText().toString().trim();
                    if ("".equals(sAuthCode)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_auth_code_invalid);
                        return;
                    }
                    connectConfirmEmailAuthCode(msEmail, sAuthCode);
                    break;

                case R.id.edtPassword:
                case R.id.edtPasswordConfirm:
                    medtEmail.clearFocus();
                    medtAuthCode.clearFocus();
                    // v is one of the two password EditTexts, so the cast holds; the keypad writes
                    // its digits into that field.
                    mKeypad.show((EditText) v);
                    break;

                case R.id.btnSignUp:
                    // msAuthCode is set only by a successful confirm, so sign-up cannot run before
                    // the server has accepted a code.
                    if (msAuthCode == null) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_email_auth_not_confirmed);
                        return;
                    }
                    // The passwords are not trimmed, unlike the address and the code.
                    String sPassword = medtPassword.getText().toString();
                    String sPasswordConfirm = medtPasswordConfirm.getText().toString();
                    if ("".equals(sPassword)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_password_empty);
                        return;
                    }
                    // The length must equal R.integer.password_length, the same limit
                    // PasswordKeypad passes to the keypad dialog, so a field filled on the keypad
                    // can only fail here by being too short.
                    if (sPassword.length() != getResources().getInteger(R.integer.password_length)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_password_not_length_6);
                        return;
                    }
                    if (!sPassword.equals(sPasswordConfirm)) {
                        AlertDialogManager.showAlertDialog(EmailAuthActivity.this, R.string.alert_password_mismatch);
                        return;
                    }
                    connectSignUpEmail(msAuthCode, msEmail, sPassword);
                    break;
            }
        }
    };

    /**
     * Reads data.message when present; an answer without one shows nothing.
     */
    private void showDataMessage(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        String sMessage = data != null ? data.optString("message") : "";
        if (!"".equals(sMessage))
            AlertDialogManager.showToast(EmailAuthActivity.this, sMessage);
    }


//---------- Requests ----------//
    private void connectRequestEmailAuthCode(String sEmail) {
        // The address is locked while the request is out and after it succeeds, so the code that
        // arrives belongs to the address shown.
        medtEmail.setEnabled(false);
        mbtnEmailAuthRequest.setEnabled(false);
        // Set before the answer arrives; the error listener clears it again.
        msEmail = sEmail;

        HttpApi.requestEmailAuthCode(this, sEmail, mResponseRequestEmailAuthCodeOkConnectListener, mResponseRequestEmailAuthCodeErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseRequestEmailAuthCodeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            // The send button comes back so the code can be sent again to the same address.
            mbtnEmailAuthRequest.setEnabled(true);
            showDataMessage(response);
        }
    };

    private DefaultHttpApi.ResponseErrorListener mResponseRequestEmailAuthCodeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject response) {
            // A failed send undoes everything connectRequestEmailAuthCode set: msEmail goes back
            // to null and the address and button unlock, so a corrected address can be sent.
            msEmail = null;
            medtEmail.setEnabled(true);
            mbtnEmailAuthRequest.setEnabled(true);

            // Error answers carry message at the top level, while success answers carry it under
            // data; an empty or missing one falls back to the generic error dialog.
            String sMessage = response.optString("message");
            if ("".equals(sMessage))
                AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this);
            else
                AlertDialogManager.showAlertDialog(EmailAuthActivity.this, sMessage);
        }
    };

    private void connectConfirmEmailAuthCode(String sEmail, final String sAuthCode) {
        // Only a success listener is given here, so nothing in this activity changes when the
        // server rejects the code; the field and button stay enabled for another try.
        HttpApi.confirmEmailAuthCode(this, sEmail, sAuthCode, new DefaultHttpApi.ResponseSuccessListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Once confirmed, the address and the code can no longer change.
                msAuthCode = sAuthCode;
                // The email field is still disabled from the send, so after these three only the
                // password fields and sign-up stay active.
                mbtnEmailAuthRequest.setEnabled(false);
                medtAuthCode.setEnabled(false);
                mbtnEmailAuthConfirm.setEnabled(false);

                showDataMessage(response);
            }
        });
    }

    private void connectSignUpEmail(String sAuthCode, String sEmail, String sPassword) {
        // As with the confirm step, only a success listener is passed.
        HttpApi.signUpEmail(this, sAuthCode, sEmail, sPassword, mResponseSignUpEmailOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseSignUpEmailOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getJSONObject and getString throw when data or access_token is missing, which
                // lands in the catch and shows the generic error instead of storing a token.
                saveLoginAndConnectMe(response.getJSONObject("data").getString("access_token"));
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(EmailAuthActivity.this, e);
            }
        }
    };

    /**
     * The same steps as LoginActivity after an email login: store the token and address, then
     * load the profile.
     */
    private void saveLoginAndConnectMe(String sToken) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EmailAuthActivity.this);
        SharedPreferences.Editor spEdit = sp.edit();
        spEdit.putString("com.belvifen.smaglobal.AccessToken", sToken);
        // msEmail is the address confirmed earlier, still set because only a failed send clears
        // it.
        spEdit.putString("com.belvifen.smaglobal.UserEmailAddress", msEmail);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads through the same preferences in this process already see the token.
        spEdit.apply();

        HttpApi.me(this, mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            // The profile is cached by then; a phone that is not verified yet goes to PhoneAuth.
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EmailAuthActivity.this);
            String sIsPhoneNumberAuth = sp.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");

            // A missing flag reads as an empty string, which is not Y, so an unknown state also
            // leads to phone verification; the comparison ignores case.
            if (!"Y".equals(sIsPhoneNumberAuth.toUpperCase())) {
                startActivity(new Intent(EmailAuthActivity.this, PhoneAuthActivity.class));
            }

            // This screen closes in both cases, so going back from PhoneAuthActivity does not
            // return to the sign-up form.
            finish();
        }
    };
//----------//
}
