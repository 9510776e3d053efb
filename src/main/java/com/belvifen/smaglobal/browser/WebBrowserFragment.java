/*
 * Browser screen built from a WebView that the base class sets up, plus back, forward and close
 * buttons. The buttons are found in onCreateView and wired in onActivityCreated, once the view
 * exists. Clicks move through the WebView's history or finish the host activity. After each page
 * finishes, processPageFinished (an override of the base class) marks each history button selected
 * when that direction is available. The WebView is paused and resumed along with the fragment.
 */
package com.belvifen.smaglobal.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseWebOneViewFragment;

public class WebBrowserFragment extends BaseWebOneViewFragment {

	/**
	 * These buttons are set in onCreateView and used by the click listener and
	 * processPageFinished.
	 */
	private ImageButton mbtnBackward;
	private ImageButton mbtnForeward;
	private ImageButton mbtnClose;

	// //////////////////////////////////////////////////
	// [START] Fragment Events
	// //////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containers, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_browser, containers, false);
		mbtnBackward = (ImageButton) view.findViewById(R.id.btnBackward);
		mbtnForeward = (ImageButton) view.findViewById(R.id.btnForeward);
		mbtnClose = (ImageButton) view.findViewById(R.id.btnClose);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stops setup when the fragment is detached, because getView() and the listeners below
		// need it attached.
		if (getActivity() == null || !isAdded()) {
			return;
		}

		// 클릭 리스너 설정
		mbtnBackward.setOnClickListener(mClickListener);
		mbtnForeward.setOnClickListener(mClickListener);
		mbtnClose.setOnClickListener(mClickListener);

		// 웹뷰 설정
		setupMainWebView((WebView) getView().findViewById(R.id.webView));

		// 메인으로 설정된 URL 페이지 로딩
		loadUrl(getMainUrl());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView resumes after the fragment's own resume.
		getMainWebView().onResume();
	}

	@Override
	public void onPause() {
		// The WebView pauses before super.onPause, the reverse of the order in onResume.
		getMainWebView().onPause();
		super.onPause();
	}
	// //////////////////////////////////////////////////
	// [END] Fragment Events
	// //////////////////////////////////////////////////

	// //////////////////////////////////////////////////
	// [START] View Events
	// //////////////////////////////////////////////////
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			WebView webView = getMainWebView();
			// Ids not listed fall through without effect. Close finishes the whole host activity,
			// not just this fragment.
			switch (view.getId()) {
				case R.id.btnBackward :
					// The canGoBack check turns a press on the first history entry into a no-op;
					// the forward case below works the same way.
					if (webView.canGoBack()) {
						webView.goBack();
					}
					break;
				case R.id.btnForeward :
					if (webView.canGoForward()) {
						webView.goForward();
					}
					break;
				case R.id.btnClose :
					getActivity().finish();
					break;
			}
		}
	};
	// //////////////////////////////////////////////////
	// [END] View Events
	// //////////////////////////////////////////////////

	@Override
	protected void processPageFinished(WebView view, String url) {
		// Selected state shows whether each direction is available. For example, on the first page
		// both are unselected; after following one link, back becomes selected.
		if (view.canGoBack()) {
			mbtnBackward.setSelected(true);
		} else {
			mbtnBackward.setSelected(false);
		}
		if (view.canGoForward()) {
			mbtnForeward.setSelected(true);
		} else {
			mbtnForeward.setSelected(false);
		}
	}

}
