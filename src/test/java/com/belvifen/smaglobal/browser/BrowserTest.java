/*
 * Robolectric tests of the in-app web screens. Each test builds an activity from an intent
 * carrying a url and a title, idles the main looper, and checks what the shadow WebView loaded or
 * posted. Robolectric does not navigate, so the history test builds the page history itself and
 * calls the WebView client's onPageFinished to refresh the back and forward buttons, whose
 * selected state then follows whether there is a page behind or ahead. Other tests check the
 * banner, the storage request on upload pages, and the form body the payment page posts, which a
 * recording shadow captures.
 */
package com.belvifen.smaglobal.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.charge.InappFocusmActivity;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * START is the first page of the history the first test builds, and NEXT is the second.
     */
    private static final String START = "http://web.votehub.example/Event";
    private static final String NEXT = "http://web.votehub.example/Event/2";

    /** Robolectric's WebView does not record postUrl; this one does. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Holds the arguments of the latest postUrl call only. It stays null until the page posts.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Replaces WebView.postUrl for WebViews under this shadow. It stores both arguments and
         * does nothing else, so the test can compare the exact bytes.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards runs any work
     * posted during those steps before the caller asserts.
     */
    private static <T extends Activity> T open(Class<T> kind, Intent intent) {
        T activity = Robolectric.buildActivity(kind, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Every screen here reads the "url" and "title" extras, and "Guide" is the action-bar title
     * the assertions expect.
     */
    private static Intent page(String url) {
        return new Intent().putExtra("url", url).putExtra("title", "Guide");
    }

    @Test
    public void webBrowserLoadsItsUrlAndMovesThroughThePageHistory() {
        WebBrowserActivity browser = open(WebBrowserActivity.class, page(START));
        WebView webView = browser.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(START, shadow.getLastLoadedUrl());
        View back = browser.findViewById(R.id.btnBackward), forward = browser.findViewById(R.id.btnForeward);

        // The user follows a link to a second page.
        shadow.pushEntryToHistory(START);
        // The shadow keeps no history of its own, so START and NEXT are pushed around this load.
        // That leaves NEXT current with one page behind it.
        webView.loadUrl(NEXT);
        shadow.pushEntryToHistory(NEXT);
        // onPageFinished is where the screen re-reads the history. With one page behind and none
        // ahead, back is selected and forward is not.
        shadow.getWebViewClient().onPageFinished(webView, NEXT);
        assertTrue(back.isSelected());
        assertFalse(forward.isSelected());

        back.performClick();
        assertEquals(START, webView.getUrl());
        // After going back, START is current with NEXT ahead, so the two buttons swap their
        // selected state once the page finishes.
        shadow.getWebViewClient().onPageFinished(webView, START);
        assertFalse(back.isSelected());
        assertTrue(forward.isSelected());
        // A second back at the first entry has nowhere to go, so the url stays START.
        back.performClick();
        assertEquals(START, webView.getUrl());

        forward.performClick();
        assertEquals(NEXT, webView.getUrl());
        // With a page behind, the system back key steps through the WebView history instead of
        // closing the screen. Only the close button finishes it.
        browser.onBackPressed();
        assertEquals(START, webView.getUrl());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.btnClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void webViewShowsItsTitleAndUrlWithTheBannerUnlessHidden() {
        WebViewActivity shown = open(WebViewActivity.class, page(NEXT));
        assertEquals("Guide", shown.getSupportActionBar().getTitle().toString());
        assertEquals(NEXT, shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.layoutBanner).getVisibility());
        // No ad fills here, so the banner picture shows; it opens the home site.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imgBanner).getVisibility());
        // The banner picture opens a new screen whose "url" extra is the home site rather than the
        // guide page.
        shown.findViewById(R.id.imgBanner).performClick();
        assertEquals("http://web.votehub.example/Movesite", shadowOf(shown).getNextStartedActivity().getStringExtra("url"));
        // A plain page asks for no permission, unlike the upload pages in the next test.
        assertNull(shadowOf(shown).getLastRequestedPermission());

        // isHiddenBanner=true removes the whole banner layout but still loads the page.
        WebViewActivity hidden = open(WebViewActivity.class, page(NEXT).putExtra("isHiddenBanner", true));
        assertEquals(View.GONE, hidden.findViewById(R.id.layoutBanner).getVisibility());
        assertEquals(NEXT, shadowOf((WebView) hidden.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void uploadPagesAskForStorage() {
        // A customer-center url makes the screen ask for READ_EXTERNAL_STORAGE as soon as it
        // opens.
        WebViewActivity guide = open(WebViewActivity.class, page("http://web.votehub.example/Guide/customer_center?q=1"));
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // With the rationale flag set, feeding back a denial for the same request code makes the
        // screen show the storage toast.
        shadowOf(guide.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        guide.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to upload an image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewWithoutBannerLoadsItsUrl() {
        WebViewWithoutBannerActivity activity = open(WebViewWithoutBannerActivity.class, page(START));
        assertEquals("Guide", activity.getSupportActionBar().getTitle().toString());
        assertEquals(START, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void focusmPagePostsTheUserIdAndEmail() {
        // The payment screen takes userCode and email as well as title and url, and posts them
        // instead of loading the url.
        Intent intent = new Intent().putExtra("title", "Pay").putExtra("url", "http://pg.paygate.example/pg/product.fmi")
                .putExtra("userCode", "ALICE001").putExtra("email", "alice@example.com");
        InappFocusmActivity activity = open(InappFocusmActivity.class, intent);
        PostRecordingWebView web = Shadow.extract(activity.findViewById(R.id.webView));
        assertEquals("http://pg.paygate.example/pg/product.fmi", web.postedUrl);
        // The body is form-url-encoded with "@" sent as %40, and email comes before userId.
        assertEquals("email=alice%40example.com&userId=ALICE001", new String(web.postedData, StandardCharsets.UTF_8));
        assertEquals("Pay", activity.getSupportActionBar().getTitle().toString());
    }
}
