/*
 * Robolectric tests that open TabsActivity against the stub API server returned by
 * TestSupport.servers(), drive it through tab clicks and direct calls, then check which fragment
 * fills the tab container, view visibility, the latest dialog and the next started activity. The
 * static helpers read the tab fragment, a tab strip's selected page and its page views, so other
 * test classes can use them too. The notice test edits the stub server's config before each
 * openTabs call, and the notice shows up on the activity that call opens.
 */
package com.belvifen.smaglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.charge.ChargeFragment;
import com.belvifen.smaglobal.main.MainFragment;
import com.belvifen.smaglobal.news.NewsFragment;
import com.belvifen.smaglobal.settings.SettingsFragment;
import com.belvifen.smaglobal.vote.VoteFragment;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        // Kept so a test can change what the stub API serves before it opens the activity.
        api = TestSupport.servers();
    }

    public static Fragment shownTab(TabsActivity tabs) {
        // The wait's condition already holds; the fragment read afterwards is whichever one now
        // fills the tab container.
        TestSupport.waitFor(() -> true);
        return tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
    }

    /** The page selected in the tab strip that the vote or news tab put into the activity. */
    public static int stripPage(TabsActivity tabs, String tag) {
        Fragment strip = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        return ((ViewPager) strip.getView().findViewById(R.id.pagerTabStrip)).getCurrentItem();
    }

    /** The view of page i of the tab strip added under tag ("voteViewPager", "NewsViewPager"). */
    public static View page(TabsActivity tabs, String tag, int i) {
        Fragment strip = tabs.getSupportFragmentManager().findFragmentByTag(tag);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so page i is found by that tag; a page not created yet gives null.
        Fragment page = strip.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerTabStrip + ":" + i);
        return page == null ? null : page.getView();
    }

    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the text of the most recently shown dialog, so it must run after the dialog has
        // been opened.
        assertEquals(message, TestSupport.dialogText(dialog));
        return dialog;
    }

    private static String startedUrl(TabsActivity tabs) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call looks at a
        // later start, and a null intent fails the test at the next line.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void tabBarShowsOneTabAtATime() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        int[] buttons = {R.id.btnTabVote, R.id.btnTabCharge, R.id.btnTabNews, R.id.btnTabSettings, R.id.btnTabHome};
        // Parallel to buttons: clicking buttons[i] must show a fragment of kinds[i]; home is last,
        // so the loop ends back on the main tab.
        Class<?>[] kinds = {VoteFragment.class, ChargeFragment.class, NewsFragment.class, SettingsFragment.class, MainFragment.class};
        assertTrue(shownTab(tabs) instanceof MainFragment);
        for (int i = 0; i < buttons.length; i++) {
            tabs.findViewById(buttons[i]).performClick();
            assertEquals(kinds[i], shownTab(tabs).getClass());
            // A single child in the container means the previous tab's view was removed, not
            // stacked.
            assertEquals(1, ((ViewGroup) tabs.findViewById(R.id.layoutTabContainer)).getChildCount());
            // Only the button just clicked may be selected.
            for (int b : buttons)
                assertEquals(b == buttons[i], tabs.findViewById(b).isSelected());
            int strips = 0; // the vote, charge and news strips leave with their tab
            for (Fragment f : tabs.getSupportFragmentManager().getFragments())
                strips += f.getId() == R.id.layoutContainer ? 1 : 0;
            // At most one fragment may sit in R.id.layoutContainer, whichever tab is showing.
            assertTrue(strips <= 1);
        }
        // Index 2 selects the charge tab, so the activity's tab numbering differs from the buttons
        // array, where charge is at position 1.
        tabs.setCurrentTab(2);
        assertTrue(shownTab(tabs) instanceof ChargeFragment);
    }

    @Test
    public void newsTabFromTheTabBarOpensOnItsFirstPageAfterGoNewsTab() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.goNewsTab("http://web.votehub.example/Event/7");
        shownTab(tabs);
        // Leaving for home and coming back through the tab bar must drop the URL that goNewsTab
        // set, so the strip starts on page 0.
        tabs.findViewById(R.id.btnTabHome).performClick();
        tabs.findViewById(R.id.btnTabNews).performClick();
        shownTab(tabs);
        assertNull(tabs.getSelectedNewsTabUrl());
        assertEquals(0, stripPage(tabs, "NewsViewPager"));
    }

    @Test
    public void seasonInfoShowsTheSeasonAndChargeButtons() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        TextView season = tabs.findViewById(R.id.btnSeason);
        // "Event" is the season name from the stub server's data; clicking it opens that season's
        // page in the web browser.
        assertEquals("Event", season.getText().toString());
        season.performClick();
        assertEquals("http://web.votehub.example/Event", startedUrl(tabs));
        tabs.findViewById(R.id.btnCharge).performClick();
        assertTrue(shownTab(tabs) instanceof ChargeFragment);

        // With both show flags "N" the whole season bar is hidden; with only the charge flag "Y"
        // the charge button shows and the season button stays hidden.
        tabs.setSeasonInfo("{\"IsShowButton\":\"N\",\"IsShowChargeButton\":\"N\",\"CurrentSeason\":\"FINAL\"}");
        assertEquals(View.GONE, tabs.findViewById(R.id.layoutSeasonBar).getVisibility());
        tabs.setSeasonInfo("{\"IsShowButton\":\"N\",\"IsShowChargeButton\":\"Y\",\"CurrentSeason\":\"FINAL\"}");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.btnCharge).getVisibility());
        assertEquals(View.GONE, season.getVisibility());
        tabs.goVoteTab(null);
        // Commits the vote tab's fragment now, so its arguments can be read; they must carry the
        // season info set last, hence "FINAL".
        tabs.getSupportFragmentManager().executePendingTransactions();
        Fragment vote = tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
        assertTrue(vote.getArguments().getString("SeasonInfo").contains("FINAL"));
    }

    @Test
    public void scrollingDownHidesTheTabBarAndScrollingUpShowsIt() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        View bar = tabs.findViewById(R.id.layoutTabBar);
        NestedScrollView home = tabs.findViewById(R.id.scrContainer);
        // The content height minus the viewport height is the furthest scroll position; more than
        // 1 keeps end - 1 a real step back up.
        int end = home.getChildAt(0).getHeight() - home.getHeight();
        assertTrue(end > 1);
        home.scrollTo(0, end);
        assertEquals(View.GONE, bar.getVisibility());
        home.scrollTo(0, end - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Reports it can scroll either way, so the listener treats the list as scrolled away from
        // the top; dy 30 (down) must hide the bar and dy -30 (up) show it.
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
    }

    @Test
    public void configNoticeIsShownAndItsUrlOpensOnConfirm() throws Exception {
        JSONObject config = api.getConfig();
        // The Android keys turn the notice on, set its message and give it a URL, so the dialog's
        // confirm button opens that URL.
        config.getJSONObject("IsNoti").put("IsNoti_Android", "Y");
        config.getJSONObject("NotiMessage").put("NotiMessage_Android", "Voting closes at noon.");
        config.getJSONObject("IsNotiURL").put("IsNotiURL_Android", "Y");
        config.getJSONObject("NotiURL").put("NotiURL_Android", "http://web.votehub.example/Notice/9");
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        TestSupport.press(dialog("Voting closes at noon."), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://web.votehub.example/Notice/9", startedUrl(tabs));

        // Without IsNoti_URL the notice only has a confirm button.
        config.getJSONObject("IsNotiURL").put("IsNotiURL_Android", "N");
        tabs = TestSupport.openTabs(new Intent()).get();
        AlertDialog plain = dialog("Voting closes at noon.");
        // Without a URL the dialog's negative button is hidden, and confirming starts no activity.
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        TestSupport.press(plain, DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void pushMessageIsShownAtLaunchAndThroughOnNewIntent() {
        // A message in IntentExtraMsg is shown as a dialog both when the activity is opened and
        // when a later intent arrives through onNewIntent.
        ActivityController<TabsActivity> tabs = TestSupport.openTabs(new Intent().putExtra("IntentExtraMsg", "Round two starts now."));
        dialog("Round two starts now.");
        tabs.newIntent(new Intent().putExtra("IntentExtraMsg", "Final results are out.").putExtra("IntentExtraType", "notice"));
        dialog("Final results are out.");
    }
}
