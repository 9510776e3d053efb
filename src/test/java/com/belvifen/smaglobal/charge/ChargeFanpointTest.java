package com.belvifen.smaglobal.charge;

import static com.belvifen.smaglobal.charge.ChargeTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;
import stubserver.FanpointServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeFanpointTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    /** Logged in as a seed user, with what user/me stored. */
    private static void logInAs(String token, String email, String userCode, String phone) {
        logIn(token, email);
        pref("UserCode", userCode);
        pref("PhoneNumber", phone);
        pref("CountryCodeString", "KR");
    }

    private static String spinnerTexts(ChargeFanpointActivity screen) {
        Spinner spinner = screen.findViewById(R.id.spnVotingTicket);
        StringBuilder out = new StringBuilder();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            out.append(spinner.getAdapter().getItem(i)).append('\n');
        return out.toString();
    }

    private static String points(ChargeFanpointActivity screen) {
        return TestSupport.texts(screen.findViewById(R.id.fragFanpointInfo));
    }

    private static void exchange(ChargeFanpointActivity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spnVotingTicket)).setSelection(position);
        screen.findViewById(R.id.btnExchangeFanPoint).performClick();
    }

    @Test
    public void exchangeAsksThenTakesTheTicketAndCreditsItsPoints() {
        logInAs("token-fan", "fan@example.com", "FAN00004", "+821012345678");
        ActivityController<ChargeFanpointActivity> controller = Robolectric.buildActivity(ChargeFanpointActivity.class).setup();
        ChargeFanpointActivity screen = controller.get();
        TestSupport.waitFor(() -> spinnerTexts(screen).split("\n").length == 4 && points(screen).contains("0 P"));
        assertEquals("Select a voting ticket\nWeekly chart voting ticket 100 P\nMonthly chart voting ticket 300 P\n"
                + "Year-end award voting ticket 500 P\n", spinnerTexts(screen));
        assertTrue(FanpointServer.isLoggedIn("fan@example.com"));

        exchange(screen, 2);
        assertTrue(alertText().contains("Exchange fan points for Monthly chart voting ticket (300 P)?"));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> points(screen).contains("300 P") && spinnerTexts(screen).split("\n").length == 3);
        assertTrue(alertText().contains("Monthly chart voting ticket has been charged (300 P)."));
        assertEquals("Select a voting ticket\nWeekly chart voting ticket 100 P\nYear-end award voting ticket 500 P\n", spinnerTexts(screen));
        assertTrue(points(screen).contains("300 P"));
        assertEquals(300, api.getPoint("FAN00004"));

        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> !FanpointServer.isLoggedIn("fan@example.com"));
        assertFalse(FanpointServer.isLoggedIn("fan@example.com"));
    }

    @Test
    public void aNonMemberSignsUpInThePageWhichThenLogsInOrCloses() throws Exception {
        logInAs("token-alice", "alice@example.com", "ALICE001", "+821011112222");
        ChargeFanpointActivity screen = Robolectric.buildActivity(ChargeFanpointActivity.class).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.layoutWebView).getVisibility() == View.VISIBLE);
        String page = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(FanpointServer.baseUrl() + "openapi/v1/signup?email=alice%40example.com&phone=821011112222&countryCode=KR", page);

        // The page's form, then its script calling the activity's bridge (off the main thread, as a WebView does).
        HttpURLConnection form = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        form.getOutputStream().write("email=alice%40example.com&phone=821011112222&countryCode=KR&agree=Y".getBytes("UTF-8"));
        assertTrue(new String(form.getInputStream().readAllBytes(), "UTF-8").contains("Fanpoint.showMypoint(\"0\", \"0\")"));
        Thread js = new Thread(() -> screen.showMypoint("0", "0"));
        js.start();
        js.join();
        TestSupport.waitFor(() -> spinnerTexts(screen).length() > 0 && points(screen).contains("1000 P"));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutWebView).getVisibility());
        assertEquals("Select a voting ticket\n", spinnerTexts(screen));
        exchange(screen, 0);
        assertTrue(alertText().contains(screen.getString(R.string.alert_error_empty_list)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        logInAs("token-carol", "carol@example.org", "CAROL003", "+12025550100");
        ChargeFanpointActivity other = Robolectric.buildActivity(ChargeFanpointActivity.class).setup().get();
        TestSupport.waitFor(() -> other.findViewById(R.id.layoutWebView).getVisibility() == View.VISIBLE);
        js = new Thread(other::closeWebview);
        js.start();
        js.join();
        TestSupport.waitFor(other::isFinishing);
        assertTrue(other.isFinishing());
    }

    @Test
    public void withoutLoginItClosesAndAnExchangeNeedsATicketTheMemberStillHolds() throws Exception {
        logIn(null, null);
        ActivityController<ChargeFanpointActivity> closing = Robolectric.buildActivity(ChargeFanpointActivity.class).setup();
        assertTrue(closing.get().isFinishing());
        assertEquals(closing.get().getString(R.string.alert_need_login), ShadowToast.getTextOfLatestToast());
        closing.pause().stop().destroy();
        TestSupport.waitFor(() -> true);

        logInAs("token-fan", "fan@example.com", "FAN00004", "+821012345678");
        ChargeFanpointActivity screen = Robolectric.buildActivity(ChargeFanpointActivity.class).setup().get();
        TestSupport.waitFor(() -> spinnerTexts(screen).split("\n").length == 4);
        exchange(screen, 0);
        assertTrue(alertText().contains(screen.getString(R.string.alert_error_no_selected_item)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        exchange(screen, 1);
        FanpointServer.takeTicket("fan@example.com", 5001);   // gone meanwhile
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !alertText().isEmpty());
        assertTrue(alertText().contains("No such vote ticket."));
        assertEquals(0, api.getPoint("FAN00004"));
    }
}
