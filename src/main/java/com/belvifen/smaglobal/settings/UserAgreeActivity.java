/*
 * Displays two HTML texts passed in as intent extras, and returns RESULT_OK to the caller only
 * once both agreement checkboxes are ticked. onCreate reads the extras, fills the two text views
 * and wires the agree button. The click listener then checks both boxes. If either is unticked it
 * shows an alert and the screen stays open; otherwise it puts the isEmailLogin flag back into the
 * result intent and finishes.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.utils.StringUtil;

/**
 * Shows the terms of use and the privacy policy (HTML, from LoginActivity's terms request). Agreeing
 * to both returns RESULT_OK with the caller's isEmailLogin flag, so the caller knows which sign-up
 * to continue with.
 */
public class UserAgreeActivity extends BaseActivity {
    private static final String TAG = "UserAgreeActivity";

    /**
     * Extra keys shared with the caller. The first is read from the launching intent and also
     * written to the result; the other two carry the HTML bodies.
     */
    public static final String INTENT_EXTRA_IS_EMAIL_LOGIN = "isEmailLogin";
    public static final String INTENT_EXTRA_TERMS_USE = "termsUse";
    public static final String INTENT_EXTRA_PRIVACY_POLICY = "privacyPolicy";

    private CheckBox mchkAgreeTermsUse;
    private CheckBox mchkAgreePrivacyPolicy;

    /**
     * Defaults to true, matching the getBooleanExtra default, so a launch without the extra is
     * treated as email login.
     */
    private boolean misEmailLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agree);
        setTopBar(getString(R.string.title_user_agree), ICON_TYPE.BACK, ICON_TYPE.NONE);

        BaseApplication.sendAnalyticsWithActivityName(TAG);

        Intent intent = getIntent();
        misEmailLogin = intent.getBooleanExtra(INTENT_EXTRA_IS_EMAIL_LOGIN, true);
        String sTermsUse = StringUtil.nvl(intent.getStringExtra(INTENT_EXTRA_TERMS_USE));
        String sPrivacyPolicy = StringUtil.nvl(intent.getStringExtra(INTENT_EXTRA_PRIVACY_POLICY));

        ((TextView) findViewById(R.id.txtTermsUse)).setText(StringUtil.changeStringFromHtml(sTermsUse));
        ((TextView) findViewById(R.id.txtPrivacyPolicy)).setText(StringUtil.changeStringFromHtml(sPrivacyPolicy));

        // Kept as fields because the click listener reads their checked state when the button is
        // pressed, not when the screen is created.
        mchkAgreeTermsUse = (CheckBox) findViewById(R.id.chkAgreeTermsUse);
        mchkAgreePrivacyPolicy = (CheckBox) findViewById(R.id.chkAgreePrivacyPolicy);

        ((Button) findViewById(R.id.btnAgree)).setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnAgree) {
                // With either box unticked no result is set and the activity stays open, so
                // backing out gives the caller Android's default canceled result.
                if (!mchkAgreeTermsUse.isChecked() || !mchkAgreePrivacyPolicy.isChecked()) {
                    AlertDialogManager.showAlertDialog(UserAgreeActivity.this, R.string.alert_agree_all_terms);
                    return;
                }

                // The caller reads the flag from the result intent, so it must never be null.
                Intent result = new Intent();
                result.putExtra(INTENT_EXTRA_IS_EMAIL_LOGIN, misEmailLogin);
                setResult(RESULT_OK, result);
                finish();
            }
        }
    };
}
