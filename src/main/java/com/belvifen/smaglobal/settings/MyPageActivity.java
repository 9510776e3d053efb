/*
 * Shows the signed-in account page: the email and login provider, the user code and the phone
 * verification state, along with copy, withdraw and logout actions. onCreate reads the account
 * values from the default SharedPreferences and wires the clicks. onResume re-reads the phone
 * flags each time the page returns, so a completed verification shows up. The static logout signs
 * out of each provider, wipes WebView data and blanks the stored account keys; it is used both by
 * the logout button and after a withdraw request succeeds. Every click goes through one listener
 * that switches on the view id.
 */
package com.belvifen.smaglobal.settings;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.StringUtil;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class MyPageActivity extends BaseActivity {
    @SuppressWarnings("unused")
    private static final String TAG = MyPageActivity.class.getSimpleName();

    /**
     * Request code for PhoneAuthActivity, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_PHONE_AUTH = 1000;
    // || Variable ||
    private SharedPreferences mPref;
    // || View ||
    // @formatter:off
    private RelativeLayout mlayoutLoginState;
    private RelativeLayout mlayoutPhoneAuth;
    private LinearLayout mllPhoneAuthContainer;

    private TextView mtxtLoginState;
    private TextView mtxtChangePassword;
    private TextView mtxtPhoneAuth;
    private TextView mtxtChangePhoneNumber;
    private TextView mtxtUserCode;
    private Button mbtnCopy;
    private Button mbtnWithdraw;
    private Button mbtnLogout;

    // @formatter:on

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);
        setTopBar(getString(R.string.title_my_page), ICON_TYPE.BACK, ICON_TYPE.NONE);

        // @formatter:off
        mlayoutLoginState = (RelativeLayout) findViewById(R.id.layoutLoginState);
        mlayoutPhoneAuth = (RelativeLayout) findViewById(R.id.layoutPhoneAuth);
        mllPhoneAuthContainer = (LinearLayout) findViewById(R.id.llPhoneAuthContainer);

        mtxtLoginState = (TextView) findViewById(R.id.txtLoginState);
        mtxtChangePassword = (TextView) findViewById(R.id.txtChangePassword);
        mtxtPhoneAuth = (TextView) findViewById(R.id.txtPhoneAuth);
        mtxtChangePhoneNumber = (TextView) findViewById(R.id.txtChangePhoneNumber);
        mtxtUserCode = (TextView) findViewById(R.id.txtUserCode);

        // Copy, withdraw and logout all share mClickListener, which dispatches on the view id.
        mbtnCopy = (Button) findViewById(R.id.btnCopy);
        mbtnCopy.setOnClickListener(mClickListener);

        mbtnWithdraw = (Button) findViewById(R.id.btnWithdraw);
        mbtnWithdraw.setOnClickListener(mClickListener);

        mbtnLogout = (Button) findViewById(R.id.btnLogout);
        mbtnLogout.setOnClickListener(mClickListener);
        // @formatter:on

        String[] stringArrayLoginInfo = getResources().getStringArray(R.array.login_info);
        String[] stringArrayLoginMessage = getResources().getStringArray(R.array.login_message);
        String sTempUserCode;
        String sTempExternalType;
        String sTempEmail;
        String sTempLoginMessage = "";
        int i;

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        sTempUserCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
        sTempEmail = mPref.getString("com.belvifen.smaglobal.UserEmailAddress", "");
        // When no ExternalType is stored, it defaults to the email entry, so such accounts are
        // treated as email logins.
        sTempExternalType = mPref.getString("com.belvifen.smaglobal.ExternalType", stringArrayLoginInfo[LoginActivity.LOGIN_INFO_EMAIL]);
        // login_info and login_message are parallel arrays: if the stored type equals
        // login_info[2], login_message[2] is shown; with no match the message stays empty.
        for(i = 0; i < stringArrayLoginInfo.length; i++){
            if(stringArrayLoginInfo[i].equals(sTempExternalType)){
                sTempLoginMessage = stringArrayLoginMessage[i];
                break;
            }
        }

        // Shows the email on one line and the provider message in parentheses on the next.
        mtxtLoginState.setText(sTempEmail + "\n" + "(" + sTempLoginMessage + ")");
        mtxtUserCode.setText(sTempUserCode);
        // Only email logins can change their password: other providers hide that text, and only
        // email logins get the click that opens ChangePasswordActivity.
        if(!stringArrayLoginInfo[LoginActivity.LOGIN_INFO_EMAIL].equals(sTempExternalType)) {
            mtxtChangePassword.setVisibility(View.GONE);
        } else {
            mlayoutLoginState.setOnClickListener(mClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read here rather than in onCreate so the section is redrawn each time the user returns
        // from PhoneAuthActivity.
        String sTempIsAuth = mPref.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");
        String sTempPhoneNumber = mPref.getString("com.belvifen.smaglobal.PhoneNumber", "");
        if(StringUtil.isEmpty(sTempPhoneNumber))
            sTempPhoneNumber = "";

        // The container is hidden only when the account is verified but has no stored number; e.g.
        // flag "y" with an empty number hides it, while "N" shows it.
        if("Y".equals(sTempIsAuth.toUpperCase()) && "".equals(sTempPhoneNumber))
            mllPhoneAuthContainer.setVisibility(View.GONE);
        else
            mllPhoneAuthContainer.setVisibility(View.VISIBLE);

        // Verified accounts show their number and lose the click; unverified ones show a prompt
        // and can open phone verification.
        if("Y".equals(sTempIsAuth.toUpperCase())) {
            mtxtPhoneAuth.setText(sTempPhoneNumber);
            mtxtChangePhoneNumber.setVisibility(View.GONE);
            mlayoutPhoneAuth.setOnClickListener(null);
        } else {
            mtxtPhoneAuth.setText(getString(R.string.phone_not_auth));
            mtxtChangePhoneNumber.setText(R.string.phone_number_auth);
            mlayoutPhoneAuth.setOnClickListener(mClickListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful verification removes the click at once; onResume, which runs after this
        // callback, then redraws the section from preferences.
        if (requestCode == REQUEST_CODE_PHONE_AUTH && resultCode == RESULT_OK) {
            mlayoutPhoneAuth.setOnClickListener(null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Being a static nested class, it holds only the activity passed in rather than an implicit
     * reference to MyPageActivity.
     */
    private static class AsyncNaverLogout extends AsyncTask<Void, Void, Void> {
        Activity mActivity;

        public AsyncNaverLogout(Activity activity){
            this.mActivity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds the Naver auth object through LoginActivity and deletes its token off the
            // main thread.
            LoginActivity.createNaverAuthLogin(mActivity).logoutAndDeleteToken(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Each provider step has its own try, so one failure does not stop the others; a null activity
     * returns before anything is cleared.
     */
    public static void logout(Activity activity){
        if(null == activity) return;
        // Naver
        try{
            // execute returns at once, so the Naver token may still be deleting while the later
            // steps and the caller's finish() run.
            new AsyncNaverLogout(activity).execute();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Firebase
        try{
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            firebaseAuth.signOut();
        }catch(Exception e){
            e.printStackTrace();
        }

        //Facebook
        try{
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.logOut();
        }catch(Exception e){
            e.printStackTrace();
        }

        // WebView Cookie
        try{
            // A temporary WebView is created only to clear the shared WebView cache and form data,
            // then destroyed.
            WebView webView = new WebView(activity);
            webView.clearCache(true);
            webView.clearFormData();
            webView.destroy();
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
            // API 21 and higher use the newer cookie removal calls and flush; older devices use
            // the deprecated calls and CookieSyncManager to persist the removal.
            if (currentAPIVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
                manager.removeSessionCookies(null);
                manager.removeAllCookies(null);
                manager.flush();
            } else {
                manager.removeSessionCookie();
                manager.removeAllCookie();
                CookieSyncManager.createInstance(activity).sync();
            }

            // Twitter
            ConfigurationBuilder oConfigurationBuilder = new ConfigurationBuilder();
            // This step shares its try with the cookie step, so an exception there skips it; it
            // builds a client from the app's consumer keys and clears its access token.
            oConfigurationBuilder.setDebugEnabled(true);
            oConfigurationBuilder.setOAuthConsumerKey(activity.getString(R.string.key_twitter_consumer_key));
            oConfigurationBuilder.setOAuthConsumerSecret(activity.getString(R.string.key_twitter_consumer_secret));
            oConfigurationBuilder.setIncludeEmailEnabled(true);
            TwitterFactory oTwitterFactory = new TwitterFactory(oConfigurationBuilder.build());
            Twitter oTwitter = oTwitterFactory.getInstance();
            oTwitter.setOAuthAccessToken(null);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Clear Preferences
        SharedPreferences.Editor oPrefEdit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // These keys are set to empty strings rather than removed, so ExternalType becomes ""
        // instead of missing; a later onCreate then finds no matching provider and treats the
        // account as non-email.
        oPrefEdit.putString("com.belvifen.smaglobal.UserCode", "");
        oPrefEdit.putString("com.belvifen.smaglobal.PhoneNumber", "");
        oPrefEdit.putString("com.belvifen.smaglobal.PhoneNumberCountry", "");
        oPrefEdit.putString("com.belvifen.smaglobal.AccessToken", "");
        oPrefEdit.putString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");
        oPrefEdit.putString("com.belvifen.smaglobal.UserEmailAddress", "");
        oPrefEdit.putString("com.belvifen.smaglobal.ExternalType", "");
        // apply writes to disk asynchronously, but reads from this preferences instance see the
        // new values at once.
        oPrefEdit.apply();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutPhoneAuth:
                    // The stored flag is checked again on click, so an account already marked
                    // verified does not open PhoneAuthActivity.
                    if(!"Y".equals(mPref.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "").toUpperCase())) {
                        startActivityForResult(new Intent(MyPageActivity.this, PhoneAuthActivity.class), REQUEST_CODE_PHONE_AUTH);
                    }
                    break;
                case R.id.layoutLoginState:
                    startActivity(new Intent(MyPageActivity.this, ChangePasswordActivity.class));
                    break;

                case R.id.btnCopy:
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the user code currently shown on screen rather than reading it again
                    // from preferences.
                    ClipData clip = ClipData.newPlainText("text", mtxtUserCode.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    AlertDialogManager.showToast(MyPageActivity.this, R.string.alert_success_copy);
                    break;

                case R.id.btnWithdraw:
                    // Confirm runs mWithdrawClickListener, and cancel has no listener.
                    AlertDialogManager.showAlertDialog(MyPageActivity.this,
                            R.string.alert_question_withdraw, R.string.alert_confirm, mWithdrawClickListener, R.string.alert_cancel, null);
                    break;

                case R.id.btnLogout:
                    // Clears the local session, then closes this page.
                    logout(MyPageActivity.this);
                    finish();
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener mWithdrawClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            connectWithdraw();
        }
    };

    public void connectWithdraw() {
        HttpApi.withdraw(MyPageActivity.this, mResponseWithdrawOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseWithdrawOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObjResponse) {
            try {
                // logout runs before the response is read, so the local session is cleared even if
                // the message cannot be parsed and the error dialog appears instead.
                logout(MyPageActivity.this);
                JSONObject jsonObjData = jsonObjResponse.getJSONObject("data");
                String sTempMessage = jsonObjData.getString("message");

                // Shows the server's message; its button finishes this activity.
                AlertDialogManager.showAlertDialog(MyPageActivity.this, sTempMessage,
                        AlertDialogListener.finishClickListener(MyPageActivity.this));
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(MyPageActivity.this, e);
            }
        }
    };
}
