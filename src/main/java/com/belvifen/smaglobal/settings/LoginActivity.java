/*
 * Runs the sign-in screen: either email plus a numeric password, or an external account from
 * Facebook, Google (through Firebase), Twitter or Naver. Every external provider ends up in
 * setExternalVariableAndConnectIsMemberExternal, which stores the account id, email, login URL and
 * type in fields and then asks the server whether that account is already a member. Members go
 * straight to connectLoginExternal. Non-members go through connectTerms and UserAgreeActivity, and
 * onActivityResult completes the external login from the same stored fields. Email and external
 * logins both save the returned access token and email to default shared preferences, then call
 * connectMe, which opens PhoneAuthActivity if phone auth is not yet done and finishes the
 * activity.
 */
package com.belvifen.smaglobal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.fcm.MyFirebaseMessagingService;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.tools.NumberKeypadDialog;
import com.belvifen.smaglobal.utils.LocaleUtil;
import com.belvifen.smaglobal.utils.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Login screen; it holds the state of the sign-in flow in progress, so only one login path can
 * safely run at a time.
 */
public class LoginActivity extends BaseActivity
{

//---------- Log Tag and Request Code ----------//
	private static final String TAG = "LoginActivity";

	/**
	 * Request code for UserAgreeActivity; only a RESULT_OK return with this code continues
	 * sign-up.
	 */
	private static final int REQUEST_CODE_USER_AGREE = 1000;

	/**
	 * Request code for the Google sign-in intent; its result is turned into a Firebase credential
	 * in onActivityResult.
	 */
	private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1001;

	/**
	 * Request code for TwitterLoginActivity; it is routed through handleTwitter.
	 */
	private static final int REQUEST_CODE_TWITTER_LOGIN = 1002;
//----------//


//---------- Vars ----------//
	private String[] arrLoginInfo;

	/**
	 * Naver OAuth instance; the Naver click handler and mOAuthLoginHandler both read it.
	 */
	private OAuthLogin mNaverLoginInstance;

	// 페이스북
	private CallbackManager facebookCallbackManager;
	/**
	 * Read permissions requested from Facebook; stays null until initLoginFacebook runs, and every
	 * entry must be in the granted set for login to go on.
	 */
	private List<String> listFacebookPermissions = null;
	/**
	 * Name inserted into the denied-permission alert when a provider returns no user id.
	 */
	private static final String PERMISSION_DISPLAY_USER_ID = "user id";
	/**
	 * Name inserted into the denied-permission alert when a provider returns no email.
	 */
	private static final String PERMISSION_DISPLAY_EMAIL = "email";

	// 구글
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Firebase auth instance; assigned only in initLoginGoogle, which is why
	 * firebaseAuthWithGoogle checks it for null.
	 */
	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;

	// 이메일 로그인
	private EditText medtEmail;
	private EditText medtPassword;

	private TextView mtxtFindPassword;
	private TextView mtxtSignUpEmail;

	private Button mbtnLoginEmail;

	// 로그인 레이아웃
	private FrameLayout mlayoutLoginNaver;
	private FrameLayout mlayoutLoginFacebook;
	private FrameLayout mlayoutLoginGoogle;
	private FrameLayout mlayoutLoginTwitter;

	/**
	 * Set by connectTerms and forwarded to UserAgreeActivity, which returns it as "isEmailLogin"
	 * to choose the email or the external path after agreement.
	 */
	private boolean misEmailLogin = true;

	/**
	 * Indexes into arrLoginInfo (R.array.login_info); the string at an index is sent to the server
	 * as the external type, for example index 2 for Google.
	 */
	public static final int LOGIN_INFO_EMAIL = 0;
	public static final int LOGIN_INFO_NAVER = 1;
	public static final int LOGIN_INFO_GOOGLE = 2;
	public static final int LOGIN_INFO_FACEBOOK = 3;
	public static final int LOGIN_INFO_TWITTER = 4;

	/**
	 * Numeric keypad used to type the password; it is sized by the same password_length resource
	 * that the email login check uses.
	 */
	private NumberKeypadDialog dlgNumberKeypad;

