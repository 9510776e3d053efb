/*
 * Same flow as WebViewActivity but without the banner flag or the permission request. It sets a
 * top bar with a back icon and the "title" extra, loads the "url" extra into a
 * WebViewWithoutBannerFragment, and lets the fragment handle back presses first.
 */
package com.belvifen.smaglobal.browser;

import android.content.Intent;
import android.os.Bundle;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.utils.StringUtil;

public class WebViewWithoutBannerActivity extends BaseActivity {

	public static final String INTENT_EXTRA_TITLE = "title";
	public static final String INTENT_EXTRA_URL = "url";

	private WebViewWithoutBannerFragment mfragWebView;

	// //////////////////////////////////////////////////
	// [START] Activity Events
	// //////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_without_banner);

		// The fragment comes from the layout, so this lookup must come after setContentView.
		mfragWebView = (WebViewWithoutBannerFragment) getSupportFragmentManager().findFragmentById(R.id.fragWebView);

		// 이동할 페이지 확인하여 로딩 및 상단바 설정
		Intent intent = getIntent();
		String title = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
		String url = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");

		setTopBar(title, ICON_TYPE.BACK, ICON_TYPE.NONE);
		mfragWebView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// The activity's default back action runs only when the fragment reports that it did not
		// handle the press.
		if (!mfragWebView.handleBackPress()) {
			super.onBackPressed();
		}
	}
	// //////////////////////////////////////////////////
	// [END] Activity Events
	// //////////////////////////////////////////////////
}
