/*
 * Hosts a browser fragment with the activity's top bar hidden, and loads the URL from the "url"
 * intent extra into it. Back presses go to the fragment first, so the page history is walked
 * before the activity closes.
 */
package com.belvifen.smaglobal.browser;

import android.os.Bundle;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.utils.StringUtil;

public class WebBrowserActivity extends BaseActivity {

	public static final String INTENT_EXTRA_URL = "url";

	private WebBrowserFragment fragWebBrowser;

	// //////////////////////////////////////////////////
	// [START] Activity Events
	// //////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);

		setShowTopBar(false);

		// The fragment is declared in the layout, so it can only be found after setContentView has
		// run.
		fragWebBrowser = (WebBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.fragWebBrowser);

		// 이동할 페이지 확인하여 로딩
		String url = StringUtil.evl(getIntent().getStringExtra(INTENT_EXTRA_URL), "");
		fragWebBrowser.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// A false result means the fragment did not use the press, so the default back behaviour
		// runs.
		if (!fragWebBrowser.handleBackPress()) {
			super.onBackPressed();
		}
	}

	// //////////////////////////////////////////////////
	// [END] Activity Events
	// //////////////////////////////////////////////////

}