	// 이메일, SNS 로그인 연결 시 서버에 넘기기 위한 변수들
	private String msLoginEmail;
	/**
	 * Stored by setExternalVariableAndConnectIsMemberExternal and read again later, possibly after
	 * the round trip through UserAgreeActivity, so they must not be cleared before
	 * connectLoginExternal runs.
	 */
	private String msExternalID;
	private String msExternalType;
	private String msExternalEMail;
	private String msUrl;
	private String msDeviceType;
	private String msRegID;
	private String msCountryType;
//---------- //


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// 타이틀 설정
		setTopBar(getString(R.string.title_login), ICON_TYPE.BACK, ICON_TYPE.NONE);

		// Reports this screen to analytics under the log tag name.
		BaseApplication.sendAnalyticsWithActivityName(TAG);

		medtEmail = (EditText) findViewById(R.id.edtEmail);
		medtPassword = (EditText) findViewById(R.id.edtPassword);
		// Clicking the password field opens the numeric keypad dialog instead of relying on normal
		// text input.
		medtPassword.setOnClickListener(mClickListener);
		mbtnLoginEmail = (Button) findViewById(R.id.btnLoginEmail);
		mbtnLoginEmail.setOnClickListener(mClickListener);
		mtxtSignUpEmail = (TextView) findViewById(R.id.txtSignUpEmail);
		mtxtSignUpEmail.setOnClickListener(mClickListener);
		mtxtFindPassword = (TextView) findViewById(R.id.txtFindPassword);
		mtxtFindPassword.setOnClickListener(mClickListener);

		mlayoutLoginNaver = (FrameLayout) findViewById(R.id.layoutLoginNaver);
		mlayoutLoginNaver.setOnClickListener(mClickListener);
		mlayoutLoginFacebook = (FrameLayout) findViewById(R.id.layoutLoginFacebook);
		mlayoutLoginFacebook.setOnClickListener(mClickListener);
		mlayoutLoginGoogle = (FrameLayout) findViewById(R.id.layoutLoginGoogle);
		mlayoutLoginGoogle.setOnClickListener(mClickListener);
		mlayoutLoginTwitter = (FrameLayout) findViewById(R.id.layoutLoginTwitter);
		mlayoutLoginTwitter.setOnClickListener(mClickListener);

		// Provider type names, indexed by the LOGIN_INFO_* constants.
		arrLoginInfo = getResources().getStringArray(R.array.login_info);

		// 로그인 액티비티에 들어왔다는 것은 로그아웃 상태
		MyPageActivity.logout(this);

		// Keypad text is pushed into medtPassword through mTextChangeListener.
		dlgNumberKeypad = new NumberKeypadDialog(this, mTextChangeListener, getResources().getInteger(R.integer.password_length));

