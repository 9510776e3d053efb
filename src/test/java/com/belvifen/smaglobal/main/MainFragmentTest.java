/*
 * Robolectric tests of the home tab. Before each test a stub API is started, TestSupport.openTabs
 * launches TabsActivity, and top3 reaches the Top3Fragment among the shown MainFragment's child
 * fragments by its "top3" tag. The first test checks the award tabs, the notice, the shown pager
 * page and the thumbnails. It then follows the view-all button, the notice bar and the home image
 * out to the vote tab, the news tab and the browser. The second test edits the stub's AwardType
 * config before opening the tabs, to cover an award with no winner and then no awards at all.
 */
package com.belvifen.smaglobal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TabsActivityTest;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.news.NewsFragment;
import com.belvifen.smaglobal.view.MeasuredViewPager;
import com.belvifen.smaglobal.vote.VoteFragment;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * Kept from setUp so a test can change the stub's config before it opens TabsActivity; a
     * change only shows in tabs opened afterwards.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    private static Top3Fragment top3(TabsActivity tabs) {
        // Fails the test unless the shown tab is a MainFragment; a missing "top3" child gives null
        // here rather than a failure.
        Fragment home = TabsActivityTest.shownTab(tabs);
        assertTrue(home instanceof MainFragment);
        return (Top3Fragment) home.getChildFragmentManager().findFragmentByTag("top3");
    }

    /** Name and title lines of the page the home pager shows. */
    private static String shownPage(Top3Fragment top3) {
        MeasuredViewPager pager = top3.getView().findViewById(R.id.viewPager);
        // The pager can hold views of neighbouring pages, so a page counts only when its view sits
        // directly in this pager and its user-visible hint is set; when no page qualifies the
        // method returns null.
        for (Fragment page : top3.getChildFragmentManager().getFragments())
            if (page.getView() != null && page.getView().getParent() == pager && page.getUserVisibleHint())
                return TestSupport.texts(page.getView());
        return null;
    }

    private static int textColor(ViewGroup tabs, int i) {
        // Every child of the tab row is read as a TextView; any other child type would throw
        // ClassCastException.
        return ((TextView) tabs.getChildAt(i)).getCurrentTextColor();
    }

    @Test
    public void homeShowsTheTopThreeOfEachAwardAndLinksOnToVoteNewsAndBrowser() {
        // An empty Intent opens on the home tab, with awards taken from the stub's default config.
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        Top3Fragment top3 = top3(tabs);
        View root = top3.getView();
        ViewGroup awardTabs = root.findViewById(R.id.layoutTabs);
        assertEquals("Grand Prize\nBest Song\nRookie\n", TestSupport.texts(awardTabs));
        assertEquals("Voting for the main round is open.", ((TextView) root.findViewById(R.id.txtNotice)).getText().toString());
        // The first award's page lists three candidates, each as a name line followed by a title
        // line, so six lines in all.
        assertEquals("Blue Harbor\nTidal\nAurora\nMidnight Road\nCielo\nPaper Sky\n", shownPage(top3));
        assertEquals(0xFFE91E63, textColor(awardTabs, 0));
        // Blue Harbor has no picture path (the placeholder: there is no thum_102 drawable); Aurora has one.
        ImageView picture = root.findViewById(R.id.imgCandidateThumb2);
        // waitFor polls because the picture is set after the view is built; a created-from
        // resource id of -1 means the drawable came from the picture path, not from a resource.
        assertTrue(TestSupport.waitFor(() -> picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1));
        ImageView placeholder = root.findViewById(R.id.imgCandidateThumb1);
        assertEquals(R.drawable.img_default_thumbnail, shadowOf(placeholder.getDrawable()).getCreatedFromResId());

        awardTabs.getChildAt(1).performClick();
        // An always-true condition only lets the click's queued work run before the pager position
        // is read.
        TestSupport.waitFor(() -> true);
        assertEquals(1, ((MeasuredViewPager) root.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Gale\nNorth Wind\nEmber\nSlow Burn\nFable\nOnce Again\n", shownPage(top3));
        assertEquals(0xFFE91E63, textColor(awardTabs, 1));

        // View all opens the vote tab on the award selected here: tab 1 has type "song", and the
        // vote strip shows page 1.
        root.findViewById(R.id.btnViewAll).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof VoteFragment);
        assertEquals("song", tabs.getSelectedAwardType());
        assertEquals(1, TabsActivityTest.stripPage(tabs, "voteViewPager"));

        tabs.findViewById(R.id.btnTabHome).performClick();
        // top3 is looked up again after each return home instead of reusing root; the notice bar
        // opens the news tab on strip page 0 with the notice URL selected.
        top3(tabs).getView().findViewById(R.id.layoutNoticeBar).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof NewsFragment);
        assertEquals("http://web.votehub.example/Notice/1", tabs.getSelectedNewsTabUrl());
        assertEquals(0, TabsActivityTest.stripPage(tabs, "NewsViewPager"));

        tabs.findViewById(R.id.btnTabHome).performClick();
        top3(tabs).getView().findViewById(R.id.imgHome).performClick();
        // Joining the class name, the url extra and the title extra into one string checks all
        // three in a single assertion.
        Intent browser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName() + " http://web.votehub.example/Movesite Home",
                browser.getComponent().getClassName() + " " + browser.getStringExtra("url") + " " + browser.getStringExtra("title"));
    }

    @Test
    public void homeWorksWithoutWinnersAndWithoutAwardTypes() throws Exception {
        // No winner yet (answer 204, handed on as {}) for the one award.
        api.getConfig().put("AwardType", new JSONArray("[{\"Title\":\"Other\",\"Type\":\"other\"}]"));
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        // The winner answer reaches TabsActivity through its WinnerInfo extra; here it is an empty
        // object.
        assertEquals("{}", tabs.getIntent().getStringExtra("WinnerInfo"));
        View root = top3(tabs).getView();
        assertEquals("Other\n", TestSupport.texts(root.findViewById(R.id.layoutTabs)));
        root.findViewById(R.id.btnViewAll).performClick();
        assertEquals("other", tabs.getSelectedAwardType());

        // No award types at all: the tab arrays are null.
        api.getConfig().put("AwardType", new JSONArray());
        tabs = TestSupport.openTabs(new Intent()).get();
        assertNull(tabs.getIntent().getStringArrayExtra("CandidateTabType"));
        root = top3(tabs).getView();
        // With no tabs the notice text still shows and the notice bar still leads to the news tab.
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.layoutTabs)).getChildCount());
        assertEquals("Voting for the main round is open.", ((TextView) root.findViewById(R.id.txtNotice)).getText().toString());
        root.findViewById(R.id.layoutNoticeBar).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof NewsFragment);
    }
}
