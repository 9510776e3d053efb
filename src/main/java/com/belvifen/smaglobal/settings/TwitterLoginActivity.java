/*
 * onCreate checks the two consumer extras and builds one Twitter client from them; requestToken
 * then fetches a request token on a worker thread and loads its authorization page into the
 * WebView. mWebViewClient intercepts the redirect to CALLBACK_URL and passes the verifier to
 * requestAccessToken, which trades it for an access token on another worker thread and reads the
 * user through verifyCredentials. mTwitter and mRequestToken are shared between the main thread
 * and these workers. The loading dialog is shown before each worker starts and hidden on the main
 * thread when it reports, and every path ends in setResult and finish.
 */
package com.belvifen.smaglobal.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.tools.LoadingDialog;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in through twitter4j's OAuth 1.0a flow in a WebView, started for result by
 * LoginActivity with the extras consumerKey and consumerSecret. RESULT_OK carries userId and
 * userEmail. Any other end carries errorCode: -1 when Twitter cannot be reached or refuses the
 * exchange, -2 when the user cancels or denies access.
 */
public class TwitterLoginActivity extends BaseActivity {
    private static final String TAG = "TwitterLoginActivity";

    public static final String INTENT_EXTRA_CONSUMER_KEY = "consumerKey";
    public static final String INTENT_EXTRA_CONSUMER_SECRET = "consumerSecret";
    public static final String INTENT_EXTRA_USER_ID = "userId";
    public static final String INTENT_EXTRA_USER_EMAIL = "userEmail";
    public static final String INTENT_EXTRA_ERROR_CODE = "errorCode";

    public static final int ERROR_CODE_CONNECTION = -1;
    public static final int ERROR_CODE_CANCEL = -2;

    /**
     * Twitter redirects here after the user answers; the WebView catches it and never loads it.
     */
    private static final String CALLBACK_URL = "smaglobal-twitter://callback";

    private WebView mWebView;
    private Twitter mTwitter;
    private RequestToken mRequestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);
        setTopBar(getString(R.string.title_twitter_login), ICON_TYPE.BACK, ICON_TYPE.NONE);

        String sConsumerKey = getIntent().getStringExtra(INTENT_EXTRA_CONSUMER_KEY);
        String sConsumerSecret = getIntent().getStringExtra(INTENT_EXTRA_CONSUMER_SECRET);
        // A missing or empty key or secret fails as a connection error before any view is set up;
        // the return keeps onCreate from building a client without them.
        if (sConsumerKey == null || "".equals(sConsumerKey) || sConsumerSecret == null || "".equals(sConsumerSecret)) {
            finishWithError(ERROR_CODE_CONNECTION);
            return;
        }

        ConfigurationBuilder oConfigurationBuilder = new ConfigurationBuilder();
        oConfigurationBuilder.setDebugEnabled(true);
        oConfigurationBuilder.setOAuthConsumerKey(sConsumerKey);
        oConfigurationBuilder.setOAuthConsumerSecret(sConsumerSecret);
        // Without this, verify_credentials leaves out the address the caller needs.
        oConfigurationBuilder.setIncludeEmailEnabled(true);
        mTwitter = new TwitterFactory(oConfigurationBuilder.build()).getInstance();

        mWebView = (WebView) findViewById(R.id.webTwitterLogin);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);

        // mWebViewClient is attached above, before this first load, so the callback redirect is
        // caught from the start.
        requestToken();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never walks the WebView history; it always ends the screen
        // as a cancel.
        finishWithError(ERROR_CODE_CANCEL);
    }

    /**
     * twitter4j blocks on the network, so each step runs on its own thread and reports back on the
     * main thread, unless the screen has closed meanwhile.
     */
    private void requestToken() {
        LoadingDialog.getInstance(this).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RequestToken requestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            LoadingDialog.getInstance(TwitterLoginActivity.this).hide();
                            // Stored before the page loads, because the callback handler treats a
                            // null mRequestToken as a cancel and requestAccessToken reads it on
                            // its worker thread.
                            mRequestToken = requestToken;
                            mWebView.loadUrl(requestToken.getAuthorizationURL());
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "request token failed", e);
                    failOnUiThread(ERROR_CODE_CONNECTION);
                }
            }
        }).start();
    }

    private void requestAccessToken(final String sVerifier) {
        LoadingDialog.getInstance(this).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The exchanged access token is set on the client before verifyCredentials,
                    // which then answers for the signed-in user.
                    mTwitter.setOAuthAccessToken(mTwitter.getOAuthAccessToken(mRequestToken, sVerifier));
                    final User user = mTwitter.verifyCredentials();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            LoadingDialog.getInstance(TwitterLoginActivity.this).hide();
                            Intent intent = new Intent();
                            // getId returns a long, stored here as a String extra; for example
                            // 12345 becomes "12345".
                            intent.putExtra(INTENT_EXTRA_USER_ID, String.valueOf(user.getId()));
                            intent.putExtra(INTENT_EXTRA_USER_EMAIL, user.getEmail());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "access token failed", e);
                    // Any failure in either call, whether a network error or a refused exchange,
                    // ends as a connection error.
                    failOnUiThread(ERROR_CODE_CONNECTION);
                }
            }
        }).start();
    }

    private void failOnUiThread(final int iErrorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when the screen is already closing, as after back was pressed, so the
                // result set first stays.
                if (isFinishing())
                    return;
                LoadingDialog.getInstance(TwitterLoginActivity.this).hide();
                finishWithError(iErrorCode);
            }
        });
    }

    private void finishWithError(int iErrorCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_ERROR_CODE, iErrorCode);
        // RESULT_CANCELED with the code in errorCode tells the caller which of the two failure
        // cases happened.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets every other URL, including Twitter's own pages, load in the
            // WebView as usual.
            if (url == null || !url.startsWith(CALLBACK_URL))
                return false;

            // Twitter answers with oauth_verifier on consent and with denied on refusal.
            Uri uri = Uri.parse(url);
            String sVerifier = uri.getQueryParameter("oauth_verifier");
            // For example callback?oauth_token=t&oauth_verifier=v proceeds with v, while
            // callback?denied=t, a missing or empty verifier, or a request token never received
            // all end as a cancel.
            if (uri.getQueryParameter("denied") != null || sVerifier == null || "".equals(sVerifier) || mRequestToken == null) {
                finishWithError(ERROR_CODE_CANCEL);
            } else {
                requestAccessToken(sVerifier);
            }
            // Returning true keeps the WebView from trying to load the callback scheme itself.
            return true;
        }
    };
}
