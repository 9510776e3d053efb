/*
 * Robolectric tests that drive the country picker, the phone verification screen and my page
 * against the stub ApiServer. Each test seeds a login into shared preferences with Ui.loginAs and
 * starts the first screen. It then takes the intent that screen started (awaitStarted) and builds
 * the next activity from it. Results are handed back by hand with receiveResult, because
 * Robolectric does not pass them between the built activities. The checks cover screen texts,
 * toasts and alerts, and also the stored user record and sent codes that the server reports.
 */
package com.belvifen.smaglobal.settings;

import static com.belvifen.smaglobal.TestSupport.awaitStarted;
import static com.belvifen.smaglobal.TestSupport.prefs;
import static com.belvifen.smaglobal.settings.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import com.belvifen.smaglobal.intro.IntroActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ApiServer;

/** Phone verification and the my page screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAuthMyPageTest {
    /**
     * Fresh stub server from setUp; the tests read sent SMS codes and stored user records from it.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    private String countries(SelectCountryNumberActivity select) {
        // The always-true wait is the same settle step click uses, so the list is read after
        // pending work has run.
        TestSupport.waitFor(() -> true);
        // Each row becomes a name line and a code line, for example "Korea, Republic of\n+82\n".
        return TestSupport.texts(select.findViewById(R.id.recyclerView));
    }

    /** Opens the picker from the phone screen, checks filter and refresh, and picks Korea. */
    private void pickKorea(PhoneAuthActivity phone) throws Exception {
        click(phone, R.id.txtCountryNumber);
        Intent pick = awaitStarted(phone);
        SelectCountryNumberActivity select = start(SelectCountryNumberActivity.class, pick);
        TestSupport.waitFor(() -> countries(select).contains("Taiwan"));
        // Taiwan only shows once loading is done, so the unfiltered list must then hold five
        // countries.
        assertEquals(5, ((RecyclerView) select.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // "+8" filters by dialing code: four of the five entries start with it, so one is left
        // out.
        type(select, R.id.edtSearch, "+8");
        assertEquals("Korea, Republic of\n+82\nJapan\n+81\nChina\n+86\nTaiwan\n+886\n", countries(select));
        // The upper-case "KOR" matches the name "Korea", and the lower-case "korea" used later
        // also matches it.
        type(select, R.id.edtSearch, "KOR");
        assertEquals("Korea, Republic of\n+82\n", countries(select));
        // A pull-to-refresh reloads the list, so the test waits for Taiwan again before filtering.
        TestSupport.refresh(select.findViewById(R.id.swipeRefreshLayout));
        TestSupport.waitFor(() -> countries(select).contains("Taiwan"));
        type(select, R.id.edtSearch, "korea");
        ((RecyclerView) select.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        assertTrue(select.isFinishing());
        // The picker finishes with its result, and the test delivers that result to the phone
        // screen, which then shows code and name together.
        shadowOf(phone).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("+82 Korea, Republic of", text(phone, R.id.txtCountryNumber));
    }

    @Test
    public void phoneVerificationFromMyPage() throws Exception {
        loginAs("BOB00002", "token-bob");
        // The controller is kept so the test can pause and resume my page after verification.
        ActivityController<MyPageActivity> myPageController = Robolectric.buildActivity(MyPageActivity.class).setup();
        MyPageActivity myPage = myPageController.get();
        assertEquals(str(R.string.phone_not_auth), text(myPage, R.id.txtPhoneAuth));
        click(myPage, R.id.layoutPhoneAuth);
        Intent phoneIntent = awaitStarted(myPage);
        PhoneAuthActivity phone = start(PhoneAuthActivity.class, phoneIntent);
        pickKorea(phone);
        type(phone, R.id.edtPhoneNumber, "01099998888");
        click(phone, R.id.btnPhoneAuthRequest);
        assertEquals("A verification code has been sent by SMS.", awaitToast("SMS"));
        // The server stores the number with the country code in front and the leading zero
        // dropped: "01099998888" becomes "821099998888".
        String code = api.lastCodeSentTo("821099998888");
        assertNotNull(code);
        // After a code is sent the number field is locked, so the committed code belongs to the
        // number it was sent to.
        assertFalse(phone.findViewById(R.id.edtPhoneNumber).isEnabled());
        type(phone, R.id.edtAuthCode, code);
        click(phone, R.id.btnPhoneAuthCommit);
        assertEquals("Your phone number has been verified.", awaitToast("verified"));
        assertTrue(phone.isFinishing());
        // Verification is checked on both sides: the server's user record and the local
        // IsPhoneNumberAuth preference.
        assertEquals("Y", api.getUser("BOB00002").getString("IsPhoneAuth"));
        assertEquals("Y", pref("IsPhoneNumberAuth"));

        shadowOf(myPage).receiveResult(phoneIntent, shadowOf(phone).getResultCode(), null);
        // The pause/resume cycle makes my page show the verified number in place of the "not
        // verified" text.
        myPageController.pause().resume();
        assertEquals("821099998888", text(myPage, R.id.txtPhoneAuth));
        click(myPage, R.id.layoutPhoneAuth);
        // Once the phone is verified, tapping the row starts no screen.
        assertNull(shadowOf(myPage).getNextStartedActivity());
    }

    private String awaitToast(String part) {
        // Calls toast() again because the latest toast can change while the test is waiting.
        TestSupport.waitFor(() -> toast() != null && toast().contains(part));
        return toast();
    }

    @Test
    public void phoneVerificationMessages() throws Exception {
        loginAs("BOB00002", "token-bob");
        PhoneAuthActivity phone = start(PhoneAuthActivity.class);
        // The alerts come in a fixed order: no country, then an empty number, then digits, then
        // the per-country length check.
        click(phone, R.id.btnPhoneAuthRequest);
        alertSays(str(R.string.alert_country_code_empty));
        pickKorea(phone);
        click(phone, R.id.btnPhoneAuthRequest);
        alertSays(str(R.string.alert_phone_number_empty));
        type(phone, R.id.edtPhoneNumber, "010-9999");
        click(phone, R.id.btnPhoneAuthRequest);
        // The hyphen in "010-9999" fails the digits check before any country check runs.
        alertSays(str(R.string.alert_invalid_digits));
        type(phone, R.id.edtPhoneNumber, "01");
        click(phone, R.id.btnPhoneAuthRequest);
        alertSays("The phone number is not valid for Korea, Republic of.");
        // A rejected request leaves the request button enabled so the user can try again.
        assertTrue(phone.findViewById(R.id.btnPhoneAuthRequest).isEnabled());
        type(phone, R.id.edtPhoneNumber, "01099998888");
        click(phone, R.id.btnPhoneAuthRequest);
        TestSupport.waitFor(() -> api.lastCodeSentTo("821099998888") != null);
        // "123" is too short for a code, so the screen refuses it.
        type(phone, R.id.edtAuthCode, "123");
        click(phone, R.id.btnPhoneAuthCommit);
        alertSays(str(R.string.alert_auth_code_invalid));
        // wrong() gives a six-digit code that differs from the one actually sent, which the server
        // rejects.
        type(phone, R.id.edtAuthCode, wrong(api.lastCodeSentTo("821099998888")));
        click(phone, R.id.btnPhoneAuthCommit);
        alertSays("The verification code is wrong.");
        assertEquals("N", api.getUser("BOB00002").getString("IsPhoneAuth"));
        assertFalse(phone.isFinishing());
    }

    @Test
    public void myPageShowsTheAccountCopiesTheCodeAndLogsOut() throws Exception {
        loginAs("ALICE001", "token-alice");
        MyPageActivity myPage = start(MyPageActivity.class);
        // The login state shows the mail, then the login type on a second line.
        assertEquals("alice@example.com\n(Email)", text(myPage, R.id.txtLoginState));
        assertEquals("ALICE001", text(myPage, R.id.txtUserCode));
        assertEquals("821011112222", text(myPage, R.id.txtPhoneAuth));
        // Change password is shown for the email login here and hidden for the Google login below.
        assertTrue(shown(myPage.findViewById(R.id.txtChangePassword)));
        click(myPage, R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) myPage.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.alert_success_copy), toast());
        click(myPage, R.id.btnLogout);
        assertTrue(myPage.isFinishing());
        assertLoggedOut();

        loginAs("CAROL003", "token-carol");
        myPage = start(MyPageActivity.class);
        assertEquals("carol@example.org\n(Google)", text(myPage, R.id.txtLoginState));
        assertFalse(shown(myPage.findViewById(R.id.txtChangePassword)));
        click(myPage, R.id.layoutLoginState);
        // For the Google account, tapping the login state starts nothing.
        assertNull(shadowOf(myPage).getNextStartedActivity());

        // The login screen and a launch with auto login off log out as well.
        start(LoginActivity.class);
        assertEquals("", pref("AccessToken"));
        loginAs("CAROL003", "token-carol");
        // Sets the SMA2019 flag and turns auto login off, so the intro screen takes the logout
        // path.
        prefs().edit().putBoolean(PREF_PREFIX + "SMA2019", true).putBoolean(PREF_PREFIX + "AutoLogin", false).commit();
        start(IntroActivity.class);
        assertLoggedOut();
    }

    @Test
    public void withdrawDeletesTheAccountAndLogsOut() throws Exception {
        loginAs("BOB00002", "token-bob");
        MyPageActivity myPage = start(MyPageActivity.class);
        click(myPage, R.id.btnWithdraw);
        // The first alert asks for confirmation and the second reports the deletion; each is
        // confirmed by alertSays.
        alertSays(str(R.string.alert_question_withdraw));
        alertSays("Your account has been deleted.");
        assertNull(api.getUser("BOB00002"));
        assertLoggedOut();
        assertTrue(myPage.isFinishing());
    }
}
