package com.belvifen.smaglobal.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base of the fragments that show one main WebView. loadUrl may be called before the WebView
 * exists (even before the fragment is attached): the URL is kept as the main URL, in the arguments
 * as well so it survives recreation; the subclass loads it with loadUrl(getMainUrl()) after
 * setupMainWebView.
 */
public abstract class BaseWebOneViewFragment extends Fragment {

    private static final String ARGS_MAIN_URL = "BaseWebOneViewFragment.mainUrl";

    private WebView mMainWebView;
    private String msMainUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (msMainUrl == null && getArguments() != null) {
            msMainUrl = getArguments().getString(ARGS_MAIN_URL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMainWebView != null) {
            mMainWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMainWebView != null) {
            mMainWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mMainWebView = null;
        super.onDestroyView();
    }

    /**
     * Configures the main WebView (JavaScript, DOM storage, clients) and remembers it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupMainWebView(WebView webView) {
        mMainWebView = webView;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return BaseWebOneViewFragment.this.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isAdded()) {
                    processPageFinished(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Keeps url as the main URL and loads it when the WebView exists.
     */
    public void loadUrl(String url) {
        setMainUrl(url);

        if (mMainWebView != null && url != null && !"".equals(url)) {
            mMainWebView.loadUrl(url);
        }
    }

    public String getMainUrl() {
        return msMainUrl;
    }

    public WebView getMainWebView() {
        return mMainWebView;
    }

    /**
     * True when the fragment handles url itself instead of the main WebView loading it.
     */
    protected boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    /**
     * Called when a page of the main WebView has finished loading.
     */
    protected void processPageFinished(WebView view, String url) {
    }

    /**
     * Goes back in the WebView's history. Returns false when there is nothing to go back to.
     */
    public boolean handleBackPress() {
        if (mMainWebView != null && mMainWebView.canGoBack()) {
            mMainWebView.goBack();
            return true;
        }
        return false;
    }

    private void setMainUrl(String url) {
        msMainUrl = url;

        Bundle args = getArguments();
        if (args != null) {
            args.putString(ARGS_MAIN_URL, url);
        } else if (!isStateSaved()) {
            args = new Bundle();
            args.putString(ARGS_MAIN_URL, url);
            setArguments(args);
        }
    }
}
