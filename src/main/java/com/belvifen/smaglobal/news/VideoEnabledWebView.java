package com.belvifen.smaglobal.news;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView used with VideoEnabledWebChromeClient, which moves HTML5 videos into a fullscreen
 * layout. Created in code by PlayerActivity.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
