/*
 * Drives the charge tab's offer walls as a logged-in user. Tapping a grid button adds a wall
 * fragment to the free charge page, and the base class helpers answer each permission the wall
 * asks for, one request at a time. The first test then checks what the wall's library received and
 * that the fragment removes itself. The second test sets the default locale to simplified Chinese,
 * where the same button starts a separate offers screen; it checks that screen's permissions, its
 * list items and the ways it closes early. The base class restores the locale after each test.
 */
package com.belvifen.smaglobal.charge;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import cn.waps.AppConnect;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.nextapps.naswall.NASWall;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OfferWallTest extends ChargeTestBase {
    @Before
    public void logInAlice() {
        // Only the token and e-mail are stored here; the user code ALICE001 checked below comes
        // from the app's later user/me request to the stub server.
        logIn("token-alice", "alice@example.com");
    }

    @Test
    public void tapjoyAndNasAskTheirPermissionsOneByOneThenOpenForTheUserCodeAndLeave() {
        TabsActivity tabs = openChargeTab();
        // On a default-locale grid, position 4 is the Tapjoy button and position 0 the NAS button;
        // under the Chinese locale, position 0 starts the China offers screen instead.
        tap(tabs, 4);
        assertNotNull(wall(tabs, "tapjoy"));
        answerPermission(tabs, READ_PHONE_STATE, true);
        // The wall fragment removes itself after showing, so the test knows the show has finished
        // when its tag is gone.
        await(() -> wall(tabs, "tapjoy") == null);
        // The wall was shown, then closed.
        assertEquals("ShowRewardAndroid ALICE001", TJPlacement.getLastShown() + " " + Tapjoy.getUserID());
        assertNull(ShadowToast.getTextOfLatestToast());

        tap(tabs, 0);
        assertNotNull(wall(tabs, "nas"));
        answerPermission(tabs, ACCESS_WIFI_STATE, true);
        // NAS asks for its second permission only after the first is answered; answerPermission
        // requires exactly one permission per request, so asking for both at once would fail here.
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

    @Test
    public void chinaOffersAskPermissionsThenWapsShowsOffersAndLimeiSaysWeChatIsMissingOrClose() throws Exception {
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
