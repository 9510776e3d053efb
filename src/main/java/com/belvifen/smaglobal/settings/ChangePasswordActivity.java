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
import com.belvifen.smaglobal.tools.NumberKeypadDialog;

import org.json.JSONObject;

/**
 * Password change for email accounts (opened from MyPageActivity). All three fields are typed on
 * the number keypad. The server checks the current password; its answer, or its error, is shown.
 */
public class ChangePasswordActivity extends BaseActivity {
    private static final String TAG = "ChangePasswordActivity";

    private EditText medtOldPassword;
    private EditText medtNewPassword;
    private EditText medtNewPasswordConfirm;

    private NumberKeypadDialog dlgNumberKeypad;
    /**
     * The field the keypad is currently writing into.
     */
    private EditText medtKeypadTarget;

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

        dlgNumberKeypad = new NumberKeypadDialog(this, mTextChangeListener, getResources().getInteger(R.integer.password_length));
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edtOldPassword:
                case R.id.edtNewPassword:
                case R.id.edtNewPasswordConfirm:
                    medtKeypadTarget = (EditText) v;
                    dlgNumberKeypad.show();
                    break;

                case R.id.btnChangePassword:
                    String sOldPassword = medtOldPassword.getText().toString();
                    String sNewPassword = medtNewPassword.getText().toString();
                    String sNewPasswordConfirm = medtNewPasswordConfirm.getText().toString();
                    int iPasswordLength = getResources().getInteger(R.integer.password_length);

                    if ("".equals(sOldPassword) || "".equals(sNewPassword)) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_empty);
                        return;
                    }
                    if (sOldPassword.length() != iPasswordLength || sNewPassword.length() != iPasswordLength) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_not_length_6);
                        return;
                    }
                    if (!sNewPassword.equals(sNewPasswordConfirm)) {
                        AlertDialogManager.showAlertDialog(ChangePasswordActivity.this, R.string.alert_password_mismatch);
                        return;
                    }
                    HttpApi.changePassword(ChangePasswordActivity.this, sOldPassword, sNewPassword, mResponseChangePasswordOkConnectListener);
                    break;
            }
        }
    };

    private NumberKeypadDialog.OnTextChangeListener mTextChangeListener = new NumberKeypadDialog.OnTextChangeListener() {
        @Override
        public void onTextChange(String sText) {
            if (medtKeypadTarget != null)
                medtKeypadTarget.setText(sText);
        }

        @Override
        public void onComplete() {
        }
    };

    private DefaultHttpApi.ResponseSuccessListener mResponseChangePasswordOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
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
