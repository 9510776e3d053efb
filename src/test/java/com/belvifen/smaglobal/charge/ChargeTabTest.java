package com.belvifen.smaglobal.charge;

import static com.belvifen.smaglobal.charge.ChargeTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.browser.WebViewActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.settings.LoginActivity;
import com.belvifen.smaglobal.settings.PhoneAuthActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeTabTest {
    private ApiServer api;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static List<Integer> types(GridView grid) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            out.add(((GridButtonAdapter.GridButtonColumn) grid.getAdapter().getItem(i)).iType);
        return out;
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        TestSupport.waitFor(() -> true);
    }

    private static ChargeFreeFragment freePage(TabsActivity tabs) {
        Fragment strip = tabs.getSupportFragmentManager().findFragmentByTag("chargeViewPager");
        for (Fragment f : strip.getChildFragmentManager().getFragments())
            if (f instanceof ChargeFreeFragment)
                return (ChargeFreeFragment) f;
        throw new AssertionError("no free charge page");
    }

    @Test
    public void chargeTabShowsPointsTheServersButtonsInOrderAndTheBanner() throws Exception {
        logIn("token-alice", "alice@example.com");
        api.getChargeButtons().put("Video_Android", "N");
        TabsActivity tabs = openChargeTab();

        assertTrue(TestSupport.texts(tabs.findViewById(R.id.fragMyPointInfo)).contains("1000 P"));
        GridView grid = grid(tabs);
        assertEquals(Arrays.asList(6, 1, 2, 7, 3, 4, 5, 13, 9, 8, 10, 11), types(grid));
        // Every row is laid out inside the scroll view.
        assertEquals(12, grid.getChildCount());
        assertTrue(grid.getChildAt(11).getBottom() <= grid.getHeight());

        // No ad comes: the banner picture shows, and opens the site.
        View banner = tabs.findViewById(R.id.imgBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotEquals(View.VISIBLE, tabs.findViewById(R.id.adView).getVisibility());
        banner.performClick();
        Intent web = nextStarted(tabs);
        assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(StaticUrls.WEB_HOME, web.getStringExtra("url"));
    }

    @Test
    public void aTapChecksLoginThenUserCodeThenVerifiedPhone() {
        logIn(null, null);
        TabsActivity tabs = openChargeTab();
        assertTrue(TestSupport.texts(tabs.findViewById(R.id.fragMyPointInfo)).contains("0 P"));
        GridView grid = grid(tabs);
        assertEquals(13, grid.getChildCount());
        pref("UserCode", "");
        pref("IsPhoneNumberAuth", "N");

        tap(grid, 0);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_login)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());

        logIn("token-alice", "alice@example.com");
        tap(grid, 0);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_user_info)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("tab4"));

        tabs.findViewById(R.id.btnTabCharge).performClick();
        TestSupport.waitFor(() -> grid(tabs) != null && grid(tabs).getChildCount() == 13);
        pref("UserCode", "ALICE001");
        pref("IsPhoneNumberAuth", "N");
        tap(grid(tabs), 0);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_need_phone_auth)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PhoneAuthActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
    }

    @Test
    public void eachButtonRunsItsAction() {
        Locale.setDefault(Locale.KOREA);
        installPlayServices();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.GET_ACCOUNTS);
        logIn("token-alice", "alice@example.com");
        TabsActivity tabs = openChargeTab();
        GridView grid = grid(tabs);
        ChargeFreeFragment page = freePage(tabs);
        // In the server's order: what each button opens (a screen and its url, or an offer-wall child).
        String[] expected = {
                "nas", "focusm", "focusm", WebViewActivity.class.getName() + " " + StaticUrls.WEB_MISSION_CHARGE,
                "tapjoy", "tapjoy", WebViewActivity.class.getName() + " " + StaticUrls.WEB_FANDOM_CHARGE,
                WebViewActivity.class.getName() + " " + StaticUrls.WEB_OK_CASH_BAG_CHARGE,
                WebBrowserActivity.class.getName() + " " + StaticUrls.WEB_OK_CASH_BAG_GIFT,
                WebViewActivity.class.getName() + " " + StaticUrls.WEB_CARD_POINT_CHARGE,
                ChargePaidActivity.class.getName() + " null", ChargeFanpointActivity.class.getName() + " null",
                ChargeDonateActivity.class.getName() + " null"};
        for (int i = 0; i < expected.length; i++) {
            for (String tag : new String[] {"nas", "focusm", "tapjoy"})
                if (page.getChildFragmentManager().findFragmentByTag(tag) != null)
                    page.getChildFragmentManager().beginTransaction().remove(page.getChildFragmentManager().findFragmentByTag(tag)).commitNow();
            grid.performItemClick(grid.getChildAt(i), i, i);
            page.getChildFragmentManager().executePendingTransactions();
            Intent started = nextStarted(tabs);
            String got = started != null ? started.getComponent().getClassName() + " " + started.getStringExtra("url") : "";
            for (String tag : new String[] {"nas", "focusm", "tapjoy"})
                if (page.getChildFragmentManager().findFragmentByTag(tag) != null)
                    got += tag;
            assertEquals("button " + i, expected[i], got);
        }
    }

    @Test
    public void specialAndAttendanceNeedPlayServicesKoreanAndAKoreanPhone() {
        Locale.setDefault(Locale.US);
        logIn("token-alice", "alice@example.com");
        TabsActivity tabs = openChargeTab();
        tap(grid(tabs), 1);
        assertTrue(alertText().contains(tabs.getString(R.string.core_alert_need_google_play_services)));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);

        installPlayServices();
        tabs.findViewById(R.id.btnTabHome).performClick();
        tabs.findViewById(R.id.btnTabCharge).performClick();
        TestSupport.waitFor(() -> grid(tabs) != null && grid(tabs).getChildCount() == 13);
        tap(grid(tabs), 1);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_unavailable_feature)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        pref("PhoneNumberCountry", "1");
        tap(grid(tabs), 2);
        assertTrue(alertText().contains(tabs.getString(R.string.alert_not_korea_language)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertNull(freePage(tabs).getChildFragmentManager().findFragmentByTag("focusm"));
    }

    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }
}
