/*
 * Opens a web page in the embedded WebViewFragment by posting the user code and email from the
 * intent extras to the given URL. The title from the extras goes in the top bar. Back presses go
 * to the web view first and close the activity only when the fragment doesn't handle them.
 */
package com.belvifen.smaglobal.charge;

import android.content.Intent;
import android.os.Bundle;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.browser.WebViewFragment;
import com.belvifen.smaglobal.utils.StringUtil;

import java.util.HashMap;

public class InappFocusmActivity extends BaseActivity {
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_EXTRA_USER_CODE = "userCode";
    public static final String INTENT_EXTRA_EMAIL = "email";

    private WebViewFragment mfragWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        BaseApplication.sendAnalyticsWithActivityName("InappFocusmActivity");

        mfragWebView = (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragWebView);

        Intent intent = getIntent();
        // Each extra passes through evl with "" as the fallback argument, so a missing extra is
        // never passed on as null.
        String title = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
        String url = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");
        String userCode = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_USER_CODE), "");
        String email = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_EMAIL), "");

        setTopBar(title, ICON_TYPE.BACK, ICON_TYPE.NONE);

        HashMap<String, String> param = new HashMap<>();

        // The user code is sent under the key "userId".
        param.put("userId", userCode);
        param.put("email", email);

        mfragWebView.postUrl(url, param);
    }

    @Override
    public void onBackPressed() {
        // Only a false result from handleBackPress lets the activity close.
        if (! mfragWebView.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
