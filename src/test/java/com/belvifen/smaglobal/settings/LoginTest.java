/*
 * Robolectric tests of email login, email sign-up, finding and changing the password, and SNS
 * login, all against the stub ApiServer started in setUp. Helpers imported from Ui start
 * activities, type into fields, click, and read alerts, toasts, strings and stored preferences,
 * while awaitStarted returns the intent an activity has started. Robolectric does not launch
 * started activities, so each test starts the next screen itself from that intent and hands
 * results back with receiveResult. A login is confirmed in two places: the UserCode preference,
 * and the stub's mapping from the stored AccessToken to a user code.
 */
package com.belvifen.smaglobal.settings;

import static com.belvifen.smaglobal.TestSupport.awaitStarted;
import static com.belvifen.smaglobal.settings.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TestSupport;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

/** Email login, email sign-up, finding and changing the password, and SNS login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Lets tests read users, mailed codes and token owners from the stub, and change its terms
     * config.
     */
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestSupport.servers();
    }

    private LoginActivity emailLogin(String email, String password) {
        // The password goes in through keypad, the helper these tests use for every password
        // field.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edtEmail, email);
        keypad(login, R.id.edtPassword, password);
        click(login, R.id.btnLoginEmail);
        return login;
    }

    /** Clicks a login button and hands back the result of the screen it started. */
    private static void answer(LoginActivity login, int button, int resultCode, Intent data) {
        click(login, button);
        // awaitStarted supplies the intent this click started, so the result is delivered against
        // that same request.
        shadowOf(login).receiveResult(awaitStarted(login), resultCode, data);
    }

    private void assertLoggedIn(String userCode) {
        // UserCode is stored after the login call returns, so it is polled; the stored token must
        // then belong to that same user on the stub.
        TestSupport.waitFor(() -> userCode.equals(pref("UserCode")));
        assertEquals(userCode, api.getUserCodeOfToken(pref("AccessToken")));
    }

    @Test
    public void emailLoginStoresTheLoginAndOpensPhoneVerificationWhenNotVerified() {
        LoginActivity login = emailLogin("bob@example.com", "654321");
        // Bob is not phone-verified, so login goes on to PhoneAuthActivity and still closes
        // itself.
        assertEquals(PhoneAuthActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertLoggedIn("BOB00002");
        assertEquals("bob@example.com", pref("UserEmailAddress"));
        assertTrue(login.isFinishing());

        // Alice's login finishes with no further screen started.
        login = emailLogin("alice@example.com", "123456");
        assertLoggedIn("ALICE001");
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emailLoginMessages() {
        LoginActivity login = start(LoginActivity.class);
        // The checks come in order: empty email, invalid email, empty password, a password not six
        // digits long, and only then the server's answer.
        click(login, R.id.btnLoginEmail);
        alertSays(str(R.string.alert_email_empty));
        type(login, R.id.edtEmail, "bob@");
        click(login, R.id.btnLoginEmail);
        alertSays(str(R.string.alert_email_invalid));
        type(login, R.id.edtEmail, "bob@example.com");
        click(login, R.id.btnLoginEmail);
        alertSays(str(R.string.alert_password_empty));
        keypad(login, R.id.edtPassword, "65432");
        click(login, R.id.btnLoginEmail);
        alertSays(str(R.string.alert_password_not_length_6));
        // Seven digits typed leave six in the field, so the field holds no more than six.
        keypad(login, R.id.edtPassword, "6543219");
        assertEquals("654321", text(login, R.id.edtPassword));
        keypad(login, R.id.edtPassword, "111111");
        click(login, R.id.btnLoginEmail);
        // A wrong password shows the server's message and stores no token.
        alertSays("The email address or password is wrong.");
        assertEquals("", pref("AccessToken"));
    }

    @Test
    public void emailSignUpThroughTermsAndTheMailedCode() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // Sign-up opens the terms screen first, and the test starts UserAgreeActivity from the
        // intent login started.
        click(login, R.id.txtSignUpEmail);
        Intent agreeIntent = awaitStarted(login);
        UserAgreeActivity agree = start(UserAgreeActivity.class, agreeIntent);
        assertTrue(text(agree, R.id.txtTermsUse).contains("Terms of use"));
        assertTrue(text(agree, R.id.txtPrivacyPolicy).contains("Privacy policy"));
        // Agree is refused until both the terms box and the privacy box are ticked.
        click(agree, R.id.btnAgree);
        alertSays(str(R.string.alert_agree_all_terms));
        click(agree, R.id.chkAgreeTermsUse);
        click(agree, R.id.chkAgreePrivacyPolicy);
        click(agree, R.id.btnAgree);
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
        // Once the agree screen's OK result reaches login, login starts EmailAuthActivity and
        // closes.
        shadowOf(login).receiveResult(agreeIntent, Activity.RESULT_OK, shadowOf(agree).getResultIntent());
        assertEquals(EmailAuthActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        EmailAuthActivity auth = start(EmailAuthActivity.class);
        // Sign-up is refused before the email has been confirmed.
        click(auth, R.id.btnSignUp);
        alertSays(str(R.string.alert_email_auth_not_confirmed));
        type(auth, R.id.edtEmail, "alice@example.com");
        click(auth, R.id.btnEmailAuthRequest);
        alertSays("This email address is already registered.");
        type(auth, R.id.edtEmail, "dora@example.net");
        click(auth, R.id.btnEmailAuthRequest);
        TestSupport.waitFor(() -> api.lastCodeSentTo("dora@example.net") != null);
        // A code other than the mailed one is refused; the stub records each code it sends, so the
        // right one is read back from it.
        type(auth, R.id.edtAuthCode, wrong(api.lastCodeSentTo("dora@example.net")));
        click(auth, R.id.btnEmailAuthConfirm);
        alertSays("The confirmation code is wrong.");
        type(auth, R.id.edtAuthCode, api.lastCodeSentTo("dora@example.net"));
        click(auth, R.id.btnEmailAuthConfirm);
        // Confirming the code disables the confirm button, and the test waits for that before
        // filling in the passwords.
        TestSupport.waitFor(() -> !auth.findViewById(R.id.btnEmailAuthConfirm).isEnabled());
        keypad(auth, R.id.edtPassword, "246810");
        keypad(auth, R.id.edtPasswordConfirm, "246810");
        click(auth, R.id.btnSignUp);
        // Sign-up creates the user with the mailed address, stores that user's login and goes on
        // to phone verification.
        assertEquals(PhoneAuthActivity.class.getName(), awaitStarted(auth).getComponent().getClassName());
        assertEquals("dora@example.net", api.getUser(pref("UserCode")).getString("Mail"));
        assertEquals(pref("UserCode"), api.getUserCodeOfToken(pref("AccessToken")));
        assertTrue(auth.isFinishing());

        // With IsSignUp set to "N" in the stub's terms, the sign-up link only shows an alert and
        // starts nothing.
        api.getTerms().put("IsSignUp", "N");
        login = start(LoginActivity.class);
        click(login, R.id.txtSignUpEmail);
        alertSays(str(R.string.alert_disable_sign_up));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void findAndChangePassword() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.txtFindPassword);
        FindPasswordActivity find = start(FindPasswordActivity.class, awaitStarted(login));
        type(find, R.id.edtEmail, "nobody@example.com");
        click(find, R.id.btnFindPassword);
        alertSays("There is no account with this email address.");
        type(find, R.id.edtEmail, "bob@example.com");
        click(find, R.id.btnFindPassword);
        // The temporary password is recorded as a mailed code and replaces Bob's stored password
        // on the stub.
        alertSays("A temporary password has been sent to bob@example.com.");
        assertTrue(find.isFinishing());
        String temporary = api.lastCodeSentTo("bob@example.com");
        assertEquals(temporary, api.getUser("BOB00002").getString("Password"));

        // loginAs stores a login directly, so My Page shows the logged-in row, and that row opens
        // the password change.
        loginAs("ALICE001", "token-alice");
        MyPageActivity myPage = start(MyPageActivity.class);
        click(myPage, R.id.layoutLoginState);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, awaitStarted(myPage));
        keypad(change, R.id.edtOldPassword, "999999");
        keypad(change, R.id.edtNewPassword, "135790");
        keypad(change, R.id.edtNewPasswordConfirm, "135790");
        // With a matching new password and confirmation, the wrong old password is caught by the
        // server's answer.
        click(change, R.id.btnChangePassword);
        alertSays("The current password is wrong.");
        keypad(change, R.id.edtNewPasswordConfirm, "135791");
        // The mismatch alert appears although the old password is still wrong, so the confirmation
        // is checked before the server is asked.
        click(change, R.id.btnChangePassword);
        alertSays(str(R.string.alert_password_mismatch));
        keypad(change, R.id.edtOldPassword, "123456");
        keypad(change, R.id.edtNewPasswordConfirm, "135790");
        click(change, R.id.btnChangePassword);
        alertSays("Your password has been changed.");
        assertEquals("135790", api.getUser("ALICE001").getString("Password"));
        assertTrue(change.isFinishing());
    }

    @Test
    public void snsLoginMemberAndNewAccounts() throws Exception {
        // Google member: logged in at once.
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.layoutLoginGoogle);
        Intent google = awaitStarted(login);
        // The id token belongs to an existing member, so login completes without the terms screen
        // and starts nothing after.
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("idToken", "google-carol:carol@example.org"));
        assertLoggedIn("CAROL003");
        TestSupport.waitFor(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());

        // New Facebook account: terms first, then logged in.
        login = start(LoginActivity.class);
        click(login, R.id.layoutLoginFacebook);
        Intent facebook = awaitStarted(login);
        // The id and email belong to no account yet, so the terms screen comes before the account
        // is made.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("id", "fb-77").putExtra("email", "eve@example.com"));
        agreeAndExpectLogin(login, "FACEBOOK", "fb-77", "eve@example.com");
    }

    /**
     * Clicks the Twitter button and answers Twitter's page in TwitterLoginActivity as the WebView
     * would: signs in as screenName (null: Cancel) and hands the page's redirect to the WebViewClient.
     */
    private static void twitter(LoginActivity login, String screenName) throws Exception {
        click(login, R.id.layoutLoginTwitter);
        Intent intent = awaitStarted(login);
        TwitterLoginActivity twitter = start(TwitterLoginActivity.class, intent);
        WebView web = twitter.findViewById(R.id.webTwitterLogin);
        TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
                + (screenName == null ? "&deny=1" : "&screen_name=" + screenName)).openConnection();
        // Redirects are not followed, so the stub's 302 Location can be handed to the
        // WebViewClient as the WebView would see it.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        TestSupport.waitFor(twitter::isFinishing);
        // TwitterLoginActivity's own result is passed back to login against the intent that
        // started it.
        shadowOf(login).receiveResult(intent, shadowOf(twitter).getResultCode(), shadowOf(twitter).getResultIntent());
    }

    @Test
    public void twitterLoginThroughTwittersPage() throws Exception {
        // New account: terms first, then logged in; the next time the member logs in at once.
        LoginActivity login = start(LoginActivity.class);
        twitter(login, "tom");
        agreeAndExpectLogin(login, "TWITTER", "42", "tom@example.com");
        // Kept so the second Twitter login can be checked against the same account.
        String userCode = pref("UserCode");
        login = start(LoginActivity.class);
        // A newly started login holds no stored token, so only the second Twitter sign-in can log
        // in again.
        assertEquals("", pref("AccessToken"));
        twitter(login, "tom");
        assertLoggedIn(userCode);
        assertTrue(TestSupport.waitFor(login::isFinishing));

        login = start(LoginActivity.class);
        // The "nomail" account gives no email, which brings the permission alert; a null name
        // denies on the page and gives the Twitter failure alert.
        twitter(login, "nomail");
        alertSays(str(R.string.alert_denied_sns_permission, "email"));
        twitter(login, null);
        alertSays(str(R.string.alert_twitter_login_fail));
        assertEquals("", pref("AccessToken"));
    }

    private void agreeAndExpectLogin(LoginActivity login, String type, String id, String mail) throws Exception {
        // Checks the SNS sign-up path: terms are asked with isEmailLogin false and no token yet;
        // after agreeing, the stored user must be the stub's user with the matching external type,
        // id and mail, and phone verification follows.
        Intent agree = awaitStarted(login);
        assertEquals(UserAgreeActivity.class.getName(), agree.getComponent().getClassName());
        assertFalse(agree.getBooleanExtra("isEmailLogin", true));
        assertEquals("", pref("AccessToken"));
        shadowOf(login).receiveResult(agree, Activity.RESULT_OK, new Intent().putExtra("isEmailLogin", false));
        TestSupport.waitFor(() -> !"".equals(pref("UserCode")));
        String userCode = api.getUserCodeOfToken(pref("AccessToken"));
        assertEquals(pref("UserCode"), userCode);
        JSONObject user = api.getUser(userCode);
        // The three fields are joined into one string so a single assertion checks them all.
        assertEquals(type + id + mail, user.getString("ExternalType") + user.getString("ExternalID") + user.getString("Mail"));
        assertEquals(PhoneAuthActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
    }

    @Test
    public void snsFailuresCancelsAndDeclinedEmail() {
        LoginActivity login = start(LoginActivity.class);
        // Under the test's default locale the Naver button is hidden and Facebook is shown.
        assertFalse(shown(login.findViewById(R.id.layoutLoginNaver)));
        assertTrue(shown(login.findViewById(R.id.layoutLoginFacebook)));
        String denied = str(R.string.alert_denied_sns_permission, "email");

        // A Facebook result with an error extra shows that error as a toast; a grant without email
        // brings the permission alert.
        answer(login, R.id.layoutLoginFacebook, Activity.RESULT_OK, new Intent().putExtra("error", "Facebook is down"));
        assertEquals("Facebook is down", toast());
        answer(login, R.id.layoutLoginFacebook, Activity.RESULT_OK, new Intent().putExtra("id", "fb-1").putExtra("granted", "public_profile"));
        alertSays(denied);

        // A cancelled Google sign-in shows a failure toast, and an id token without an email
        // brings the permission alert; neither stores a token.
        answer(login, R.id.layoutLoginGoogle, Activity.RESULT_CANCELED, null);
        assertEquals(str(R.string.alert_google_login_fail), toast());
        answer(login, R.id.layoutLoginGoogle, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-9"));
        alertSays(denied);
        assertEquals("", pref("AccessToken"));

        // The default locale is saved and restored in finally so later tests keep it.
        Locale before = Locale.getDefault();
        try {
            // Under Locale.CHINA none of the Facebook, Google or Twitter buttons is shown.
            Locale.setDefault(Locale.CHINA);
            login = start(LoginActivity.class);
            assertFalse(shown(login.findViewById(R.id.layoutLoginFacebook)));
            assertFalse(shown(login.findViewById(R.id.layoutLoginGoogle)));
            assertFalse(shown(login.findViewById(R.id.layoutLoginTwitter)));
        } finally {
            Locale.setDefault(before);
        }
    }
}
