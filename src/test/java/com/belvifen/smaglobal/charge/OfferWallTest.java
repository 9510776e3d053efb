package com.belvifen.smaglobal.charge;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import cn.waps.AppConnect;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.nextapps.naswall.NASWall;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OfferWallTest extends ChargeTestBase {
    @Before
    public void logInAlice() {
        logIn("token-alice", "alice@example.com");
    }

    @Test
    public void tapjoyAndNasAskTheirPermissionsOneByOneThenOpenForTheUserCodeAndLeave() {
        TabsActivity tabs = openChargeTab();
        tap(tabs, 4);
        assertNotNull(wall(tabs, "tapjoy"));
        answerPermission(tabs, READ_PHONE_STATE, true);
        await(() -> wall(tabs, "tapjoy") == null);
        assertEquals("ShowRewardAndroid ALICE001", TJPlacement.getLastRequested() + " " + Tapjoy.getUserID());
        // The stand-in wall has no offers.
        assertEquals(tabs.getString(R.string.alert_tapjoy_no_content), ShadowToast.getTextOfLatestToast());

        tap(tabs, 0);
        assertNotNull(wall(tabs, "nas"));
        answerPermission(tabs, ACCESS_WIFI_STATE, true);
        answerPermission(tabs, GET_ACCOUNTS, true);
        assertEquals("ALICE001", NASWall.getOpenedUserData());
        await(() -> wall(tabs, "nas") == null);

        // Refused: says so and leaves.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(GET_ACCOUNTS);
        tap(tabs, 0);
        answerPermission(tabs, GET_ACCOUNTS, false);
        assertEquals(tabs.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
        assertNull(wall(tabs, "nas"));
    }

    /** WeChat's provider: records what the WeChat SDK asks WeChat for. */
    public static class WeChatProvider extends ContentProvider {
        static Uri uri;
        static String[] args;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { uri = u; args = a; return new MatrixCursor(new String[0]); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** WeChat's (public) signing certificate, as the WeChat SDK holds it to check the installed WeChat. */
    private static String weChatCertificate() throws Exception {
        try (InputStream in = IWXAPI.class.getResourceAsStream("WXApiImplComm.class")) {
            Matcher m = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(in.readAllBytes(), "ISO-8859-1"));
            assertTrue(m.find());
            return m.group();
        }
    }

    @Test
    public void chinaOffersAskPermissionsThenWapsShowsOffersAndLimeiNeedsWeChatOrClose() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        TabsActivity tabs = openChargeTab();
        tap(tabs, 0);
        assertEquals("AdsChinaOfferActivity null", nextScreen(tabs));

        AdsChinaOfferActivity offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        answerPermission(offers, READ_PHONE_STATE, true);
        answerPermission(offers, WRITE_EXTERNAL_STORAGE, true);
        ListView list = offers.findViewById(R.id.listCustomAlert);
        list.performItemClick(null, 0, 0);
        assertEquals("ALICE001", AppConnect.getInstance(offers).getLastOffersUserId());

        // The real WeChat SDK finds no WeChat here.
        list.performItemClick(null, 1, 1);
        assertTrue(alertText().contains(offers.getString(R.string.alert_error_not_install_wechat)));
        clickAlert(DialogInterface.BUTTON_POSITIVE);

        // With WeChat installed (its package, signed by Tencent, and its provider) Limei opens the mini program.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(weChatCertificate())};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        list.performItemClick(null, 1, 1);
        assertEquals("/launchWXMiniprogram", WeChatProvider.uri.getPath());
        assertEquals(offers.getString(R.string.key_limei_user_name), WeChatProvider.args[1]);
        assertEquals("pages/integral/integral?channel=" + offers.getString(R.string.key_limei_channel) + "&third_uid=ALICE001&show_jf=0",
                WeChatProvider.args[2]);
        assertEquals("0", WeChatProvider.args[3]);   // release

        // No user code, or a permission refused: says so and closes.
        pref("UserCode", "");
        offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        assertTrue(offers.isFinishing());
        assertEquals(offers.getString(R.string.alert_need_user_info), ShadowToast.getTextOfLatestToast());

        pref("UserCode", "ALICE001");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        offers = Robolectric.buildActivity(AdsChinaOfferActivity.class).setup().get();
        answerPermission(offers, READ_PHONE_STATE, false);
        assertTrue(offers.isFinishing());
        assertEquals(offers.getString(R.string.alert_denied_permission), ShadowToast.getTextOfLatestToast());
    }
}