		// The KO branch and the non-ZH branch do the same thing, so every language except ZH gets
		// Facebook, Google and Twitter; under ZH none of them is set up, and
		// facebookCallbackManager, mGoogleApiClient and mAuth stay null.
		String sLanguage = LocaleUtil.getLanguage().toUpperCase();
		if ("KO".equals(sLanguage))
		{
			// 한국어 환경에서는 페이스북, 구글, 트위터가 보인다.
			initLoginFacebook();
			initLoginGoogle();
			initLoginTwitter();
		}
		else if (!"ZH".equals(sLanguage))
		{
			// 중국어를 제외한 나머지 환경에서도 페이스북, 구글, 트위터가 보인다.
			initLoginFacebook();
			initLoginGoogle();
			initLoginTwitter();
		}

	}

	@Override
	public void onDestroy()
	{
		// Unregisters the Firebase auth-state listener, if one was assigned, before the superclass
		// teardown.
		if (mAuthListener != null)
		{
			mAuth.removeAuthStateListener(mAuthListener);
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int nRequestCode, int nResultCode, Intent data)
	{
		super.onActivityResult(nRequestCode, nResultCode, data);

		// The Facebook SDK delivers its login result through the callback manager, so each result
		// is forwarded to it first when Facebook was set up; it ignores request codes that are not
		// its own.
		if (facebookCallbackManager != null)
		{
			facebookCallbackManager.onActivityResult(nRequestCode, nResultCode, data);
		}

		// handleTwitter acts only on REQUEST_CODE_TWITTER_LOGIN, so it is safe to call for every
		// result.
		handleTwitter(nRequestCode, nResultCode, data);

		if (nRequestCode == REQUEST_CODE_GOOGLE_SIGN_IN)
		{
			// A cancelled or failed Google sign-in still reaches firebaseAuthWithGoogle, which
			// shows the failure toast for a null or unsuccessful result.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			firebaseAuthWithGoogle(result);
		}

		if (nRequestCode == REQUEST_CODE_USER_AGREE && nResultCode == RESULT_OK)
		{
			// Defaults to true, so a missing extra leads to the email sign-up path.
			boolean isEmailLogin = data.getBooleanExtra("isEmailLogin", true);

			if (isEmailLogin)
			{
				// After agreement on the email path, email sign-up continues in EmailAuthActivity
				// and this screen closes.
				startActivity(new Intent(this, EmailAuthActivity.class));
				finish();
			}
			else
			{
				// SNS 로그인은 약관 동의 후 자동으로 로그인 시킨다.
				connectLoginExternal(msUrl, msExternalID, msExternalType, msExternalEMail);
			}
		}

	}

//---------- NAVER ----------//
	private void initLoginNaver()
	{
		mlayoutLoginNaver.setVisibility(View.VISIBLE);

		// OAuth 로그인 초기화
		mNaverLoginInstance = createNaverAuthLogin(this);
	}

	public static OAuthLogin createNaverAuthLogin(Context context)
	{
		// Initialises the instance from OAuthLogin.getInstance() with the client id, secret and
		// name string resources and returns it to the caller.
		OAuthLogin loginInstance = OAuthLogin.getInstance();
		loginInstance.init(context
		, context.getString(R.string.key_naver_client_id)
		, context.getString(R.string.key_naver_client_secret)
		, context.getString(R.string.key_naver_client_name));

		return loginInstance;
	}

	private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler()
	{

		@Override
		public void run(boolean success)
		{
			if (success)
			{
				// On success the Naver access token is exchanged with this app's server by
				// connectNaverAuth, which returns the Naver profile.
				String accessToken = mNaverLoginInstance.getAccessToken(LoginActivity.this);

				connectNaverAuth(accessToken);
			}
			else
			{
				// Failure is only logged with Naver's error code and description; the user gets no
				// alert.
				Log.d(TAG, "code : "
				+ mNaverLoginInstance.getLastErrorCode(LoginActivity.this).getCode()
				+ ", desc : "
				+ mNaverLoginInstance.getLastErrorDesc(LoginActivity.this));
			}

		}

	};
//----------//


//---------- FACEBOOK ----------//
	private void initLoginFacebook()
	{
		mlayoutLoginFacebook.setVisibility(View.VISIBLE);

		// 페이스북 읽기 권한 리스트
		listFacebookPermissions = Arrays.asList("public_profile", "email");

		// One callback manager per activity; onActivityResult forwards results to it, and
		// registerCallback routes them to facebookCallback.
		facebookCallbackManager = CallbackManager.Factory.create();

		// 페이스북 로그인 결과 콜백 등록
		LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookCallback);
	}

	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult)
		{
			// 요청한 권한이 모두 허용되었는지 확인
			Set<String> setGrantedPermissions = loginResult.getRecentlyGrantedPermissions();
			String sPermission;

			// Each requested permission must be in the recently granted set; for example, if the
			// user declines "email", the set is {public_profile}, the alert names "email" and
			// login stops.
			for (int i = 0; i < listFacebookPermissions.size(); i++)
			{
				sPermission = listFacebookPermissions.get(i);
				if (!setGrantedPermissions.contains(sPermission))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, sPermission));
					return;
				}
			}

			// A Graph "me" request for only id and email; the reply arrives asynchronously in
			// graphJSONObjectCallback.
			GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), graphJSONObjectCallback);
       	 	Bundle parameters = new Bundle();
        	parameters.putString("fields", "id,email");
        	request.setParameters(parameters);
        	request.executeAsync();
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onError(FacebookException e)
		{
			AlertDialogManager.showToast(LoginActivity.this, e.getLocalizedMessage());
		}

	};
	/**
	 * Validates the Graph reply and hands id plus email to the shared external-login path.
	 */
	private GraphRequest.GraphJSONObjectCallback graphJSONObjectCallback = new GraphRequest.GraphJSONObjectCallback()
	{

		@Override
		public void onCompleted(JSONObject object, GraphResponse response)
		{
			try
			{
				// optString returns an empty string for a missing field, so the empty checks below
				// catch an absent id or email.
				String sFacebookID = object.optString("id");
				String sEmail = object.optString("email");

				if (sFacebookID != null && !"".equals(sFacebookID))
				{
					if (sEmail != null && !"".equals(sEmail))
					{
						Log.d(TAG, "facebook id : " + sFacebookID + ", Email : " + sEmail);

						setExternalVariableAndConnectIsMemberExternal(sEmail, sFacebookID, StaticUrls.LOGIN_FACEBOOK, arrLoginInfo[LOGIN_INFO_FACEBOOK]);
					}
					else
					{
						AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
					}
				}
				else
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				AlertDialogManager.showToast(LoginActivity.this, R.string.alert_facebook_login_fail);
			}
		}

	};
