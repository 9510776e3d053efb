package com.belvifen.smaglobal.news;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseWebOneViewFragment;
import com.belvifen.smaglobal.utils.LocaleUtil;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * One page of the news tab (Notice, Event, News, Tvcast). NewsFragment calls loadUrl before the
 * fragment is attached; the URL is kept in the arguments (by the base class), so it also survives
 * recreation. Links are handled like PlayerActivity: "tvcast:?url=<encoded url>" plays the video
 * in PlayerActivity, "intent:" opens the app or its market search, anything else loads in place.
 */
public class NewsChildFragment extends BaseWebOneViewFragment {
    private static final String TAG = "NewsChildFragment";

    public NewsChildFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_child, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) {
            return;
        }

        WebView webView = (WebView) getView().findViewById(R.id.webView);

        // The app marks itself in the user agent, as PlayerActivity does.
        WebSettings webSettings = webView.getSettings();
        String szUserAgent = webSettings.getUserAgentString();
        szUserAgent += ";" + LocaleUtil.getLanguage() + ";AndroidAPP;package(" + getActivity().getPackageName() + ")";
        webSettings.setUserAgentString(szUserAgent);

        // 웹뷰 설정
        setupMainWebView(webView);
        loadUrl(getMainUrl());
    }

    @Override
    protected boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith("intent:")) {
            openIntentLink(url);
            return true;
        }
        if (url.startsWith("tvcast:")) {
            openTvcastLink(url);
            return true;
        }
        return false;
    }

    /**
     * Opens the link's data in its app; when no app takes it, the market search for the named
     * package.
     */
    private void openIntentLink(String url) {
        if (getActivity() == null) {
            return;
        }

        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            //앱이 존재하지 않을경우 검색
            if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
                String pkgname = intent.getPackage();
                if (pkgname != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + pkgname)));
                    return;
                }
            }

            String data = intent.getDataString();
            if (data != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
            }
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "ActivityNotFoundException : " + e.toString());
        } catch (URISyntaxException e) {
            Log.d(TAG, "URISyntaxException : " + e.toString());
        }
    }

    /**
     * Plays the link's "url" parameter in PlayerActivity. A link without one is ignored.
     */
    private void openTvcastLink(String url) {
        if (getActivity() == null) {
            return;
        }

        String videoUrl = getTvcastVideoUrl(url);
        if (videoUrl == null || "".equals(videoUrl)) {
            return;
        }

        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra("url", videoUrl);
        startActivity(intent);
    }

    /**
     * The decoded "url" query parameter of a tvcast link ("tvcast:?url=<enc>" or
     * "tvcast://...?url=<enc>"), or null.
     */
    static String getTvcastVideoUrl(String link) {
        int iQuery = link.indexOf('?');
        if (iQuery < 0) {
            return null;
        }

        String query = link.substring(iQuery + 1);
        int iFragment = query.indexOf('#');
        if (iFragment >= 0) {
            query = query.substring(0, iFragment);
        }

        for (String pair : query.split("&")) {
            int iEquals = pair.indexOf('=');
            String key = (iEquals < 0) ? pair : pair.substring(0, iEquals);
            if ("url".equals(key)) {
                String value = (iEquals < 0) ? "" : pair.substring(iEquals + 1);
                try {
                    return URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
