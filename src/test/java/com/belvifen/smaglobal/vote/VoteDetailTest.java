/*
 * Tests VoteDetailActivity, opened the way a user does: through the vote tab's list, using
 * VoteListTest helpers. openDetail stores the tabs screen and the detail intent in fields, so a
 * test can pass the detail's result back to the tabs. The tests cover a paid vote and voting
 * again, too few points leading to the charge tab, the phone and login prompts, and the profile
 * and banner links. The stub server's point and vote counts are checked alongside the screen text.
 * The class runs with an h1280dp screen qualifier.
 */
package com.belvifen.smaglobal.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.browser.WebViewActivity;
import com.belvifen.smaglobal.charge.ChargeFragment;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.settings.LoginActivity;
import com.belvifen.smaglobal.settings.PhoneAuthActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class VoteDetailTest {
    private ApiServer api;
    private TabsActivity tabs;
    /**
     * Kept so the detail's result can be delivered to tabs with the same intent.
     */
    private Intent detailIntent;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    /** Logged in as the account, the vote tab's second row (Aurora, Grand Prize) tapped; its detail shown. */
    private VoteDetailActivity openDetail(String token, String userCode, String mail) {
        tabs = VoteListTest.openVoteTab();
        VoteListTest.logIn(token, userCode, mail, "Y");
        VoteListTest.shownList(tabs).getChildAt(1).performClick();
        detailIntent = shadowOf(tabs).getNextStartedActivity();
        VoteDetailActivity detail = Robolectric.buildActivity(VoteDetailActivity.class, detailIntent).setup().get();
        // "up to 0 times" is the text before the vote limits have loaded, so waiting past it means
        // the detail is filled in.
        TestSupport.waitFor(() -> !texts(detail).contains("up to 0 times"));
        return detail;
    }

    private static String texts(Activity activity) {
        // Reads every text on the window, not just one view.
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    private static AlertDialog clickAndWaitForDialog(View view) {
        // The dialog from before the click is remembered so the wait needs a new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        // (The loading dialog shows meanwhile.)
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void voteTakesThePointsAndOffersToVoteAgain() {
        VoteDetailActivity detail = openDetail("token-alice", "ALICE001", "alice@example.com");
        String shown = texts(detail);
        assertTrue(shown, shown.contains("1000 P\nVotes left: 10\nGrand Prize award\nAurora\nMidnight Road\nAge 24 / Solo singer\n"
                + "You can vote up to 10 times a day.\nOne vote costs 10 points.\n"));

        AlertDialog done = clickAndWaitForDialog(detail.findViewById(R.id.layoutVoteUseDetail));
        // One vote costs 10 points: 1000 becomes 990, and the votes left drop from 10 to 9.
        assertEquals(990, api.getPoint("ALICE001"));
        assertEquals("Your vote for Aurora has been counted.", TestSupport.dialogText(done));
        assertTrue(texts(detail), texts(detail).contains("990 P\nVotes left: 9\n"));

        assertEquals("Vote again", done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second vote brings the points to 980; the wait covers both the server and the screen
        // catching up.
        TestSupport.waitFor(() -> api.getPoint("ALICE001") == 980 && texts(detail).contains("980 P\n"));
        assertTrue(texts(detail), texts(detail).contains("980 P\nVotes left: 8\n"));
        // The server's tally for candidate 101 after both votes.
        assertEquals(32, api.getVoteCount(101));
    }

    @Test
    public void notEnoughPointsClosesTheDetailAndOpensTheChargeTab() {
        VoteDetailActivity detail = openDetail("token-carol", "CAROL003", "carol@example.org");
        // Carol has 5 points, fewer than the 10 a vote costs.
        assertTrue(texts(detail), texts(detail).contains("5 P\n"));
        AlertDialog refused = clickAndWaitForDialog(detail.findViewById(R.id.layoutVoteUseDetail));
        assertEquals("You do not have enough points to vote (10 points per vote).\nCharge points now?", TestSupport.dialogText(refused));
        // The refused vote charged nothing.
        assertEquals(5, api.getPoint("CAROL003"));

        TestSupport.press(refused, AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Handing RESULT_OK to the tabs makes them switch to the charge tab and select its button.
        shadowOf(tabs).receiveResult(detailIntent, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer) instanceof ChargeFragment);
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer) instanceof ChargeFragment);
        assertTrue(tabs.findViewById(R.id.btnTabCharge).isSelected());
    }

    @Test
    public void votingAsksToVerifyThePhoneOrToLogInFirst() {
        VoteDetailActivity detail = openDetail("token-bob", "BOB00002", "bob@example.com");
        // The profile call on resume stored that Bob's phone is not verified.
        AlertDialog verify = clickAndWaitForDialog(detail.findViewById(R.id.layoutVoteUseDetail));
        assertEquals("Please verify your phone number first.", TestSupport.dialogText(verify));
        TestSupport.press(verify, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PhoneAuthActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Blank login values make the screen treat the user as logged out.
        VoteListTest.logIn("", "", "", "");
        AlertDialog login = clickAndWaitForDialog(detail.findViewById(R.id.layoutVoteUseDetail));
        assertEquals("Please log in first.", TestSupport.dialogText(login));
        TestSupport.press(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Neither prompt charged Bob; his 50 points are unchanged.
        assertEquals(50, api.getPoint("BOB00002"));
    }

    @Test
    public void profileOpensInTheWebScreenAndTheBannerStandsInForTheAd() {
        VoteDetailActivity detail = openDetail("token-alice", "ALICE001", "alice@example.com");
        detail.findViewById(R.id.btnViewProfile).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), profile.getComponent().getClassName());
        // The profile URL is WEB_VIEW_PROFILE with "1" appended, and the title is "Profile".
        assertEquals(StaticUrls.WEB_VIEW_PROFILE + "1", profile.getStringExtra("url"));
        assertEquals("Profile", profile.getStringExtra("title"));

        // The ad is never filled here: the banner picture shows and opens the web site.
        View banner = detail.findViewById(R.id.imgBanner);
        // The banner picture is visible in place of the ad.
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent site = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(StaticUrls.WEB_HOME, site.getStringExtra("url"));
    }
}
