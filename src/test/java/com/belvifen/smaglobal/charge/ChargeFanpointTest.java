/*
 * Tests the fan-point exchange screen against the stub API and fan-point servers. open stores the
 * login and the user code, phone and country preferences, then returns the controller so tests can
 * also drive pause, stop and destroy. tickets lists the spinner rows one per line, where row 0 is
 * the "Select a voting ticket" prompt. fanPoints reads the point texts of the info fragment. The
 * tests cover confirming an exchange, the sign-up page a non-member sees and its script bridge,
 * closing without a login, refusals for no selection and for a ticket already spent, and the
 * fragment factory's hidden section.
 */
package com.belvifen.smaglobal.charge;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.FanpointServer;

public class ChargeFanpointTest extends ChargeTestBase {
    /** Opens the screen logged in as a seed user, with what user/me stored. */
    private static ActivityController<ChargeFanpointActivity> open(String token, String email, String userCode, String phone) {
        logIn(token, email);
        pref("UserCode", userCode);
        pref("PhoneNumber", phone);
        pref("CountryCodeString", "KR");
        return Robolectric.buildActivity(ChargeFanpointActivity.class).setup();
    }

    /**
     * The adapter is checked on every pass, so this returns "" until the list has loaded instead
     * of failing.
     */
    private static String tickets(ChargeFanpointActivity screen) {
        Spinner spinner = screen.findViewById(R.id.spnVotingTicket);
        StringBuilder out = new StringBuilder();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            out.append(spinner.getAdapter().getItem(i)).append('\n');
        return out.toString();
    }

    private static String fanPoints(ChargeFanpointActivity screen) {
        return TestSupport.texts(screen.findViewById(R.id.fragFanpointInfo));
    }

