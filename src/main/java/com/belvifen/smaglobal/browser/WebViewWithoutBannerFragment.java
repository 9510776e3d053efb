package com.belvifen.smaglobal.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseWebOneViewFragment;

/**
 * Titled web page without a banner (WebViewWithoutBannerActivity). A URL given by loadUrl before
 * the WebView exists is loaded once it does.
 */
public class WebViewWithoutBannerFragment extends BaseWebOneViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_without_banner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // 웹뷰 설정
        setupMainWebView((WebView) getView().findViewById(R.id.webView));
        loadUrl(getMainUrl());
    }
}
