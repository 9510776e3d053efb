package com.belvifen.smaglobal.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseWebOneViewFragment;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Titled web page (WebViewActivity, InappFocusmActivity) with an ad banner below it. As in
 * VoteDetailActivity, the banner falls back to a picture linking to the home site when no ad
 * loads; it can be hidden. loadUrl and postUrl may be called before the WebView exists; they take
 * effect once it does. Pages can pick files for upload (input type=file).
 */
public class WebViewFragment extends BaseWebOneViewFragment {

    private static final int REQUEST_CODE_FILE_CHOOSER = 2001;

    private AdView mAdView;
    private ImageView mimgBanner;

    private boolean misHiddenBanner = false;

    // POST waiting for the WebView.
    private String msPostUrl;
    private HashMap<String, String> mPostParams;

    private ValueCallback<Uri[]> mFilePathCallback;

    // //////////////////////////////////////////////////
    // [START] Fragment Events
    // //////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        mAdView = (AdView) view.findViewById(R.id.adView);
        mimgBanner = (ImageView) view.findViewById(R.id.imgBanner);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || !isAdded()) {
            return;
        }

        mAdView.setAdListener(mAdListener);
        mimgBanner.setOnClickListener(mClickListener);

        // 웹뷰 설정, then a URL or a POST given before now.
        WebView webView = (WebView) getView().findViewById(R.id.webView);
        setupMainWebView(webView);
        webView.setWebChromeClient(mWebChromeClient);
        loadUrl(getMainUrl());
        if (msPostUrl != null) {
            postPending(webView);
        }

        // The ad listener shows the ad or the fallback picture.
        if (misHiddenBanner) {
            getView().findViewById(R.id.layoutBanner).setVisibility(View.GONE);
        } else {
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onDestroyView() {
        // A pending file choice can no longer be delivered to the page.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        mAdView = null;
        mimgBanner = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(parseFileChooserResult(resultCode, data));
                mFilePathCallback = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    // //////////////////////////////////////////////////
    // [END] Fragment Events
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Loading
    // //////////////////////////////////////////////////
    /**
     * Opens url with a POST whose body is params, form-encoded in UTF-8
     * (application/x-www-form-urlencoded). Sent as soon as the WebView exists.
     */
    public void postUrl(String url, HashMap<String, String> params) {
        msPostUrl = url;
        mPostParams = params;

        WebView webView = getMainWebView();
        if (webView != null) {
            postPending(webView);
        }
    }

    private void postPending(WebView webView) {
        // An empty URL (a missing extra) posts nothing.
        if (!"".equals(msPostUrl)) {
            webView.postUrl(msPostUrl, buildPostData(mPostParams));
        }
        msPostUrl = null;
        mPostParams = null;
    }

    /**
     * "k1=v1&k2=v2" with keys in sorted order and keys and values URL-encoded.
     */
    private static byte[] buildPostData(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
    // //////////////////////////////////////////////////
    // [END] Loading
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Banner
    // //////////////////////////////////////////////////
    /**
     * Hides (true) or shows (false, the default) the banner area below the page. Called before the
     * view exists (WebViewActivity.onCreate); applied in onActivityCreated.
     */
    public void setHiddenBanner(boolean isHidden) {
        misHiddenBanner = isHidden;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgBanner:
                    Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra(WebBrowserActivity.INTENT_EXTRA_URL, StaticUrls.WEB_HOME);
                    startActivity(intent);
                    break;
            }
        }
    };

    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int error) {
            // Only a shown banner requests an ad; when it fails, the fallback picture shows.
            if (mimgBanner != null) {
                mimgBanner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAdLoaded() {
            if (mAdView == null || mimgBanner == null) {
                return;
            }

            // Ad and fallback picture cross-fade over 500 ms each.
            mAdView.setVisibility(View.VISIBLE);
            mAdView.animate()
                    .alpha(1.0f)
                    .setDuration(500);

            final ImageView imgBanner = mimgBanner;
            imgBanner.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            imgBanner.setVisibility(View.GONE);
                        }
                    });
        }
    };
    // //////////////////////////////////////////////////
    // [END] Banner
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] File chooser (upload pages)
    // //////////////////////////////////////////////////
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one chooser at a time: an earlier one is answered with nothing.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }

            if (getActivity() == null || !isAdded()) {
                return false;
            }

            Intent intent = fileChooserParams.createIntent();
            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            try {
                mFilePathCallback = filePathCallback;
                startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_CHOOSER);
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView no chooser was shown.
                mFilePathCallback = null;
                AlertDialogManager.showToast(getActivity(), R.string.alert_file_chooser_unavailable);
                return false;
            }
            return true;
        }
    };

    /**
     * The picked files, or null when the choice was cancelled.
     */
    private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }

        return uris.isEmpty() ? null : uris.toArray(new Uri[0]);
    }
    // //////////////////////////////////////////////////
    // [END] File chooser (upload pages)
    // //////////////////////////////////////////////////
}
