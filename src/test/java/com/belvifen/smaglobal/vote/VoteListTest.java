/*
 * Robolectric tests of the vote tab of TabsActivity, run against the ApiServer that setUp takes
 * from TestSupport before each test. Most tests open the tab and wait until the shown page's
 * RecyclerView has rows with a "%", so the server's numbers have arrived. They then compare the
 * rows' texts, read through shownList() and rows(), which give null or empty text while a page is
 * still loading. logIn writes the preferences the app reads for a session, serverVote changes the
 * counts without going through the app, and pullDown drags the SwipeRefreshLayout so the app
 * reloads them. Two tests bind VoteListAdapter directly, with no tab or server, to check row
 * colours and rebinding.
 */
package com.belvifen.smaglobal.vote;

import static com.belvifen.smaglobal.TabsActivityTest.page;
import static com.belvifen.smaglobal.TabsActivityTest.stripPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TabsActivityTest;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.settings.LoginActivity;
import java.io.OutputStream;
import java.util.ArrayList;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

/**
 * The 1280dp height gives the list room for every row: a RecyclerView makes child views only for
 * rows that fit, and rows() and getChildAt read children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class VoteListTest {
    /**
     * Kept so a test can change the server's season or configuration before the app asks for them.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    /** Logged in as a seed account: the preferences LoginActivity and the profile call store. */
    static void logIn(String token, String userCode, String mail, String phoneAuth) {
        TestSupport.prefs().edit()
                .putString("com.belvifen.smaglobal.AccessToken", token)
                .putString("com.belvifen.smaglobal.UserCode", userCode)
                .putString("com.belvifen.smaglobal.UserEmailAddress", mail)
                .putString("com.belvifen.smaglobal.IsPhoneNumberAuth", phoneAuth).commit();
    }

    /** The list of the vote page shown. */
    static RecyclerView shownList(TabsActivity tabs) {
        // stripPage gives the index of the page now selected in the pager; page() can give null
        // before that page exists, and null is passed on so rows() reads it as empty.
        View page = page(tabs, "voteViewPager", stripPage(tabs, "voteViewPager"));
        return page == null ? null : page.findViewById(R.id.recyclerView);
    }

    /**
     * Empty text for a missing list or one without children, so the waitFor conditions can call
     * contains or startsWith while a page is still loading instead of failing.
     */
    static String rows(RecyclerView list) {
        return list == null || list.getChildCount() == 0 ? "" : TestSupport.texts(list);
    }

    /**
     * Resolves a colour resource to its ARGB int, the form ColorDrawable.getColor gives, so
     * backgrounds can be compared with assertEquals.
     */
    static int color(int res) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), res);
    }

    /**
     * Waiting for "%" rather than for any row makes the tests start only once rows carry their
     * vote shares.
     */
    static TabsActivity openVoteTab() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.findViewById(R.id.btnTabVote).performClick();
        TestSupport.waitFor(() -> rows(shownList(tabs)).contains("%"));
        return tabs;
    }

    @Test
    public void voteTabRanksTheCandidatesOfEachAward() {
        TabsActivity tabs = openVoteTab();
        // A tab per award, titled by the server; the first award's candidates by votes.
        assertEquals("Grand Prize\nBest Song\nRookie\n", TestSupport.texts(tabs.findViewById(R.id.layoutTabStrip)));
        RecyclerView list = shownList(tabs);
        assertEquals("1\nBlue Harbor\nTidal\n50.0%\n2\nAurora\nMidnight Road\n33.3%\n"
                + "3\nCielo\nPaper Sky\n16.7%\n4\nDawnlight\nFirst Light\n0.0%\n", rows(list));
        View first = list.getChildAt(0);
        // The bar holds the share as a whole number: 50.0% shows as 50.
        assertEquals(50, ((ProgressBar) first.findViewById(R.id.pbPercent)).getProgress());
        // Season MAIN: rows 0-4 are top, so the fourth row too (three when the season is unknown).
        assertEquals(color(R.color.color_vote_column_bg_top), ((ColorDrawable) list.getChildAt(3).getBackground()).getColor());
        // "Sorted by votes" is the current order and "Sort by name" the toggle that switches it.
        String page = TestSupport.texts(page(tabs, "voteViewPager", 0));
        assertTrue(page, page.contains("Sorted by votes\nSort by name\n"));

        // Logged out, a tap asks to log in; OK opens the login screen.
        first.performClick();
        // The tap's dialog is the latest one, since no other dialog has been shown in this test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please log in first.", TestSupport.dialogText(dialog));
        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // Logged in, a tap opens the candidate's detail.
        logIn("token-alice", "ALICE001", "alice@example.com", "Y");
        list.getChildAt(1).performClick();
        // getNextStartedActivity takes each intent off Robolectric's queue, so the login intent
        // read above is gone and this is the one from the tap.
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(VoteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("candidateID", 0));
        assertEquals("grand", detail.getStringExtra("awardType"));
        assertEquals("MAIN", detail.getStringExtra("seasonType"));
        assertEquals("Aurora", detail.getStringExtra("name"));
    }

    @Test
    public void goVoteTabOpensThatAwardsPage() {
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.goVoteTab("song");
        TestSupport.waitFor(() -> rows(shownList(tabs)).contains("%"));
        assertEquals(1, stripPage(tabs, "voteViewPager"));
        assertTrue(((ViewGroup) tabs.findViewById(R.id.layoutTabStrip)).getChildAt(1).isSelected());
        assertEquals("1\nGale\nNorth Wind\n62.5%\n2\nEmber\nSlow Burn\n37.5%\n3\nFable\nOnce Again\n0.0%\n", rows(shownList(tabs)));

        // A tap on another award's tab shows its page.
        ((ViewGroup) tabs.findViewById(R.id.layoutTabStrip)).getChildAt(2).performClick();
        // Waiting for "%" would pass at once, because the previous page's rows already have it, so
        // the wait is for the new page's first row.
        TestSupport.waitFor(() -> rows(shownList(tabs)).startsWith("1\nIris\n"));
        assertEquals("1\nIris\nBloom\n100.0%\n2\nHalo\nDebut\n0.0%\n3\nJuno\nStarter\n0.0%\n", rows(shownList(tabs)));
    }

    @Test
    public void sortToggleAndPullToRefreshReloadTheList() throws Exception {
        TabsActivity tabs = openVoteTab();
        View page = page(tabs, "voteViewPager", 0);
        TextView toggle = page.findViewById(R.id.txtChangeSortType);
        // The first tap switches from vote order to name order.
        toggle.performClick();
        TestSupport.waitFor(() -> rows(shownList(tabs)).startsWith("1\nAurora\n"));
        assertEquals("1\nAurora\nMidnight Road\n33.3%\n2\nBlue Harbor\nTidal\n50.0%\n3\nCielo\nPaper Sky\n16.7%\n"
                + "4\nDawnlight\nFirst Light\n0.0%\n", rows(shownList(tabs)));
        assertEquals("Sort by votes", toggle.getText().toString());
        assertEquals("Sorted by name", ((TextView) page.findViewById(R.id.txtCurSortType)).getText().toString());

        // Someone votes for Dawnlight; pulling the list down shows it, still sorted by name.
        serverVote("token-alice", 104, "grand");
        pullDown(page.findViewById(R.id.swipeRefreshLayout));
        TestSupport.waitFor(() -> rows(shownList(tabs)).contains("Dawnlight\nFirst Light\n1.1%"));
        // Aurora stays first although Blue Harbor has more votes, so the reload kept name order.
        assertTrue(rows(shownList(tabs)), rows(shownList(tabs)).startsWith("1\nAurora\nMidnight Road\n33.0%\n"));

        toggle.performClick();
        TestSupport.waitFor(() -> rows(shownList(tabs)).startsWith("1\nBlue Harbor\n"));
        assertEquals("Sort by name", toggle.getText().toString());
    }

    @Test
    public void aSeasonWithoutCandidatesShowsTheEmptyView() throws Exception {
        // Set before the tabs open, so the app's first request already sees the FINAL season,
        // which has no candidates.
        api.setSeason("FINAL");
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.findViewById(R.id.btnTabVote).performClick();
        // page() can be null until the pager makes the page, so it is checked before findViewById.
        TestSupport.waitFor(() -> page(tabs, "voteViewPager", 0) != null
                && page(tabs, "voteViewPager", 0).findViewById(R.id.txtEmpty).getVisibility() == View.VISIBLE);
        View page = page(tabs, "voteViewPager", 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.recyclerView).getVisibility());
        assertTrue(TestSupport.texts(page), TestSupport.texts(page).startsWith("As of "));
    }

    @Test
    public void rowColoursFollowTheBandsOfTheSeason() {
        // A bare Activity is enough as context, since the adapter is used without the tabs or the
        // server.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<VoteColumn> items = new ArrayList<>();
        // Eleven items, one more than the ten MAIN band rows, so the last row falls into the plain
        // colour.
        for (int i = 0; i < 11; i++)
            items.add(new VoteColumn(900 + i, 1, "MAIN", "grand", i + 1, i, "t", "n" + i, "", "", "1.0", ""));
        VoteListAdapter adapter = new VoteListAdapter(activity, items, null, 0, "MAIN");
        int top = color(R.color.color_vote_column_bg_top), middle = color(R.color.color_vote_column_bg_middle),
                rest = color(R.color.color_vote_column_bg);
        // MAIN: 5 top rows, then middle up to row 10.
        assertEquals(java.util.Arrays.asList(top, top, top, top, top, middle, middle, middle, middle, middle, rest), rowColours(activity, adapter));
        // A season the app does not know: 3 top rows, no middle band.
        adapter.setSeasonType("OTHER");
        assertEquals(java.util.Arrays.asList(top, top, top, rest, rest, rest, rest, rest, rest, rest, rest), rowColours(activity, adapter));
    }

    @Test
    public void aRowReboundToAnItemWithoutAPercentShowsThatItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<VoteColumn> items = new ArrayList<>();
        items.add(new VoteColumn(900, 1, "MAIN", "grand", 1, 0, "t0", "n0", "", "", "40.0", ""));
        items.add(new VoteColumn(901, 1, "MAIN", "grand", 2, 1, "t1", "n1", "", "", "", ""));
        VoteListAdapter adapter = new VoteListAdapter(activity, items, null, 0, "MAIN");
        // One holder is bound twice, as a RecyclerView reuses a view: first to the 40.0 row, then
        // to a row with an empty percent.
        VoteListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Only "%" remains and the bar is back at 0, so nothing of the 40.0 row is left in the
        // reused view.
        assertEquals("2\nn1\nt1\n%\n", TestSupport.texts(holder.itemView));
        assertEquals(0, ((ProgressBar) holder.itemView.findViewById(R.id.pbPercent)).getProgress());
    }

    @Test
    public void withoutAwardTypesTheVoteTabStillOpensForASelectedAward() throws Exception {
        // The empty award list is put in the configuration before the tabs open, so the app gets
        // no award to build tabs from.
        api.getConfig().put("AwardType", new JSONArray());
        TabsActivity tabs = TestSupport.openTabs(new Intent()).get();
        tabs.goVoteTab("song");
        // No row is awaited here; running the main looper's queued work is enough for the fragment
        // to be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TabsActivityTest.shownTab(tabs) instanceof VoteFragment);
    }

    /**
     * A new holder per position, so no colour can carry over from an earlier bind; the background
     * must be a ColorDrawable or the cast fails.
     */
    static ArrayList<Integer> rowColours(Activity activity, VoteListAdapter adapter) {
        ArrayList<Integer> colours = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            VoteListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            colours.add(((ColorDrawable) holder.itemView.getBackground()).getColor());
        }
        return colours;
    }

    /** A vote cast by another client of the server. */
    static void serverVote(String token, int candidateId, String award) throws Exception {
        // The server's port comes from the api.port system property; the request bypasses the app,
        // as another client's would.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("api.port") + "/api/vote").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("CandidateID=" + candidateId + "&AwardType=" + award + "&SeasonType=MAIN").getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the answer, so the vote is stored before
        // the list is refreshed.
        assertEquals(200, c.getResponseCode());
    }

    /** A finger dragging the list down from its top; the refresh listener is then called as the spinner's settle does. */
    static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger lands at y=10 and moves in 16 steps of 50px to y=810, an 800px pull, before
        // lifting at 810.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 810; y += 50)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 810, 0));
        // The release alone must have started the refresh spinner before the listener is called.
        assertTrue(swipe.isRefreshing());
        TestSupport.refresh(swipe);
    }
}