//----------//


//---------- GOOGLE ----------//
	private void initLoginGoogle()
	{
		mlayoutLoginGoogle.setVisibility(View.VISIBLE);

		// Builds a client that requests an ID token and email; the Google button click uses it to
		// create the sign-in intent.
		mGoogleApiClient = createGoogleApiClient(this, mGoogleConnectionFailedListener);

		mAuth = FirebaseAuth.getInstance();
	}

	private GoogleApiClient.OnConnectionFailedListener mGoogleConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
	{

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
		{
			AlertDialogManager.showToast(LoginActivity.this, R.string.alert_google_login_fail);
		}

	};

	private class GoogleAuthStateListener implements FirebaseAuth.AuthStateListener
	{

		@Override
		public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
		{
			FirebaseUser user = firebaseAuth.getCurrentUser();
			if (user != null)
			{
				String sGoogleID = user.getUid();
				String sEmail = user.getEmail();

				if (sGoogleID != null && !"".equals(sGoogleID))
				{
					if (sEmail != null && !"".equals(sEmail))
					{
						Log.d(TAG, "google id : " + sGoogleID + ", email : " + sEmail);

						setExternalVariableAndConnectIsMemberExternal(sEmail, sGoogleID, StaticUrls.LOGIN_GOOGLE, arrLoginInfo[LOGIN_INFO_GOOGLE]);
					}
					else
					{
						AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
					}
				}
				else
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
				}
			}
			else
			{
				// User is signed out
				Log.d(TAG, "onAuthStateChanged:signed_out");
			}

		}

	}

	// GoogleLogin 연동을 위한 ApiClient를 생성한다.
	public static GoogleApiClient createGoogleApiClient(Activity context, GoogleApiClient.OnConnectionFailedListener googleConnectionFailedListener)
	{

		// The ID token requested for the default web client id is what firebaseAuthWithGoogle
		// turns into a Firebase credential.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		.requestIdToken(context.getString(R.string.default_web_client_id))
		.requestEmail()
		.build();

		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
		.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
		.build();

		return googleApiClient;
	}

	private void firebaseAuthWithGoogle(GoogleSignInResult result)
	{
		if (result != null)
		{
			Log.d(TAG, "firebaseAuthWithGoogle success :" + result.isSuccess());
			if (result.isSuccess())
			{
				// Only the account's ID token is used for the credential; the access token
				// argument is passed as null.
				GoogleSignInAccount account = result.getSignInAccount();

				// get idToken
				AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
				// mAuth is set only when initLoginGoogle ran, so this check stops a sign-in when
				// Google was not initialised.
				if (mAuth == null || credential == null)
				{
					AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
					return;
				}

				// The listener is bound to this activity, so it is dropped if the activity stops
				// before sign-in completes.
				mAuth.signInWithCredential(credential)
				.addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>()
				{

					@Override
					public void onComplete(@NonNull Task<AuthResult> task)
					{
						if (task.isSuccessful())
						{
							// Sign in success
							Log.d(TAG, "firebaseAuthWithGoogle:success");
							// The Firebase uid, not the Google account id, is sent to the server
							// as the external id.
							FirebaseUser user = mAuth.getCurrentUser();

							if (user != null)
							{
								String sGoogleID = user.getUid();
								String sEmail = user.getEmail();

								if (sGoogleID != null && !"".equals(sGoogleID))
								{
									if (sEmail != null && !"".equals(sEmail))
									{
										Log.d(TAG, "google id : " + sGoogleID + ", email : " + sEmail);

										setExternalVariableAndConnectIsMemberExternal(sEmail, sGoogleID, StaticUrls.LOGIN_GOOGLE, arrLoginInfo[LOGIN_INFO_GOOGLE]);
									}
									else
									{
										AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
									}
								}
								else
								{
									AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
								}
							}
							else
							{
								// User is signed out
								Log.d(TAG, "firebaseAuthWithGoogle:signed_out");
							}
						}
						else
						{
							// If sign in fails, display a message to the user.
							Log.w(TAG, "firebaseAuthWithGoogle ", task.getException());
							AlertDialogManager.showToast(LoginActivity.this, R.string.alert_google_login_fail);
						}
					}

				});
			}
			else
			{
				AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
			}
		}
		else
		{
			AlertDialogManager.showToast(this, R.string.alert_google_login_fail);
		}
	}
