/*
 * Builds each home-screen part through its newInstance, using data the tabs screen received from
 * the stub server, and adds it straight into the tabs activity's content view. It then checks what
 * the part shows and what a click opens. Clicks that switch tabs are checked through
 * TabsActivityTest.shownTab and the tabs' selected award type or news URL; clicks that leave the
 * screen are read as started activities. The winner slide, every 3 seconds, is driven by moving
 * the main looper's clock, while server answers are awaited with TestSupport.waitFor.
 */
package com.belvifen.smaglobal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.belvifen.smaglobal.news.PlayerActivity;
import com.belvifen.smaglobal.vote.VoteFragment;
import com.daimajia.slider.library.SliderLayout;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

/** The home parts nothing in the app creates, each made through its newInstance and added to the tabs screen. */
@RunWith(RobolectricTestRunner.class)
public class HomePartsTest {
    private ApiServer api;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
        // The tabs are opened through the intro path with the stub config, so their intent carries
        // the WinnerInfo, HeadLine, SNSLink and CandidateTabType extras the parts are built from.
        tabs = TestSupport.openTabs(new Intent()).get();
    }

    private View add(Fragment part) {
        // commitNow attaches the part and creates its view at once; idle then runs any work it
        // posted, so the returned view is filled in.
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return part.getView();
    }

    private String extra(String name) {
        return tabs.getIntent().getStringExtra(name);
    }

    private Intent started(String kind) {
        // Throws if nothing started, so a click that opened nothing also fails here.
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(kind, intent.getComponent().getClassName());
        return intent;
    }

    /** Winners show after a refresh, slide every 3 s, and a refresh starts the slide over at one pace. */
    private void slidesAndRefreshes(View root) {
        // The box starts empty because winners only appear once a refresh is answered.
        ViewGroup box = root.findViewById(R.id.layoutContainer);
        assertEquals(0, box.getChildCount());
        for (int round = 0; round < 2; round++) {
            root.findViewById(R.id.btnRefresh).performClick();
            // After a refresh, exactly one winner shows: rank 1 with 45 votes from the stub data.
            assertTrue(TestSupport.waitFor(() -> box.getChildCount() == 1));
            assertEquals("1\nNo. 1 · 45 votes\nBlue Harbor\nTidal\n", TestSupport.texts(box));
            // 3000 ms on the clock adds the next winner as a second child; the second round shows
            // that a refresh starts again from the first winner at the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            assertEquals(2, box.getChildCount());
            assertTrue(TestSupport.texts(box.getChildAt(1)).contains("Aurora"));
        }
        // Clicking a slid-in winner switches to the vote tab on the grand award.
        box.getChildAt(1).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof VoteFragment);
        assertEquals("grand", tabs.getSelectedAwardType());
    }

    @Test
    public void winnerTickersSlideRefreshAndOpenTheVoteTab() {
        String[] types = tabs.getIntent().getStringArrayExtra("CandidateTabType");
        View winner = add(WinnerFragment.newInstance(types, extra("WinnerInfo")));
        // With the full type list, the ticker title reads Rookie.
        assertEquals("Rookie", ((TextView) winner.findViewById(R.id.txtTopRankTitle)).getText().toString());
        slidesAndRefreshes(winner);
        // Top3AniFragment must behave like WinnerFragment on the same data.
        slidesAndRefreshes(add(Top3AniFragment.newInstance(types, extra("WinnerInfo"), extra("HeadLine"))));
    }

    @Test
    public void winnerTickerSlidesOnWhenARefreshBringsFewerWinners() throws Exception {
        View root = add(Top3AniFragment.newInstance(tabs.getIntent().getStringArrayExtra("CandidateTabType"), extra("WinnerInfo"), extra("HeadLine")));
        ViewGroup box = root.findViewById(R.id.layoutContainer);
        root.findViewById(R.id.btnRefresh).performClick();
        assertTrue(TestSupport.waitFor(() -> box.getChildCount() == 1));
        // The fourth winner shows; the refresh then brings only the three of one award.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * 3000));
        // Only the grand award is left in the config, so the next refresh returns fewer winners
        // than the position the slide had reached.
        api.getConfig().put("AwardType", new JSONArray("[{\"Title\":\"Grand Prize\",\"Type\":\"grand\"}]"));
        root.findViewById(R.id.btnRefresh).performClick();
        assertTrue(TestSupport.waitFor(() -> box.getChildCount() == 1));
        // The slide must keep moving with the shorter list instead of failing at the old position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(TestSupport.texts(box.getChildAt(1)).contains("Aurora"));
    }

    @Test
    public void viewAllWithoutAwardTypesOpensTheVoteTab() {
        // With no award types the home gets no type array.
        add(Top3AniFragment.newInstance(null, extra("WinnerInfo"), extra("HeadLine"))).findViewById(R.id.btnViewAll).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof VoteFragment);
    }

    @Test
    public void picturesAndNoticeBarsShowAndOpenTheirTargets() {
        // Waits until the intro's downloads have stored the logo URL, so the parts can find
        // downloaded pictures rather than bundled ones.
        assertTrue(TestSupport.waitFor(() -> TestSupport.prefs().contains("com.belvifen.smaglobal.HomeLogoImageUrl")));
        String[] types = tabs.getIntent().getStringArrayExtra("CandidateTabType");
        View[] parts = {
                add(MainImageFragment.newInstance(extra("HeadLine"), true)),
                add(Top3AniFragment.newInstance(types, extra("WinnerInfo"), extra("HeadLine"))),
                add(NoticeFragment.newInstance(extra("HeadLine")))};
        // All three parts show the same headline notice, and each notice bar opens the news tab on
        // the notice URL.
        for (View part : parts) {
            assertEquals("Voting for the main round is open.", ((TextView) part.findViewById(R.id.txtNotice)).getText().toString());
            part.findViewById(R.id.layoutNoticeBar).performClick();
            assertTrue(TabsActivityTest.shownTab(tabs) instanceof NewsFragment);
            assertEquals("http://web.votehub.example/Notice/1", tabs.getSelectedNewsTabUrl());
            // Tab 0 is restored after each click, so the next part's click produces a visible
            // switch.
            tabs.setCurrentTab(0);
            // Only parts that have a home image get the picture, logo and site checks.
            if (part.findViewById(R.id.imgHome) == null)
                continue;
            // The downloaded home picture and logo, not the bundled ones; the picture opens the home site.
            assertEquals(-1, shadowOf(((ImageView) part.findViewById(R.id.imgHome)).getDrawable()).getCreatedFromResId());
            assertEquals(-1, shadowOf(((ImageView) part.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
            part.findViewById(R.id.imgHome).performClick();
            assertEquals("http://web.votehub.example/Movesite", started(WebBrowserActivity.class.getName()).getStringExtra("url"));
        }
        // parts[1] is the Top3AniFragment, the part that has a view-all button.
        parts[1].findViewById(R.id.btnViewAll).performClick();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof VoteFragment);
        assertEquals("grand", tabs.getSelectedAwardType());

        View hiddenBar = add(MainImageFragment.newInstance(extra("HeadLine"), false));
        // Passing false to newInstance hides the notice bar.
        assertEquals(View.GONE, hiddenBar.findViewById(R.id.layoutNoticeBar).getVisibility());
    }

    @Test
    public void sliderSnsPagesAndVideoListOpenTheirLinks() throws Exception {
        String img = "http://127.0.0.1:" + Integer.getInteger("api.port") + "/img/";
        // Three banners, the middle one with an empty image URL; the slide after b1.png is b2.png,
        // so the empty banner is left out.
        SliderLayout slider = add(BannerFragment.newInstance("[{\"imgUrl\":\"" + img + "b1.png\",\"linkUrl\":\"http://web.votehub.example/Event/1\"},"
                + "{\"imgUrl\":\"\",\"linkUrl\":\"http://web.votehub.example/none\"},"
                + "{\"imgUrl\":\"" + img + "b2.png\",\"linkUrl\":\"http://web.votehub.example/Event/2\"}]")).findViewById(R.id.slBanner);
        assertEquals(img + "b1.png", slider.getCurrentSlider().getUrl());
        assertTrue(TestSupport.waitFor(() -> (img + "b2.png").equals(slider.getCurrentSlider().getUrl())));
        slider.getCurrentSlider().getView().performClick();
        assertEquals("http://web.votehub.example/Event/2", started(WebBrowserActivity.class.getName()).getStringExtra("url"));
        // An empty banner list hides the whole part.
        assertEquals(View.GONE, add(BannerFragment.newInstance("[]")).getVisibility());

        // URL3 holds the text null, so clicking page 3 must open nothing.
        String sns = new org.json.JSONObject(extra("SNSLink")).put("URL3", "null").toString();
        View pages = add(SNSFragment.newInstance(sns));
        int[] ids = {R.id.layoutPage1, R.id.layoutPage2, R.id.layoutPage3, R.id.layoutPage4, R.id.layoutPage5};
        String[] names = {"facebook", "twitter", null, "youtube", "weibo"};
        for (int i = 0; i < ids.length; i++) {
            pages.findViewById(ids[i]).performClick();
            if (names[i] == null) {
                assertNull(shadowOf(tabs).getNextStartedActivity());
                continue;
            }
            Intent page = started(WebBrowserActivity.class.getName());
            assertEquals("http://web.votehub.example/sns/" + names[i], page.getStringExtra("url"));
            // The titles are numbered by page position, from 1 to 5.
            assertEquals("SNS link " + (i + 1), page.getStringExtra("title"));
        }

        View videos = add(VODFragment.newInstance("{\"video\":[{\"Title\":\"Opening stage\",\"Author\":\"VoteHub\",\"Thumbnail\":\"" + img
                + "vod1.png\",\"VideoUrl\":\"http://web.votehub.example/Tvcast/1\",\"PlayTime\":\"125\"},{\"Title\":\"Backstage\",\"Author\":\"Crew\","
                + "\"Thumbnail\":\"\",\"VideoUrl\":\"http://web.votehub.example/Tvcast/2\",\"PlayTime\":\"7\"}]}"));
        ViewGroup list = videos.findViewById(R.id.llVodContainer);
        assertEquals(2, list.getChildCount());
        // The play time in seconds shows as mm:ss: 125 gives 02:05, and 7 gives 00:07.
        assertEquals("02:05\nOpening stage\nVoteHub\n", TestSupport.texts(list.getChildAt(0)));
        assertEquals("00:07\nBackstage\nCrew\n", TestSupport.texts(list.getChildAt(1)));
        ImageView thumb = list.getChildAt(0).findViewById(R.id.imgThumb);
        // The thumbnail is loaded from the stub server, so its drawable ends up not made from a
        // resource.
        assertTrue(TestSupport.waitFor(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() == -1));
        list.getChildAt(1).performClick();
        assertEquals("http://web.votehub.example/Tvcast/2", started(PlayerActivity.class.getName()).getStringExtra("url"));
        // An empty video list hides the part.
        assertEquals(View.GONE, add(VODFragment.newInstance("{\"video\":[]}")).getVisibility());
        // A play time that is not whole seconds hides the list like any other bad item.
        assertEquals(View.GONE, add(VODFragment.newInstance("{\"video\":[{\"Title\":\"Finale\",\"Author\":\"Crew\",\"Thumbnail\":\"\","
                + "\"VideoUrl\":\"http://web.votehub.example/Tvcast/3\",\"PlayTime\":\"2:05\"}]}")).getVisibility());
    }
}