    /**
     * Positions count the prompt row, so 0 selects no ticket and 1 selects the first real ticket.
     */
    private static void exchange(ChargeFanpointActivity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spnVotingTicket)).setSelection(position);
        screen.findViewById(R.id.btnExchangeFanPoint).performClick();
    }

    /** The sign-up page's script calls the bridge off the main thread, as a WebView does. */
    private static void pageCalls(Runnable bridgeCall) throws InterruptedException {
        // join returns once the bridge method has returned on the other thread. The caller then
        // awaits the screen's resulting changes.
        Thread js = new Thread(bridgeCall);
        js.start();
        js.join();
    }

    @Test
    public void exchangeAsksThenTakesTheTicketAndCreditsItsPoints() {
        ActivityController<ChargeFanpointActivity> controller = open("token-fan", "fan@example.com", "FAN00004", "+821012345678");
        ChargeFanpointActivity screen = controller.get();
        String select = "Select a voting ticket\n";
        // Before any exchange the member holds three tickets and 0 fan points. Opening the screen
        // has also logged the member in at the fan-point server.
        await(() -> tickets(screen).equals(select + "Weekly chart voting ticket 100 P\nMonthly chart voting ticket 300 P\n"
                + "Year-end award voting ticket 500 P\n") && fanPoints(screen).startsWith("0 P\n"));
        assertTrue(FanpointServer.isLoggedIn("fan@example.com"));

        // Position 2 is the second real ticket, the 300 P one, because row 0 is the prompt.
        exchange(screen, 2);
        assertTrue(alertText().contains("Exchange fan points for Monthly chart voting ticket (300 P)?"));
        clickAlert(BUTTON_POSITIVE);
        // After confirming, the points become 0 + 300 = 300 and that ticket leaves the list. The
        // API server's balance matches.
        await(() -> fanPoints(screen).startsWith("300 P\n")
                && tickets(screen).equals(select + "Weekly chart voting ticket 100 P\nYear-end award voting ticket 500 P\n"));
        assertTrue(alertText().contains("Monthly chart voting ticket has been charged (300 P)."));
        assertEquals(300, api.getPoint("FAN00004"));

        // Tearing the screen down logs the member out of the fan-point server again.
        controller.pause().stop().destroy();
        await(() -> !FanpointServer.isLoggedIn("fan@example.com"));
    }

    @Test
    public void aNonMemberSignsUpInThePageWhichThenLogsInOrCloses() throws Exception {
        ChargeFanpointActivity screen = open("token-alice", "alice@example.com", "ALICE001", "+821011112222").get();
        // A user who is not a fan-point member gets the sign-up page in a WebView instead of the
        // list.
        await(() -> screen.findViewById(R.id.layoutWebView).getVisibility() == View.VISIBLE);
        String page = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // The query carries the email url-encoded, the phone without its leading "+", and the
        // stored country code.
        assertEquals(FanpointServer.baseUrl() + "openapi/v1/signup?email=alice%40example.com&phone=821011112222&countryCode=KR", page);

        // The user sends the page's form; the answer page calls Fanpoint.showMypoint.
        post(page.substring(0, page.indexOf('?')), null, "email=alice%40example.com&phone=821011112222&countryCode=KR&agree=Y");
        pageCalls(() -> screen.showMypoint("0", "0"));
        await(() -> tickets(screen).equals("Select a voting ticket\n") && fanPoints(screen).startsWith("1000 P\n"));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutWebView).getVisibility());
        // With an empty list, exchanging gives the empty-list message rather than the no-selection
        // one.
        exchange(screen, 0);
        assertTrue(alertText().contains(screen.getString(R.string.alert_error_empty_list)));
        clickAlert(BUTTON_POSITIVE);

        ChargeFanpointActivity other = open("token-carol", "carol@example.org", "CAROL003", "+12025550100").get();
        await(() -> other.findViewById(R.id.layoutWebView).getVisibility() == View.VISIBLE);
        // The page's close call finishes the screen, here for a user with a non-Korean phone.
        pageCalls(other::closeWebview);
        await(other::isFinishing);
    }

    @Test
    public void withoutLoginItClosesAndAnExchangeNeedsATicketTheMemberStillHolds() throws Exception {
        // With an empty token, email and codes, the screen finishes during setup and toasts the
        // need-login message.
        ActivityController<ChargeFanpointActivity> closing = open("", "", "", "");
        assertTrue(closing.get().isFinishing());
        assertEquals(closing.get().getString(R.string.alert_need_login), ShadowToast.getTextOfLatestToast());
        closing.pause().stop().destroy();

        ChargeFanpointActivity screen = open("token-fan", "fan@example.com", "FAN00004", "+821012345678").get();
        // Four lines are the prompt plus the three tickets.
        await(() -> tickets(screen).split("\n").length == 4);
        exchange(screen, 0);
        assertTrue(alertText().contains(screen.getString(R.string.alert_error_no_selected_item)));
        clickAlert(BUTTON_POSITIVE);

        // While the confirm dialog for the first ticket is open, the same ticket is spent directly
        // on the API server. That credits 100 points, so the confirm is refused and the balance
        // stays 100.
        exchange(screen, 1);
        // Meanwhile the ticket is exchanged elsewhere, through the API server.
        assertEquals(200, post(api.getBaseUrl() + "charge/fanpoint/vote", "token-fan", "num=5001&mail=fan%40example.com"));
        clickAlert(BUTTON_POSITIVE);
        await(() -> alertText().contains("No such vote ticket."));
        assertEquals(100, api.getPoint("FAN00004"));
    }

    @Test
    public void theMyPointsFactoryHidesTheExchangeableSection() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A factory argument of "5" hides both the exchangeable section and its bar.
        FanpointInfoFragment info = FanpointInfoFragment.newInstance("5");
        // commitNow attaches the fragment at once, so its view exists for the assertions.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, info).commitNow();
        assertEquals(View.GONE, info.getView().findViewById(R.id.layoutExchangeableFanpoint).getVisibility());
        assertEquals(View.GONE, info.getView().findViewById(R.id.viewBar).getVisibility());
    }
}