//----------//


//---------- TWITTER ----------//
	private void initLoginTwitter()
	{
		mlayoutLoginTwitter.setVisibility(View.VISIBLE);
	}

	private void handleTwitter(int nRequestCode, int nResultCode, Intent data)
	{
		switch (nRequestCode)
		{
		// Only the Twitter request code is handled; other codes fall through the switch unchanged.
		case REQUEST_CODE_TWITTER_LOGIN:
			if (data != null)
			{
				if (nResultCode == RESULT_OK)
				{
					// TwitterLoginActivity returns the user id and email as the "userId" and
					// "userEmail" extras.
					String sTwitterID = data.getStringExtra("userId");
					String sEmail = data.getStringExtra("userEmail");

					if (sTwitterID != null && !"".equals(sTwitterID))
					{
						if (sEmail != null && !"".equals(sEmail))
						{
							Log.d(TAG, "twitter id : " + sTwitterID + ", email : " + sEmail);

							setExternalVariableAndConnectIsMemberExternal(sEmail, sTwitterID, StaticUrls.LOGIN_TWITTER, arrLoginInfo[LOGIN_INFO_TWITTER]);
						}
						else
						{
							AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
						}
					}
					else
					{
						AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
					}
				}
				else
				{
					// Defaults to 0; only the connection and cancel codes show an alert, and any
					// other non-OK code ends without a message.
					int errorCode = data.getIntExtra("errorCode", 0);

					if (errorCode == TwitterLoginActivity.ERROR_CODE_CONNECTION)
					{
						AlertDialogManager.showAlertDialog(this, getString(R.string.alert_twitter_login_fail));
					}
					else if (errorCode == TwitterLoginActivity.ERROR_CODE_CANCEL)
					{
						AlertDialogManager.showAlertDialog(this, getString(R.string.alert_twitter_login_fail));
					}
				}
			}
			else
			{
				// A null result intent, for example when the activity returns without setting
				// data, is reported as a Twitter failure.
				AlertDialogManager.showAlertDialog(this, R.string.alert_twitter_login_fail);
			}

			break;
		}
	}
