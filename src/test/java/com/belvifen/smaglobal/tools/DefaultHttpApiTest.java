/*
 * Drives DefaultHttpApi's error handling through screens that call the stub server. It covers
 * three cases. An unknown token brings the expired-login alert, a logout and a return to the tabs.
 * A stopped server brings a network alert whose reconnect button sends the request again. Two
 * kinds of custom error listener are also tested: a screen's catch-all one, and one limited to
 * listed codes and modes. setUp supplies the server and the preferences that the tests seed and
 * then inspect.
 */
package com.belvifen.smaglobal.tools;

import static com.belvifen.smaglobal.TestSupport.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.charge.ChargeDonateActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.settings.FindPasswordActivity;
import com.belvifen.smaglobal.vote.VoteDetailActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;

/**
 * DefaultHttpApi's error paths, each through a real call against the replacement server. (An error
 * body shown as a dialog: settings.LoginTest.emailLoginMessages.)
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultHttpApiTest {
    private static final String EXPIRED = "Your login has expired. Please log in again.";
    /**
     * Full preference key of the stored token.
     */
    private static final String TOKEN = "com.belvifen.smaglobal.AccessToken";

    private ApiServer api;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
        prefs = TestSupport.prefs();
    }

    @Test
    public void unknownTokenLogsOutAndReturnsToTheTabs() {
        // A token the stub server does not know, paired with a user code so the test can see it
        // cleared.
        prefs.edit().putString(TOKEN, "token-of-a-deleted-user").putString("com.belvifen.smaglobal.UserCode", "GONE0001").commit();
        VoteDetailActivity screen = voteDetail();
        AlertDialog dialog = waitForAlert(EXPIRED);

        TestSupport.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Logout writes "" rather than removing the key; the null default would show a removal.
        assertEquals("", prefs.getString(TOKEN, null));
        assertEquals("", prefs.getString("com.belvifen.smaglobal.UserCode", null));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP and SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
    }

    @Test
    public void noAnswerOffersToReconnectWhichSendsAgain() throws Exception {
        prefs.edit().putString(TOKEN, "token-alice").commit();
        // With the server stopped the request gets no answer; finally restarts it so a failed
        // assertion still leaves a running server.
        api.stop();
        try {
            voteDetail();
            AlertDialog dialog = waitForAlert(text(R.string.alert_error_network_is_unstable));
            assertEquals(text(R.string.alert_reconnect), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The server comes back before the click, so the resent request can succeed.
            api.start();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The resent user/me answers and its profile is stored.
            assertTrue(TestSupport.waitFor(() -> "ALICE001".equals(prefs.getString("com.belvifen.smaglobal.UserCode", ""))));
        } finally {
            api.start();
        }
    }

    @Test
    public void catchAllListenerTakesEvenAnUnknownToken() {
        prefs.edit().putString(TOKEN, "token-of-a-deleted-user").commit();
        ChargeDonateActivity screen = Robolectric.buildActivity(ChargeDonateActivity.class).setup().get();
        // The screen's own listener shows the message; no logout follows its confirm.
        TestSupport.press(waitForAlert(EXPIRED), AlertDialog.BUTTON_POSITIVE);
        // The token is still there, showing that the screen's listener took the error instead of
        // the logout path.
        assertEquals("token-of-a-deleted-user", prefs.getString(TOKEN, null));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void listenerForListedCodesAndModesTakesOnlyThose() {
        prefs.edit().putString(TOKEN, "token-of-a-deleted-user").commit();
        Activity host = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        JSONObject[] taken = new JSONObject[1];
        DefaultHttpApi.ResponseErrorListener listener = response -> taken[0] = response;

        // The last two arrays list the codes and modes this listener takes. The unknown-token
        // answer carries mode 4010, which is listed, so it reaches the listener and no alert
        // appears.
        DefaultHttpApi.sendMessage(host, 0, "me", StaticUrls.ME, null, null, listener, false, new int[]{400, -410}, new int[]{4010});
        assertTrue(TestSupport.waitFor(() -> taken[0] != null));
        assertEquals(4010, taken[0].optInt("mode"));
        assertNull(alert());

        taken[0] = null;
        // With 4010 no longer among the modes, the answer goes to the default handling and shows
        // the expired alert; the listener is never called.
        DefaultHttpApi.sendMessage(host, 0, "me", StaticUrls.ME, null, null, listener, false, new int[]{-410}, new int[]{5015});
        waitForAlert(EXPIRED);
        assertNull(taken[0]);
    }

    private static VoteDetailActivity voteDetail() {
        // One candidate tab, given as parallel name and type arrays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteDetailActivity.class)
                .putExtra("CandidateTabName", new String[]{"Grand Prize"}).putExtra("CandidateTabType", new String[]{"GRAND"});
        return Robolectric.buildActivity(VoteDetailActivity.class, intent).setup().get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static AlertDialog waitForAlert(String message) {
        // Waits for any alert, then checks its text, so an unexpected alert fails at once instead
        // of timing out.
        TestSupport.waitFor(() -> alert() != null);
        AlertDialog dialog = alert();
        assertEquals(message, TestSupport.dialogText(dialog));
        return dialog;
    }
}
