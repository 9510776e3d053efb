/*
 * Full-screen web player: it opens the URL from the "url" intent extra in a VideoEnabledWebView. A
 * VideoEnabledWebChromeClient moves video between the page layout and the video layout, and its
 * callback sets or clears the window's fullscreen and keep-screen-on flags. InsideWebViewClient
 * keeps ordinary links in the view, hands "intent:" links to other apps or the store search, and
 * opens "tvcast:" links in a new PlayerActivity. The back key goes first to the chrome client,
 * then to the page history, then closes the activity.
 */
package com.belvifen.smaglobal.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.LocaleUtil;

import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity {
	private VideoEnabledWebView mwebView;
	private VideoEnabledWebChromeClient mwebChromeClient;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		mwebView = new VideoEnabledWebView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mwebView.setLayoutParams(params);


		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
		// The web view lives in nonVideoLayout; videoLayout and loadingView are handed to the
		// client for full-screen video.
		mwebChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mwebView) 
		{
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		};

		mwebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				if (fullscreen) {
					WindowManager.LayoutParams attrs = getWindow().getAttributes(); 
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					// Low-profile mode dims the system bars while video is full screen; leaving
					// full screen restores them and clears both window flags.
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

				} else {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		});

		// 웹뷰 설정
		WebSettings webSettings = mwebView.getSettings();
		((RelativeLayout) nonVideoLayout).addView(mwebView);
		mwebView.setWebChromeClient(mwebChromeClient);
		mwebView.setWebViewClient(new InsideWebViewClient());

		mwebView.setHorizontalScrollBarEnabled(false); //가로 스크롤바 없애기
		mwebView.setVerticalScrollBarEnabled(true); //세로 스크롤바 유지
		mwebView.setInitialScale(1); //스케일
		mwebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); //스크롤을 컨텐츠 영역으로 오버레이
		mwebView.setBackgroundColor(0);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Fixes the text zoom at 100 percent, so the system font scale does not enlarge page
			// text.
			mwebView.getSettings().setTextZoom(100);
		}

		webSettings.setJavaScriptEnabled(true); // Javascript 설정
		webSettings.setUseWideViewPort(true); //전체 컨텐츠가 웹 뷰보다 클 경우 스크린 사이즈에 맞게 조정 부분 확대 축소 가능
		webSettings.setLoadWithOverviewMode(true); //웹뷰 페이지 로딩 후 스크린 사이즈에 맞게 조정
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 웹뷰 캐시 사용 설정
		webSettings.setPluginState(WebSettings.PluginState.ON); // 웹뷰 플러그인 사용 설정
		webSettings.setDefaultTextEncodingName("euc-kr"); // 웹뷰 디코딩 설정
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 웹뷰 랜더링 우선순위 설정 
		webSettings.setLoadsImagesAutomatically(true); // 웹뷰 이미지 자동 로딩 설정

		String szUserAgent = webSettings.getUserAgentString();
		// Appends the app language, an AndroidAPP marker and the package name to the default
		// agent, separated by semicolons.
		szUserAgent += ";" + LocaleUtil.getLanguage() + ";AndroidAPP;package(" + getPackageName() + ")";
		webSettings.setUserAgentString(szUserAgent);

		Intent intent = getIntent();
		String uri = intent.getStringExtra("url"); 
		mwebView.loadUrl(uri);
	}

	@Override
	public void onDestroy(){
		if(mwebView != null) {
			// Destroys the web view only after the zoom controls timeout, on a one-shot Timer
			// whose task cancels its own timer and then runs destroy on the UI thread.
			long timeout = ViewConfiguration.getZoomControlsTimeout();
			final Timer t = new Timer();
			t.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					t.cancel();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							mwebView.destroy();
							mwebView = null;
						}
					});
				}
			}, timeout);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(mwebView != null)
			mwebView.onPause();

		super.onPause();
	}

	@Override
	public void onResume() {
		if(mwebView != null)
			mwebView.onResume();

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The chrome client gets the back key first; only if it returns false does the page
		// history or the default finish apply.
		if (!mwebChromeClient.onBackPressed()) {
			if(mwebView.canGoBack())
				mwebView.goBack();
			else
				super.onBackPressed();
		}
	}

	private class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Parses an intent: link. If nothing can handle it and it names a package, this opens
			// a store search for that package; otherwise it views the intent's data URI. Returning
			// false on a parse or launch error lets the WebView handle the link itself.
			if (url.startsWith("intent:")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					//앱이 존재하지 않을경우 검색
					if (getPackageManager().resolveActivity(intent, 0) == null) {
						String pkgname = intent.getPackage();
						if (pkgname != null) {
							Uri uri = Uri.parse("market://search?q=pname:" + pkgname);
							intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return true;
						}
					}
					Uri uri = Uri.parse(intent.getDataString());
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					return true;
				} catch (ActivityNotFoundException e) {
					Log.d("nh", "ActivityNotFoundException : "+e.toString());
					return false;
				} catch (URISyntaxException e) {
					Log.d("nh", "URISyntaxException : "+e.toString());
					return false;
				}
			} else if (url.startsWith("tvcast:")) {
				// A tvcast: link opens another PlayerActivity on top of this one, playing the
				// address from its url query parameter.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
				// getQueryParameter already decodes the value.
				String videoUrl = uri.getQueryParameter("url");
				intent.putExtra("url", videoUrl); 
				startActivity(intent);
				return true;
			}
			else {
				// Every other link loads in this same view, so it adds to the history that
				// onBackPressed walks back through.
				view.loadUrl(url);
				return true;
			}
		}
	}
}