//----------//


	private void showAgreeAlert(boolean isEmailLogin)
	{
		// Only starts the terms request; the terms screen itself opens from
		// mResponseTermsOkConnectListener.
		connectTerms(isEmailLogin);
	}

	private void setExternalVariableAndConnectIsMemberExternal(final String sEmail, final String sExternalID, final String sUrl, final String sExternalType)
	{
		// The FCM token is fetched first, and the stored fields and the member check happen only
		// inside its callback, so they wait for the token.
		MyFirebaseMessagingService.getToken(new MyFirebaseMessagingService.GetTokenListener()
		{

			@Override
			public void getToken(String sToken)
			{
				msExternalEMail = sEmail;
				msExternalID = sExternalID;
				msUrl = sUrl;
				msExternalType = sExternalType;
				msCountryType = LocaleUtil.getLanguage();
				msDeviceType = "android";
				// The token goes through StringUtil.nvl with "Empty" as the fallback argument.
				msRegID = StringUtil.nvl(sToken, "Empty");

				// The membership check uses the fields just stored, and its response reads msUrl
				// and msExternalEMail from the same set.
				connectIsMemberExternal(msExternalID, msExternalType);
			}

		});
	}

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.txtSignUpEmail:
				showAgreeAlert(true);
				break;

			case R.id.btnLoginEmail:
				String sEmail = medtEmail.getText().toString();
				String sPassword = medtPassword.getText().toString();

				// Checks run in order: empty email, invalid email, empty password, then wrong
				// length; the first failure shows its alert and stops.
				if ("".equals(sEmail))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_email_empty);
					return;
				}
				if (!StringUtil.isValidEmail(sEmail))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_email_invalid);
					return;
				}
				if ("".equals(sPassword))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_password_empty);
					return;
				}
				// The length must equal the password_length resource exactly; shorter and longer
				// passwords are both rejected.
				if (sPassword.length() != getResources().getInteger(R.integer.password_length))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_password_not_length_6);
					return;
				}

				connectLoginEmail(sEmail, sPassword);

				break;

			case R.id.edtPassword:
				// Focus is cleared from the email field so the keypad dialog takes over input.
				medtEmail.clearFocus();
				dlgNumberKeypad.show();
				break;

			case R.id.txtFindPassword:
				startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
				break;

			case R.id.layoutLoginNaver:
				mNaverLoginInstance.startOauthLoginActivity(LoginActivity.this, mOAuthLoginHandler);
				break;

			case R.id.layoutLoginFacebook:
    			// The Facebook result comes back through onActivityResult to
    			// facebookCallbackManager and then facebookCallback.
    			LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, listFacebookPermissions);
				break;

			case R.id.layoutLoginGoogle:
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
				break;

			case R.id.layoutLoginTwitter:
				Intent intent = new Intent(LoginActivity.this, TwitterLoginActivity.class);
				// Twitter consumer credentials come from string resources and are handed to
				// TwitterLoginActivity as extras.
				intent.putExtra("consumerKey", getString(R.string.key_twitter_consumer_key));
				intent.putExtra("consumerSecret", getString(R.string.key_twitter_consumer_secret));
				startActivityForResult(intent, REQUEST_CODE_TWITTER_LOGIN);
				break;
			}

		}

	};
	private NumberKeypadDialog.OnTextChangeListener mTextChangeListener = new NumberKeypadDialog.OnTextChangeListener()
	{

		@Override
		public void onTextChange(String sText)
		{
			// Every key press replaces the whole password text with the keypad's current text.
			medtPassword.setText(sText);
		}

		@Override
		public void onComplete()
		{

		}

	};


