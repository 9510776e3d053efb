/*
 * Robolectric tests of the news tab's WebView pages and of PlayerActivity. pageWebView finds the
 * WebView on one page of the "NewsViewPager" strip, and loaded reads the last URL the shadow
 * WebView was told to load, giving null for a missing page or WebView. Link handling is tested by
 * calling the WebViewClient's shouldOverrideUrlLoading directly and then reading the shadow's next
 * started activity. The player tests hand the WebChromeClient a custom view to reach fullscreen,
 * then press back through fullscreen, the page history and finally the activity itself.
 */
package com.belvifen.smaglobal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TabsActivityTest;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.constants.StaticUrls;
import java.net.URLEncoder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Carries a two-parameter query, so a tvcast link must hold it URL-encoded and the player must
     * get it back whole.
     */
    static final String VIDEO = "http://video.votehub.example/play?id=7&q=hd";
    /**
     * An intent-scheme link whose package is not installed, except where the last test registers a
     * resolver for it.
     */
    static final String SCANNER = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";

    @Before
    public void setUp() throws Exception {
        TestSupport.servers();
    }

    static WebView pageWebView(TabsActivity tabs, int i) {
        // Returns null while the strip has not built the page, so waitFor can poll on it.
        View page = TabsActivityTest.page(tabs, "NewsViewPager", i);
        return page == null ? null : page.findViewById(R.id.webView);
    }

    static String loaded(WebView webView) {
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void newsTabShowsFourPagesAndGoNewsTabOpensThePageOfTheUrl() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.findViewById(R.id.btnTabNews).performClick();
        // Pages load after the click, so the first page's load is awaited before the strip is
        // read.
        TestSupport.waitFor(() -> loaded(pageWebView(tabs, 0)) != null);
        assertEquals("Notice\nEvent\nNews\nTV cast\n", TestSupport.texts(tabs.findViewById(R.id.layoutTabStrip)));
        // Pages 0 and 1 each load their own fixed URL.
        assertEquals(StaticUrls.WEB_NOTICE, loaded(pageWebView(tabs, 0)));
        assertEquals(StaticUrls.WEB_EVENT, loaded(pageWebView(tabs, 1)));

        // As the home notice bar does: the news tab opens on the page the URL belongs to.
        String episode = StaticUrls.WEB_TV_CAST + "/12";
        // The episode URL starts with the TV cast URL, so the tab opens on strip page 3, that page
        // loads the full episode URL, and page 2 keeps its own URL.
        tabs.goNewsTab(episode);
        TestSupport.waitFor(() -> loaded(pageWebView(tabs, 3)) != null);
        assertEquals(3, TabsActivityTest.stripPage(tabs, "NewsViewPager"));
        assertTrue(((ViewGroup) tabs.findViewById(R.id.layoutTabStrip)).getChildAt(3).isSelected());
        assertEquals(episode, loaded(pageWebView(tabs, 3)));
        assertEquals(StaticUrls.WEB_NEWS, loaded(pageWebView(tabs, 2)));

        // A tvcast link plays its video in the player; an intent link of an app not installed
        // opens its store search; other links load in the page.
        WebView tvcast = pageWebView(tabs, 3);
        // A true answer means the WebView does not load the link itself; the decoded url parameter
        // goes to PlayerActivity as its "url" extra.
        assertTrue(shadowOf(tvcast).getWebViewClient().shouldOverrideUrlLoading(tvcast, "tvcast://play?url=" + URLEncoder.encode(VIDEO)));
        Intent player = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(VIDEO, player.getStringExtra("url"));
        // Nothing resolves the scanner intent here, so a store search for the package named in the
        // link is started instead.
        assertTrue(shadowOf(tvcast).getWebViewClient().shouldOverrideUrlLoading(tvcast, SCANNER));
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(tabs).getNextStartedActivity().getDataString());
        // An ordinary page link returns false and loads in the WebView.
        assertFalse(shadowOf(tvcast).getWebViewClient().shouldOverrideUrlLoading(tvcast, StaticUrls.WEB_TV_CAST + "/13"));
    }

    static PlayerActivity player(String url) {
        // setup takes the activity through create, start and resume, so its WebView has been told
        // to load the url extra by the time this returns.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("url", url)).setup().get();
    }

    static WebView playerWebView(PlayerActivity activity) {
        // The page WebView is the first child of nonVideoLayout; fullscreen video goes into
        // videoLayout instead.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.nonVideoLayout)).getChildAt(0);
    }

    @Test
    public void playerGoesFullscreenAndBackLeavesFullscreenThenThePageHistory() {
        PlayerActivity activity = player(VIDEO);
        WebView webView = playerWebView(activity);
        assertEquals(VIDEO, loaded(webView));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(";AndroidAPP;package(com.belvifen.smaglobal)"));

        // The page's video asks for fullscreen.
        View video = new FrameLayout(activity);
        // A one-element array lets the lambda record that the hide callback ran.
        boolean[] hidden = {false};
        // Calls the chrome client as the WebView would for fullscreen video: the video view moves
        // into videoLayout, the page layout turns invisible and the window gets FLAG_FULLSCREEN.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back leaves fullscreen first.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(activity.isFinishing());

        // A link loads in place; back returns through the history, then closes the player.
        // (Robolectric's WebView keeps a history only of the pages it is told have loaded.)
        String next = "http://video.votehub.example/play?id=8";
        // The shadow keeps only the history it is given, so both pages are pushed to give back an
        // earlier page to return to.
        shadowOf(webView).pushEntryToHistory(VIDEO);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next));
        assertEquals(next, loaded(webView));
        shadowOf(webView).pushEntryToHistory(next);
        // The first back goes back once in the WebView; the second finds no earlier page left and
        // finishes the player.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerLinksOpenTheirAppOrItsStorePageOrAnotherPlayer() throws Exception {
        PlayerActivity activity = player(VIDEO);
        WebView webView = playerWebView(activity);

        // The player's client treats an intent link for an app that is not installed as the news
        // pages do, starting a store search.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCANNER));
        assertEquals("market://search?q=pname:com.example.scanner", shadowOf(activity).getNextStartedActivity().getDataString());

        // Installed, the app takes the link's data.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.example.scanner";
        scanner.activityInfo.name = "com.example.scanner.Scan";
        // Registering a resolver for the parsed intent makes the package manager report the
        // scanner as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(Intent.parseUri(SCANNER, Intent.URI_INTENT_SCHEME), scanner);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SCANNER));
        Intent app = shadowOf(activity).getNextStartedActivity();
        // Once installed, the app gets a VIEW intent whose data is the link's scheme and path,
        // without the intent fragment.
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("zxing://scan/", app.getDataString());

        // A tvcast link inside the player starts another PlayerActivity, and the extra &t=2
        // survives encoding and decoding.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tvcast://play?url=" + URLEncoder.encode(VIDEO + "&t=2")));
        Intent another = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), another.getComponent().getClassName());
        assertEquals(VIDEO + "&t=2", another.getStringExtra("url"));
    }
}
