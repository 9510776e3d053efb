/*
 * Shows a web page in a WebViewFragment under a top bar with a back icon. The title and URL come
 * from intent extras, along with a flag that hides the banner. When the URL contains one of three
 * StaticUrls paths, the activity asks for read access to external storage right after starting the
 * load. The answer arrives in onRequestPermissionsResult, which shows a toast only when the user
 * denies and the system still allows a rationale. Back presses go to the fragment first.
 */
package com.belvifen.smaglobal.browser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.utils.StringUtil;

public class WebViewActivity extends BaseActivity {

	public static final String INTENT_EXTRA_TITLE = "title";
	public static final String INTENT_EXTRA_URL = "url";
	public static final String INTENT_EXTRA_IS_HIDDEN_BANNER = "isHiddenBanner";

	private WebViewFragment mfragWebView;

	// //////////////////////////////////////////////////
	// [START] Activity Events
	// //////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		mfragWebView = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragWebView);

		// 이동할 페이지 확인하여 로딩 및 상단바 설정
		Intent intent = getIntent();
		String title = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_TITLE), "");
		String url = StringUtil.evl(intent.getStringExtra(INTENT_EXTRA_URL), "");
		// When the flag is absent it defaults to false, so the banner stays visible unless the
		// caller hides it.
		boolean isHiddenBanner = intent.getBooleanExtra(INTENT_EXTRA_IS_HIDDEN_BANNER, false);

		setTopBar(title, ICON_TYPE.BACK, ICON_TYPE.NONE);
		// The banner flag is applied before loadUrl is called.
		mfragWebView.setHiddenBanner(isHiddenBanner);
		mfragWebView.loadUrl(url);

		// contains matches anywhere in the URL, so a matching path with extra query parameters
		// still counts. The request is made every time such a page opens, whatever the current
		// grant state.
		if ((url.contains(StaticUrls.WEB_GUIDE)) || (url.contains(StaticUrls.WEB_CUSTOMER_CENTER)) || (url.contains(StaticUrls.WEB_MISSION_CHARGE))) {
			ActivityCompat.requestPermissions(this, marrPermission, REQUEST_CODE_PERMISSION);
		}
	}

	@Override
	public void onBackPressed() {
		if (!mfragWebView.handleBackPress()) {
			super.onBackPressed();
		}
	}
	// //////////////////////////////////////////////////
	// [END] Activity Events
	// //////////////////////////////////////////////////

	// //////////////////////////////////////////////////
	// [START] Permissions
	// //////////////////////////////////////////////////
	private static final int REQUEST_CODE_PERMISSION = 1111;
	/**
	 * A one-element array; the result handler reads index 0 as the permission for its rationale
	 * check.
	 */
	private final String[] marrPermission = { Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// 액세스 파일 시스템의 requestPermissions 응답 핸들러
			case REQUEST_CODE_PERMISSION :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, marrPermission[0])) {
					// The toast appears only while a rationale may be shown; a denial the system
					// will no longer re-ask for produces nothing.
					AlertDialogManager.showToast(this, R.string.alert_denied_permission_for_upload_image);
				}
				break;
		}

	}
	// //////////////////////////////////////////////////
	// [END] Permissions
	// //////////////////////////////////////////////////
}
