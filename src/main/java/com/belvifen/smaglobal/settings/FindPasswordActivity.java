/*
 * Checks an address typed into one field and sends it with HttpApi.findPassword; the success
 * listener reads data.message from the answer and shows it with
 * AlertDialogListener.finishClickListener attached.
 */
package com.belvifen.smaglobal.settings;

import android.os.Bundle;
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
import com.belvifen.smaglobal.utils.StringUtil;

import org.json.JSONObject;

/**
 * Asks the server to mail a new password to an account address, then shows the server's message
 * and closes on confirm. Server errors are shown by the shared request path.
 */
public class FindPasswordActivity extends BaseActivity {
    private static final String TAG = "FindPasswordActivity";

    private EditText medtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        setTopBar(getString(R.string.title_find_password), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        medtEmail = (EditText) findViewById(R.id.edtEmail);
        ((Button) findViewById(R.id.btnFindPassword)).setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnFindPassword) {
                // Trimmed first, so spaces alone count as an empty address and get the
                // empty-address alert, not the format one.
                String sEmail = medtEmail.getText().toString().trim();
                if ("".equals(sEmail)) {
                    AlertDialogManager.showAlertDialog(FindPasswordActivity.this, R.string.alert_email_empty);
                    return;
                }
                if (!StringUtil.isValidEmail(sEmail)) {
                    AlertDialogManager.showAlertDialog(FindPasswordActivity.this, R.string.alert_email_invalid);
                    return;
                }
                // Only a success listener is passed here.
                HttpApi.findPassword(FindPasswordActivity.this, sEmail, mResponseFindPasswordOkConnectListener);
            }
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseFindPasswordOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Both getters throw when data or message is absent, so an answer without a
                // message shows the generic error dialog rather than an empty one.
                JSONObject data = response.getJSONObject("data");
                String sMessage = data.getString("message");

                AlertDialogManager.showAlertDialog(FindPasswordActivity.this, sMessage,
                        AlertDialogListener.finishClickListener(FindPasswordActivity.this));
            } catch (Exception e) {
                // The exception is handed to the dialog, and the activity is not finished, so the
                // user can try again.
                AlertDialogManager.unknownErrorAlertDialog(FindPasswordActivity.this, e);
            }
        }
    };
}
