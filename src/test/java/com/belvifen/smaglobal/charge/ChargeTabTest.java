/*
 * Tests the charge tab inside TabsActivity against the stub API server. installPlayServices
 * registers a com.google.android.gms package with the shadow package manager; the second and third
 * tests call it and see 13 buttons, while the first does not, turns Video_Android off, and sees
 * 12. The first test checks the points, the button order the server gives and the banner. The
 * second walks the checks a tap makes in turn: login, user code, verified phone, then per-button
 * limits. The third taps every button and records the screen it starts or the offer-wall child
 * fragment it adds.
 */
package com.belvifen.smaglobal.charge;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChargeTabTest extends ChargeTestBase {

    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @Test
    public void chargeTabShowsPointsTheServersButtonsInOrderAndTheBanner() throws Exception {
        logIn("token-alice", "alice@example.com");
        // This button flag is changed on the server before the tab loads, so it applies to the
        // first load.
        api.getChargeButtons().put("Video_Android", "N");
        TabsActivity tabs = openChargeTab();

        assertTrue(points(tabs).startsWith("1000 P\n"));
        GridView grid = grid(tabs);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            types.add(((GridButtonAdapter.GridButtonColumn) grid.getAdapter().getItem(i)).iType);
        // The type codes follow the server's order, not numeric order.
        assertEquals(Arrays.asList(6, 1, 2, 7, 3, 4, 5, 13, 9, 8, 10, 11), types);
        // Every row is laid out inside the scroll view.
        assertEquals(12, grid.getChildCount());
        // The last of the 12 rows ends within the grid's height.
        assertTrue(grid.getChildAt(11).getBottom() <= grid.getHeight());

        // No ad comes: the banner picture shows, and opens the site.
        assertNotEquals(View.VISIBLE, tabs.findViewById(R.id.adView).getVisibility());
        View banner = tabs.findViewById(R.id.imgBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("WebBrowserActivity " + StaticUrls.WEB_HOME, nextScreen(tabs));
    }

    @Test
    public void aTapChecksLoginThenUserCodeThenVerifiedPhoneAndSpecialKoreanAndAttendanceAKoreanPhone() {
        // The US locale matters for buttons 1 and 2 further down.
        Locale.setDefault(Locale.US);
        installPlayServices();
        logIn(null, null);
        TabsActivity tabs = openChargeTab();
        assertTrue(points(tabs).startsWith("0 P\n"));
        assertEquals(13, grid(tabs).getChildCount());
        // The preferences are cleared after the tab has loaded, so only the taps see them.
        pref("UserCode", "");
        pref("IsPhoneNumberAuth", "N");

        tap(tabs, 0);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_login)));
        clickAlert(BUTTON_POSITIVE);
        assertEquals("LoginActivity null", nextScreen(tabs));

        logIn("token-alice", "alice@example.com");
        tap(tabs, 0);
        // Logged in without a user code, the alert's confirm switches to the tab4 fragment rather
        // than starting a screen.
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_user_info)));
        clickAlert(BUTTON_POSITIVE);
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("tab4"));

        // Coming back rebuilds the grid, so the test waits for 13 children and no pending request.
        tabs.findViewById(R.id.btnTabCharge).performClick();
        await(() -> grid(tabs) != null && grid(tabs).getChildCount() == 13 && quiet());
        pref("UserCode", "ALICE001");
        pref("IsPhoneNumberAuth", "N");
        tap(tabs, 0);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_phone_auth)));
        clickAlert(BUTTON_POSITIVE);
        assertEquals("PhoneAuthActivity null", nextScreen(tabs));

        pref("IsPhoneNumberAuth", "Y");
        tap(tabs, 1);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_unavailable_feature)));
        clickAlert(BUTTON_POSITIVE);
        // A phone country of "1" makes the next button refuse as not Korean, and no offer-wall
        // child is added.
        pref("PhoneNumberCountry", "1");
        tap(tabs, 2);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_not_korea_language)));
        clickAlert(BUTTON_POSITIVE);
        assertNull(wall(tabs, "focusm"));
    }

    @Test
    public void eachButtonRunsItsAction() {
        // Korean locale, the gms package and the three permissions are all set up first, and this
        // time each button reaches its action.
        Locale.setDefault(Locale.KOREA);
        installPlayServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_ACCOUNTS);
        logIn("token-alice", "alice@example.com");
        TabsActivity tabs = openChargeTab();
        GridView grid = grid(tabs);
        // Offer walls are added as children of the free page's fragment manager rather than as new
        // screens.
        FragmentManager walls = freePage(tabs).getChildFragmentManager();
        // In the server's order: the screen and url each button opens, or the offer-wall child it adds.
        String[] expected = {"nas", "focusm", "focusm", "WebViewActivity " + StaticUrls.WEB_MISSION_CHARGE, "tapjoy", "tapjoy",
                "WebViewActivity " + StaticUrls.WEB_FANDOM_CHARGE, "WebViewActivity " + StaticUrls.WEB_OK_CASH_BAG_CHARGE,
                "WebBrowserActivity " + StaticUrls.WEB_OK_CASH_BAG_GIFT, "WebViewActivity " + StaticUrls.WEB_CARD_POINT_CHARGE,
                "ChargePaidActivity null", "ChargeFanpointActivity null", "ChargeDonateActivity null"};
        for (int i = 0; i < expected.length; i++) {
            // Walls left by the previous button are removed first, so a tag found after the click
            // was added by this click.
            for (String tag : new String[] {"nas", "focusm", "tapjoy"})
                if (walls.findFragmentByTag(tag) != null)
                    walls.beginTransaction().remove(walls.findFragmentByTag(tag)).commitNow();
            grid.performItemClick(grid.getChildAt(i), i, i);
            // Runs any wall transaction the click queued, so findFragmentByTag can see it.
            walls.executePendingTransactions();
            // got joins the started screen and its url with any wall tag, so a wall button gives
            // just its tag.
            String got = nextScreen(tabs);
            for (String tag : new String[] {"nas", "focusm", "tapjoy"})
                if (walls.findFragmentByTag(tag) != null)
                    got += tag;
            assertEquals("button " + i, expected[i], got);
        }
    }
}