//---------- 연결부분 ----------//
	public void connectLoginEmail(String sEmail, String sPassword)
	{
		// Saved so the success listener can store the email with the token.
		msLoginEmail = sEmail;

		HttpApi.loginEmail(this, sEmail, sPassword, mResponseLoginEmailOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseLoginEmailOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// A missing "data" or "access_token" throws and shows the unknown-error dialog,
				// and nothing is saved.
				JSONObject data = response.getJSONObject("data");
				String sToken = data.getString("access_token");

				// 쉐어드 프리퍼런스에 Token, Email 저장
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor spEdit = sp.edit();
				// The access token and email are written under fixed preference keys; connectMe
				// runs after the asynchronous apply.
				spEdit.putString("com.belvifen.smaglobal.AccessToken", sToken);
				spEdit.putString("com.belvifen.smaglobal.UserEmailAddress", msLoginEmail);
				spEdit.apply();

				connectMe();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
			}

		}

	};

	private void connectNaverAuth(String sAccessToken)
	{
		HttpApi.naverAuth(this, sAccessToken, mResponseNaverAuthOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseNaverAuthOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject data = response.getJSONObject("data");
				// The Naver profile sits as a JSON string under data.response, so it is parsed a
				// second time before id and email are read.
				response = new JSONObject(data.getString("response"));

				// getString throws if id or email is missing, which reaches the unknown-error
				// dialog rather than the permission alert.
				String sNaverID = response.getString("id");
				String sEmail = response.getString("email");

				if (sNaverID != null && !"".equals(sNaverID))
				{
					if (sEmail != null && !"".equals(sEmail))
					{
						Log.d(TAG, "naver id : " + sNaverID + ", email : " + sEmail);

						setExternalVariableAndConnectIsMemberExternal(sEmail, sNaverID, StaticUrls.LOGIN_NAVER, arrLoginInfo[LOGIN_INFO_NAVER]);
					}
					else
					{
						AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_EMAIL));
					}
				}
				else
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, getString(R.string.alert_denied_sns_permission, PERMISSION_DISPLAY_USER_ID));
				}
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
			}

		}

	};

	private void connectIsMemberExternal(String sExternalID, String sExternalType)
	{
		HttpApi.isMemberExternal(this, sExternalID, sExternalType, mResponseIsMemberExternalOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseIsMemberExternalOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject data = response.getJSONObject("data");
				String sResult = data.getString("IsMember");

				// The comparison is case-insensitive, so "y" also counts as a member; any other
				// value, including an empty one, goes to sign-up.
				if (sResult != null && "Y".equals(sResult.toUpperCase()))
				{
					// 회원이면 Token을 가져오고 자동으로 로그인시킨다.
					connectLoginExternal(msUrl, msExternalID, msExternalType, msExternalEMail);
				}
				else
				{
					// 비회원이면 약관 동의를 하고 회원으로 가입 시킨다.
					showAgreeAlert(false);
				}
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
			}

		}

	};

	private void connectLoginExternal(String sUrl, String sExternalID, String sExternalType, String sEmail)
	{
		// Sends the provider's login URL, id, type and email; the success listener stores the
		// returned token.
		HttpApi.loginExternal(this, sUrl, sExternalID, sExternalType, sEmail, mResponseLoginExternalOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseLoginExternalOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject data = response.getJSONObject("data");
				String sToken = data.getString("access_token");

				// 쉐어드 프리퍼런스에 Token, Email 저장
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor spEdit = sp.edit();
				spEdit.putString("com.belvifen.smaglobal.AccessToken", sToken);
				// The external account's email, not msLoginEmail, is saved as the user's email.
				spEdit.putString("com.belvifen.smaglobal.UserEmailAddress", msExternalEMail);
				spEdit.apply();

				connectMe();
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
			}

		}

	};

	private void connectMe()
	{
		HttpApi.me(this, mResponseMeOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			// Me 처리가 끝나면 IsPhoneNumberAuth 값을 확인한다.
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
			// Read from default shared preferences, not from the response; a missing key gives ""
			// and so counts as not authenticated.
			String sIsPhoneNumberAuth = sp.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");

			if (sIsPhoneNumberAuth == null || !"Y".equals(sIsPhoneNumberAuth.toUpperCase()))
			{
				// 폰 인증을 하지않았다면 폰 인증 액티비티로 간다.
				startActivity(new Intent(LoginActivity.this, PhoneAuthActivity.class));
			}

			// The login screen finishes in both cases, so a back press from PhoneAuthActivity does
			// not return here.
			finish();
		}

	};

	public void connectTerms(boolean isEmailLogin)
	{
		// Kept in a field because the terms response arrives later and must forward this choice to
		// UserAgreeActivity.
		misEmailLogin = isEmailLogin;

		HttpApi.terms(this, true, mResponseTermsOkConnectListener);
	}
	private DefaultHttpApi.ResponseSuccessListener mResponseTermsOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject data = response.getJSONObject("data");
				String sTermUse = data.getString("terms1");
				String sPrivacyPolicy = data.getString("terms2");
				String sIsSignUp = data.getString("IsSignUp");

				// Only an "N" (any case) blocks sign-up with an alert; any other value opens the
				// agreement screen.
				if (sIsSignUp != null && "N".equals(sIsSignUp.toUpperCase()))
				{
					AlertDialogManager.showAlertDialog(LoginActivity.this, R.string.alert_disable_sign_up);
				}
				else
				{
					// The two term texts and the login kind are passed to UserAgreeActivity, whose
					// RESULT_OK return is handled under REQUEST_CODE_USER_AGREE.
					Intent intent = new Intent(LoginActivity.this, UserAgreeActivity.class);
					intent.putExtra("isEmailLogin", misEmailLogin);
					intent.putExtra("termsUse", sTermUse);
					intent.putExtra("privacyPolicy", sPrivacyPolicy);

					startActivityForResult(intent, REQUEST_CODE_USER_AGREE);
				}
			}
			catch (Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(LoginActivity.this, e);
			}

		}

	};
//----------//

}
