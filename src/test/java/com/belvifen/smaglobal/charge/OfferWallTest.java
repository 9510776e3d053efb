package com.belvifen.smaglobal.charge;

import static android.Manifest.permission.*;
import static com.belvifen.smaglobal.charge.ChargeTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import cn.waps.AppConnect;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.TestSupport;
import com.nextapps.naswall.NASWall;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.servers();
        logIn("token-alice", "alice@example.com");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static Fragment child(TabsActivity tabs, String tag) {
        Fragment strip = tabs.getSupportFragmentManager().findFragmentByTag("chargeViewPager");
        for (Fragment page : strip.getChildFragmentManager().getFragments())
            if (page instanceof ChargeFreeFragment)
                return page.getChildFragmentManager().findFragmentByTag(tag);
        return null;
    }

    private static void tap(TabsActivity tabs, int position) {
        grid(tabs).performItemClick(grid(tabs).getChildAt(position), position, position);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void nasWallAsksItsPermissionsOneByOneThenOpensForTheUserCodeAndLeavesWhenClosed() {
        TabsActivity tabs = openChargeTab();
        tap(tabs, 0);
        assertNotNull(child(tabs, "nas"));
        answerPermission(tabs, READ_PHONE_STATE, true);
        answerPermission(tabs, ACCESS_WIFI_STATE, true);
        answerPermission(tabs, GET_ACCOUNTS, true);
        assertEquals("ALICE001", NASWall.getOpenedUserData());
        TestSupport.waitFor(() -> child(tabs, "nas") == null);
        assertNull(child(tabs, "nas"));

        // Refused: says so and leaves.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(GET_ACCOUNTS);
        tap(tabs, 0);
        answerPermission(tabs, GET_ACCOUNTS, false);
        assertEquals(tabs.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
        assertNull(child(tabs, "nas"));
    }

    @Test
    public void tapjoyAsksThePhonePermissionThenOpensItsPlacementAndLeaves() {
        TabsActivity tabs = openChargeTab();
        tap(tabs, 4);
        assertNotNull(child(tabs, "tapjoy"));
        answerPermission(tabs, READ_PHONE_STATE, true);
        TestSupport.waitFor(() -> child(tabs, "tapjoy") == null);
        // The stand-in wall has no offers.
        assertEquals(tabs.getString(R.string.alert_tapjoy_no_content), ShadowToast.getTextOfLatestToast());
        assertNull(child(tabs, "tapjoy"));
    }

    /** Records what the WeChat app is asked for through its provider. */
    public static class WeChatProvider extends ContentProvider {
        static Uri uri;
        static String[] args;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { uri = u; args = a; return new MatrixCursor(new String[] {"x"}); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void chinaOffersAskPermissionsThenWapsShowsOffersAndLimeiNeedsWeChat() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        TabsActivity tabs = openChargeTab();
        tap(tabs, 0);
        assertEquals(AdsChinaOfferActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());

        AdsChinaOfferActivity offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        answerPermission(offers, READ_PHONE_STATE, true);
        answerPermission(offers, WRITE_EXTERNAL_STORAGE, true);
        ListView list = offers.findViewById(R.id.listCustomAlert);
        list.performItemClick(null, 0, 0);
        assertEquals("ALICE001", AppConnect.getInstance(offers).getLastOffersUserId());

        // The real WeChat SDK finds no WeChat here.
        list.performItemClick(null, 1, 1);
        assertTrue(alertText().contains(offers.getString(R.string.alert_error_not_install_wechat)));
        clickAlert(android.content.DialogInterface.BUTTON_POSITIVE);

        // With WeChat installed (its package, signed by Tencent, and its provider), Limei opens the mini program.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(WECHAT_CERTIFICATE)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        list.performItemClick(null, 1, 1);
        assertEquals("/launchWXMiniprogram", WeChatProvider.uri.getPath());
        assertEquals(offers.getString(R.string.key_limei_user_name), WeChatProvider.args[1]);
        assertEquals("pages/integral/integral?channel=" + offers.getString(R.string.key_limei_channel) + "&third_uid=ALICE001&show_jf=0",
                WeChatProvider.args[2]);
        assertEquals("0", WeChatProvider.args[3]);
    }

    /** WeChat's signing certificate (public), which the WeChat SDK checks the installed app against. */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    @Test
    public void chinaOffersCloseWithoutAUserCodeOrWhenAPermissionIsRefused() {
        pref("UserCode", "");
        AdsChinaOfferActivity offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        assertTrue(offers.isFinishing());
        assertEquals(offers.getString(R.string.alert_need_user_info), ShadowToast.getTextOfLatestToast());

        pref("UserCode", "ALICE001");
        offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        answerPermission(offers, READ_PHONE_STATE, false);
        assertTrue(offers.isFinishing());
        assertEquals(offers.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
    }
}
