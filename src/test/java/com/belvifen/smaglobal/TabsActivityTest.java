package com.belvifen.smaglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.charge.ChargeFragment;
import com.belvifen.smaglobal.intro.IntroActivity;
import com.belvifen.smaglobal.main.MainFragment;
import com.belvifen.smaglobal.news.NewsChildFragment;
import com.belvifen.smaglobal.news.NewsFragment;
import com.belvifen.smaglobal.settings.SettingsFragment;
import com.belvifen.smaglobal.vote.VoteFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    /** Runs IntroActivity against the API server and returns the intent it opens TabsActivity with. */
    public static Intent introIntent(Intent start) {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, start).setup().get();
        assertTrue(TestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null));
        return shadowOf(intro).getNextStartedActivity();
    }

    /** Launches the app through IntroActivity and opens the tabs it hands on to. */
    public static ActivityController<TabsActivity> openTabs(Intent start) {
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class, introIntent(start)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static Fragment shownTab(TabsActivity tabs) {
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
    }

    /** The page selected in the tab strip that the vote or news tab put into the activity. */
    public static int stripPage(TabsActivity tabs, String tag) {
        Fragment strip = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        return ((ViewPager) strip.getView().findViewById(R.id.pagerTabStrip)).getCurrentItem();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tabBarShowsOneTabAtATime() {
        TabsActivity tabs = openTabs(new Intent()).get();
        int[] buttons = {R.id.btnTabVote, R.id.btnTabCharge, R.id.btnTabNews, R.id.btnTabSettings, R.id.btnTabHome};
        Class<?>[] kinds = {VoteFragment.class, ChargeFragment.class, NewsFragment.class, SettingsFragment.class, MainFragment.class};
        assertTrue(shownTab(tabs) instanceof MainFragment);
        for (int i = 0; i < buttons.length; i++) {
            tabs.findViewById(buttons[i]).performClick();
            TestSupport.waitFor(() -> true);
            assertEquals(kinds[i], shownTab(tabs).getClass());
            assertEquals(1, ((android.view.ViewGroup) tabs.findViewById(R.id.layoutTabContainer)).getChildCount());
            for (int b : buttons)
                assertEquals(b == buttons[i], tabs.findViewById(b).isSelected());
            int strips = 0;
            for (Fragment f : tabs.getSupportFragmentManager().getFragments())
                strips += f.getId() == R.id.layoutContainer ? 1 : 0;
            assertTrue(strips <= 1);
        }
        tabs.setCurrentTab(2);
        assertTrue(shownTab(tabs) instanceof ChargeFragment);
        assertTrue(tabs.findViewById(R.id.btnTabCharge).isSelected());
    }

    @Test
    public void goVoteTabAndGoNewsTabOpenTheNamedPage() {
        TabsActivity tabs = openTabs(new Intent()).get();
        tabs.goVoteTab("rookie");
        TestSupport.waitFor(() -> true);
        assertTrue(shownTab(tabs) instanceof VoteFragment);
        assertEquals(2, stripPage(tabs, "voteViewPager"));

        String url = "http://web.votehub.example/Event/7";
        tabs.goNewsTab(url);
        TestSupport.waitFor(() -> true);
        assertTrue(shownTab(tabs) instanceof NewsFragment);
        assertEquals(1, stripPage(tabs, "NewsViewPager"));
        NewsChildFragment page = null;
        for (Fragment f : tabs.getSupportFragmentManager().findFragmentByTag("NewsViewPager").getChildFragmentManager().getFragments())
            if (f instanceof NewsChildFragment && url.equals(((NewsChildFragment) f).getMainUrl()))
                page = (NewsChildFragment) f;
        assertEquals(url, shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        // From the tab bar the news tab opens on its first page again.
        tabs.findViewById(R.id.btnTabHome).performClick();
        tabs.findViewById(R.id.btnTabNews).performClick();
        TestSupport.waitFor(() -> true);
        assertNull(tabs.getSelectedNewsTabUrl());
        assertEquals(0, stripPage(tabs, "NewsViewPager"));
    }

    @Test
    public void seasonInfoShowsTheSeasonAndChargeButtons() {
        TabsActivity tabs = openTabs(new Intent()).get();
        Button season = tabs.findViewById(R.id.btnSeason);
        assertEquals(View.VISIBLE, season.getVisibility());
        assertEquals("Event", season.getText().toString());
        season.performClick();
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://web.votehub.example/Event", browser.getStringExtra("url"));
        assertEquals("Event", browser.getStringExtra("title"));
        tabs.findViewById(R.id.btnCharge).performClick();
        assertTrue(shownTab(tabs) instanceof ChargeFragment);

        tabs.setSeasonInfo("{\"IsShowButton\":\"N\",\"IsShowChargeButton\":\"N\",\"CurrentSeason\":\"FINAL\"}");
        assertEquals(View.GONE, season.getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.btnCharge).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.layoutSeasonBar).getVisibility());
        tabs.setSeasonInfo("{\"IsShowButton\":\"N\",\"IsShowChargeButton\":\"Y\",\"CurrentSeason\":\"FINAL\"}");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.layoutSeasonBar).getVisibility());
        assertEquals(View.GONE, season.getVisibility());
        tabs.goVoteTab(null);
        tabs.getSupportFragmentManager().executePendingTransactions();
        Fragment vote = tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
        assertTrue(vote.getArguments().getString("SeasonInfo").contains("FINAL"));
    }

    @Test
    public void scrollingDownHidesTheTabBarAndScrollingUpShowsIt() {
        TabsActivity tabs = openTabs(new Intent()).get();
        View bar = tabs.findViewById(R.id.layoutTabBar);
        NestedScrollView home = tabs.findViewById(R.id.scrContainer);
        home.scrollTo(0, 120);
        assertEquals(120, home.getScrollY());
        assertEquals(View.GONE, bar.getVisibility());
        home.scrollTo(0, 80);
        assertEquals(View.VISIBLE, bar.getVisibility());

        RecyclerView list = new RecyclerView(tabs) {
            @Override
            public boolean canScrollVertically(int direction) {
                return true; // scrolled away from the top
            }
        };
        tabs.getRecyclerViewScrollListener().onScrolled(list, 0, 30);
        assertEquals(View.GONE, bar.getVisibility());
        tabs.getRecyclerViewScrollListener().onScrolled(list, 0, -30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Changing tabs shows the bar again.
        tabs.getRecyclerViewScrollListener().onScrolled(list, 0, 30);
        tabs.setCurrentTab(3);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void configNoticeIsShownAndItsUrlOpensOnConfirm() throws Exception {
        api.getConfig().getJSONObject("IsNoti").put("IsNoti_Android", "Y");
        api.getConfig().getJSONObject("NotiMessage").put("NotiMessage_Android", "Voting closes at noon.");
        api.getConfig().getJSONObject("IsNotiURL").put("IsNotiURL_Android", "Y");
        api.getConfig().getJSONObject("NotiURL").put("NotiURL_Android", "http://web.votehub.example/Notice/9");
        TabsActivity tabs = openTabs(new Intent()).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voting closes at noon.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://web.votehub.example/Notice/9", browser.getStringExtra("url"));

        // Without IsNoti_URL the notice only has a confirm button.
        api.getConfig().getJSONObject("IsNotiURL").put("IsNotiURL_Android", "N");
        tabs = openTabs(new Intent()).get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Voting closes at noon.", message(dialog));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void pushMessageIsShownAtLaunchAndThroughOnNewIntent() {
        ActivityController<TabsActivity> controller = openTabs(new Intent().putExtra("IntentExtraMsg", "Round two starts now."));
        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull(first);
        assertEquals("Round two starts now.", message(first));
        controller.newIntent(new Intent().putExtra("IntentExtraMsg", "Final results are out.").putExtra("IntentExtraType", "notice"));
        assertEquals("Final results are out.", message(ShadowDialog.getLatestDialog()));
        assertFalse(ShadowDialog.getLatestDialog() == first);
    }
}
