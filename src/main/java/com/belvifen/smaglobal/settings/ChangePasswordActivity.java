/*
 * Changes the account password after local checks. Tapping any of the three fields opens the
 * shared PasswordKeypad on that field. The change button reads all three fields and checks for
 * empty values, the length from R.integer.password_length and the confirmation match; only after
 * all pass does it call HttpApi.changePassword. The success listener reads data.message from the
 * answer and shows it in a dialog that uses the listener from
 * AlertDialogListener.finishClickListener.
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

import org.json.JSONObject;

/**
 * Password change for email accounts (opened from MyPageActivity). All three fields are typed on
 * the number keypad. The server checks the current password; its answer, or its error, is shown.
 */
public class ChangePasswordActivity extends BaseActivity {
    /**
     * Sent as the analytics screen name.
     */
    private static final String TAG = "ChangePasswordActivity";

    private EditText medtOldPassword;
    private EditText medtNewPassword;
    private EditText medtNewPasswordConfirm;

    /**
     * One keypad instance serves all three fields; show binds it to whichever field was tapped.
     */
    private PasswordKeypad mKeypad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTopBar(getString(R.string.title_change_password), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        medtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        medtOldPassword.setOnClickListener(mClickListener);
        medtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        medtNewPassword.setOnClickListener(mClickListener);
        medtNewPasswordConfirm = (EditText) findViewById(R.id.edtNewPasswordConfirm);
        medtNewPasswordConfirm.setOnClickListener(mClickListener);
        ((Button) findViewById(R.id.btnChangePassword)).setOnClickListener(mClickListener);

        mKeypad = new PasswordKeypad(this);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edtOldPassword:
                case R.id.edtNewPassword:
                case R.id.edtNewPasswordConfirm:
                    mKeypad.show((EditText) v);
                    break;

                case R.id.btnChangePassword:
                    String sOldPassword = medtOldPassword.getText().toString();
                    String sNewPassword = medtNewPassword.getText().toString();
                    String sNewPasswordConfirm = medtNewPasswordConfirm.getText().toString();
                    int iPasswordLength = getResources().getInteger(R.integer.password_length);

                    // The confirmation is not checked for emptiness here; an empty confirmation
                    // fails the equality check below instead.
                    if ("".equals(sOldPassword) || "".equals(sNewPassword)) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_empty);
                        return;
                    }
                    // Both passwords must have exactly the configured length. Example: with a
                    // length of 6, "12345" or "1234567" in either field shows this alert.
                    if (sOldPassword.length() != iPasswordLength || sNewPassword.length() != iPasswordLength) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_not_length_6);
                        return;
                    }
                    // Compared only after the length checks, so this alert appears only for
                    // passwords of the right length.
                    if (!sNewPassword.equals(sNewPasswordConfirm)) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_mismatch);
                        return;
                    }
                    // Only the success answer is handled in this class; the current password is
                    // checked by the server, not locally.
                    HttpApi.changePassword(ChangePasswordActivity.this, sOldPassword, sNewPassword, mResponseChangePasswordOkConnectListener);
                    break;
            }
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseChangePasswordOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // A missing data object or message throws, which shows the unknown-error dialog
                // instead of the server message.
                JSONObject data = response.getJSONObject("data");
                String sMessage = data.getString("message");

                AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, sMessage,
                        AlertDialogListener.finishClickListener(ChangePasswordActivity.this));
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(ChangePasswordActivity.this, e);
            }
        }
    };
}
