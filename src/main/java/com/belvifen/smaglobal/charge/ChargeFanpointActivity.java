/*
 * Runs the screen where a signed-in user trades Fanpoint vote tickets for points in this app. The
 * chain of calls goes in this order: look up the user in Fanpoint, then sign up in the WebView or
 * log in, then load the vote ticket list, then fetch the app's own point balance. The WebView page
 * calls back through the JavaScript interface named "Fanpoint" to resume the chain after sign-up.
 * An exchange reads the spinner choice, asks the user to confirm, calls the app server, and then
 * reloads the ticket list and balance.
 */
package com.belvifen.smaglobal.charge;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.ixleren.fanpoint.openapi.FanpointOpenApi;
import com.ixleren.fanpoint.openapi.service.GetUserInfoRequest;
import com.ixleren.fanpoint.openapi.service.GetUserInfoResponse;
import com.ixleren.fanpoint.openapi.service.LoginRequest;
import com.ixleren.fanpoint.openapi.service.LoginResponse;
import com.ixleren.fanpoint.openapi.service.LogoutRequest;
import com.ixleren.fanpoint.openapi.service.LogoutResponse;
import com.ixleren.fanpoint.openapi.service.ResponseCallback;
import com.ixleren.fanpoint.openapi.service.VoteInfo;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.OSUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 포인트 충전을 위한 팬포인트 화면
 */
public class ChargeFanpointActivity extends BaseActivity implements FanpointJS
{
	private static final String TAG = "ChargeFanpointActivity";

	private LinearLayout mlayoutWebView;
	private WebView mwebview = null;
	private View mbtnBackward = null, mbtnForeward = null, mbtnClose = null;
	private AppCompatSpinner mspnVotingTicket = null;
	private ArrayAdapter<String> madtSpinner = null;
	private ArrayList<String> malistVoteString = null;
	private ArrayList<VoteInfo> malistVoteInfo = null;
	/**
	 * Read once from default preferences in onCreate. The phone number has its plus signs stripped
	 * before any request is built from it.
	 */
	private String msUserEmail = "", msUserPhoneNumber = "", msUserCountryCodeString = "", msUserCode = "";
	/**
	 * Zero-based index into malistVoteInfo, not the spinner position. The exchange click sets it
	 * to the spinner position minus one, and a ticket list reload resets it to 0.
	 */
	private int miSelectedVoteInfoPosition = 0;
	/**
	 * Set when the exchange is confirmed, so the success dialog can repeat the same title and
	 * point text after the server answers.
	 */
	private String msTicketTitle = "";
	private String msTicketPoint = "";

	private FanpointInfoFragment mfragFanpointInfo;

	private SharedPreferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_fanpoint);

		setTopBar(getString(R.string.title_fanpoint), BaseActivity.ICON_TYPE.BACK, BaseActivity.ICON_TYPE.NONE);

		this.findViewById(R.id.btnExchangeFanPoint).setOnClickListener(mClickListener);
		this.findViewById(R.id.imgFanPointBanner).setOnClickListener(mClickListener);

		mlayoutWebView = (LinearLayout)findViewById(R.id.layoutWebView);
		mbtnBackward = findViewById(R.id.btnBackward);
		mbtnBackward.setOnClickListener(mClickListener);
		mbtnForeward = findViewById(R.id.btnForeward);
		mbtnForeward.setOnClickListener(mClickListener);
		mbtnClose = findViewById(R.id.btnClose);
		mbtnClose.setOnClickListener(mClickListener);

		mwebview = (WebView)this.findViewById(R.id.webView);
		// JavaScript must be on for the sign-up page to run, and this activity is bound into that
		// page's script as "Fanpoint".
		mwebview.getSettings().setJavaScriptEnabled(true);
		mwebview.setWebChromeClient(new WebChromeClient());
		mwebview.setWebViewClient(new WebViewClient());
		mwebview.addJavascriptInterface(this, "Fanpoint");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			mwebview.getSettings().setTextZoom(100);
		}

		mfragFanpointInfo = (FanpointInfoFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragFanpointInfo);
		mfragFanpointInfo.setMyPoints("0");
		mfragFanpointInfo.setVisibleExchangeableFanpoint(false);

		mspnVotingTicket = (AppCompatSpinner)findViewById(R.id.spnVotingTicket);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		msUserEmail = mPref.getString("com.belvifen.smaglobal.UserEmailAddress", "");
		msUserPhoneNumber = mPref.getString("com.belvifen.smaglobal.PhoneNumber", "");
		msUserCountryCodeString = mPref.getString("com.belvifen.smaglobal.CountryCodeString", "");
		msUserCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");

		// An email and a user code are both required. The phone number and country code may still
		// be empty here.
		if("".equals(msUserEmail) || "".equals(msUserCode))
		{
			// 로그인 정보가 없으면 화면을 종료한다.
			AlertDialogManager.showToast(this, R.string.alert_need_login);
			finish();
			return;
		}

		// Removes every plus sign, so a stored "+123" is sent as "123" in both the lookup and the
		// sign-up calls.
		msUserPhoneNumber = msUserPhoneNumber.replaceAll("\\+", "");

		String productKey = getString(R.string.key_fanpoint_productKey_product);
		String accessKey = getString(R.string.key_fanpoint_accessKey_product);
		FanpointOpenApi.Mode mode = FanpointOpenApi.Mode.Product;
		// Release builds always use the product keys and Product mode. A debug build uses the
		// develop keys, and picks Product mode only when the mode resource is exactly "product",
		// otherwise Develop.
		if(BaseApplication.isDebug() == true)
		{
			// 개발 중일 때.
			productKey = getString(R.string.key_fanpoint_productKey_develop);
			accessKey = getString(R.string.key_fanpoint_accessKey_develop);

			mode = "product".equals(getString(R.string.key_fanpoint_mode)) ? FanpointOpenApi.Mode.Product:FanpointOpenApi.Mode.Develop;
		}
		// 팬포인트 API 초기화
		FanpointOpenApi.initialize(this, productKey, accessKey, mode);

		// Built before the first request so the user info callback can clear it and refill it on
		// every reload.
		malistVoteString = new ArrayList<String>();

		checkSignupFanPoint();
	}

	@Override
	public void onBackPressed()
	{
		// The back key steps through the web page's history only while the sign-up layout is
		// shown. Otherwise it closes the screen.
		if(mlayoutWebView.getVisibility() == View.VISIBLE && mwebview.canGoBack())
		{
			mwebview.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy()
	{
		// A logout is sent on every destroy, even when onCreate finished early for lack of login
		// data. Its result is ignored, since both callbacks are empty.
		LogoutRequest request = new LogoutRequest();
		request.setEmail(msUserEmail);
		FanpointOpenApi.getInstance().logout(request, mFanpointResponseLogout);

		if(mwebview != null)
		{
			// The WebView is not destroyed at once. A one-shot Timer waits this many milliseconds
			// before handing the destroy to the UI thread.
			long closeTimer = ViewConfiguration.getZoomControlsTimeout();
			final Timer t = new Timer();
			t.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// The Timer thread only posts, then ends. destroy() runs on the UI thread, since
					// WebView calls belong there.
					t.cancel();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// 줌 컨트롤 타임아웃이 지난 뒤 UI 스레드에서 WebView 를 해제한다.
							mwebview.destroy();
							mwebview = null;
						}
					});
				}
			}, closeTimer);
		}

		super.onDestroy();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			// Forward, back and close act on the embedded page and this screen only. They send no
			// Fanpoint request.
			case R.id.btnForeward:
				if (mwebview.canGoForward()) mwebview.goForward();
				
				break;
				
			case R.id.btnBackward:
				if (mwebview.canGoBack()) mwebview.goBack();

				break;
				
			case R.id.btnClose:
				finish();

				break;

			case R.id.btnExchangeFanPoint:
			{
				// Spinner position 0 is the placeholder line, so ticket k of the list sits at
				// position k+1.
				int iSelectedItem = mspnVotingTicket.getSelectedItemPosition();
				if(validData(iSelectedItem) == false)
				{
					return;
				}

				// Turns the spinner position into a list index, for example position 2 to index 1,
				// the second VoteInfo.
				miSelectedVoteInfoPosition = (iSelectedItem - 1);
				VoteInfo voteInfo = malistVoteInfo.get(miSelectedVoteInfoPosition);

				msTicketTitle = getString(R.string.fan_point_vote_info, voteInfo.getName());
				msTicketPoint = getString(R.string.my_point_info_my_points, Long.toString(voteInfo.getPoint()));

				Log.d(TAG, "msTicketPoint : " + msTicketPoint);

				// The exchange itself does not start here. It starts only from
				// exchangeClickListener when the user presses the exchange button of this dialog.
				AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this
												, getString(R.string.alert_question_fan_point, msTicketTitle, msTicketPoint)
												, getString(R.string.alert_exchange), exchangeClickListener
												, getString(R.string.alert_cancel), null);

				
				break;
			}
				
			case R.id.imgFanPointBanner:
				OSUtil.runFanPointApp(ChargeFanpointActivity.this);
				break;
			}
		}
	};

	private DialogInterface.OnClickListener exchangeClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The list may have been replaced by a later user info response while the dialog was
			// open. The stored index is checked again against the current size before use.
			if(malistVoteInfo.size() <= miSelectedVoteInfoPosition)
			{
				return;
			}

			// Exchange 프로세스 시작....
			VoteInfo voteInfo = malistVoteInfo.get(miSelectedVoteInfoPosition);
			connectExchangePoint(voteInfo.getNum());
		}
	};

	@Override
	@JavascriptInterface
	public void showMypoint(String myPoint, String usablePoint)
	{
		// JavaScript interface methods are called off the UI thread, so the view changes and the
		// next request are posted to the WebView's thread.
		mwebview.post(new Runnable()
		{
			@Override
			public void run()
			{
				getSupportActionBar().show();
				mlayoutWebView.setVisibility(View.GONE);

				// Runs again after sign-up in the page, so the flow goes on through login and the
				// user info load as if the account had existed.
				loginFanPoint();
			}
		});
	}
	
	@JavascriptInterface
	public void closeWebview()
	{
		mwebview.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Lets the page close the whole activity, not just the web layout.
				finish();
			}
		});
	}

	private ResponseCallback<GetUserInfoResponse> mFanpointResponseCheckSignup = new ResponseCallback<GetUserInfoResponse>()
	{
		@Override
		public void onFailure()
		{
			Log.d(TAG, "mFanpointResponseCheckSignup. failure");
			AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
			finish();
		}

		@Override
		public void onResponse(GetUserInfoResponse response)
		{
			if(response == null)
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
				finish();
				return;
			}

			int code = response.getCode();

			Log.d(TAG, "mFanpointResponseCheckSignup. code : " + code);

			// A result of 10200 means the lookup found no Fanpoint account, so sign-up is opened
			// in the WebView. A result of 0 means the account exists and goes to login. Any other
			// code shows the server message and closes the screen.
			if(code == 10200)
			{
				// 해당 내역 없을 때 발생하므로, 가입을 진행해야 한다.
				signupFanPoint();
			}
			else if(code == 0)
			{
				loginFanPoint();
			}
			else
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
				finish();
			}
		}
	};

	private ResponseCallback<LoginResponse> mFanpointResponseLogin = new ResponseCallback<LoginResponse>()
	{
		@Override
		public void onFailure()
		{
			Log.d(TAG, "mFanpointResponseLogin. failure");
			AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
			finish();
		}

		@Override
		public void onResponse(LoginResponse response)
		{
			if(response == null)
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
				finish();
				return;
			}

			int code = response.getCode();

			Log.d(TAG, "mFanpointResponseLogin. code : " + code);

			// Only code 0 goes on to load the vote tickets. Every failure path in these callbacks
			// shows a message and finishes the activity.
			if(code == 0)
			{
				getFanPointUserInfo();
			}
			else
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
				finish();
			}
		}
	};

	private ResponseCallback<GetUserInfoResponse> mFanpointResponseUserInfo = new ResponseCallback<GetUserInfoResponse>()
	{
		@Override
		public void onFailure()
		{
			Log.d(TAG, "mFanpointResponseUserInfo. failure");
			AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
			finish();
		}

		@Override
		public void onResponse(GetUserInfoResponse response)
		{
			if(response == null)
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, R.string.alert_error_unknown_error_occurred);
				finish();
				return;
			}

			int code = response.getCode();

			Log.d(TAG, "mFanpointResponseUserInfo. code : " + code);

			if(code == 0)
			{
				// May be null or empty. The spinner then holds only the placeholder, and validData
				// rejects any exchange.
				malistVoteInfo = response.getVoteInfos();
				malistVoteString.clear();

				miSelectedVoteInfoPosition = 0;
				// The placeholder is always added first, which is why the spinner positions run
				// one ahead of the list indexes.
				malistVoteString.add(getString(R.string.fan_point_select_voting_ticket));

				if(malistVoteInfo != null && malistVoteInfo.size() > 0)
				{
					for(int i = 0, iCount = malistVoteInfo.size() ; i < iCount ; i++)
					{
						VoteInfo voteInfo = malistVoteInfo.get(i);
						// Each entry is the ticket name text plus its point text, built from the
						// same string resources as the confirmation dialog.
						malistVoteString.add(getString(R.string.fan_point_vote_info, voteInfo.getName()) + " " + getString(R.string.my_point_info_my_points, Long.toString(voteInfo.getPoint())));
					}
				}

				// A new adapter is built on each reload, including the one that follows a
				// successful exchange.
				madtSpinner = new ArrayAdapter<String>(ChargeFanpointActivity.this, R.layout.view_spinner, malistVoteString);
				mspnVotingTicket.setAdapter(madtSpinner);

				// The app server balance is fetched only after the Fanpoint ticket list has
				// loaded.
				connectMe();
			}
			else
			{
				AlertDialogManager.showToast(ChargeFanpointActivity.this, response.getMessage());
				finish();
			}
		}
	};

	private ResponseCallback<LogoutResponse> mFanpointResponseLogout = new ResponseCallback<LogoutResponse>()
	{
		@Override
		public void onResponse(LogoutResponse response)
		{
		}

		@Override
		public void onFailure()
		{
		}
	};

	/**
	 * 팬포인트에 가입 여부를 체크한다.
	 */
	private void checkSignupFanPoint()
	{
		GetUserInfoRequest request = new GetUserInfoRequest();
		request.setEmail(msUserEmail);
		request.setPhone(msUserPhoneNumber);
		request.setCountryCode(msUserCountryCodeString);

		FanpointOpenApi api = FanpointOpenApi.getInstance();
		api.setListener(null);
		api.getUserInfo(request, mFanpointResponseCheckSignup);
	}

	/**
	 * 가입 처리를 진행한다.
	 */
	private void signupFanPoint()
	{
		// mwebview becomes null only in the delayed task scheduled by onDestroy.
		if(mwebview == null)
		{
			AlertDialogManager.showAlertDialog(this, R.string.alert_error_unknown_error_occurred);
			return;
		}

		// The action bar is hidden while the sign-up page fills the screen. showMypoint shows it
		// again.
		getSupportActionBar().hide();
		mlayoutWebView.setVisibility(View.VISIBLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		FanpointOpenApi.getInstance().signUp(mwebview, msUserEmail, msUserPhoneNumber, msUserCountryCodeString);
	}

	private void loginFanPoint()
	{
		LoginRequest request = new LoginRequest();
		request.setEmail(msUserEmail);

		FanpointOpenApi api = FanpointOpenApi.getInstance();
		api.setListener(null);
		api.login(request, mFanpointResponseLogin);
	}

	private void getFanPointUserInfo()
	{
		GetUserInfoRequest request = new GetUserInfoRequest();
		request.setEmail(msUserEmail);
		request.setPhone(msUserPhoneNumber);
		request.setCountryCode(msUserCountryCodeString);

		FanpointOpenApi api = FanpointOpenApi.getInstance();
		api.setListener(null);
		api.getUserInfo(request, mFanpointResponseUserInfo);
	}

	private boolean validData(int selectedPosition)
	{
		if(malistVoteInfo == null || malistVoteInfo.size() == 0)
		{
			// There is no vote list.
			AlertDialogManager.showAlertDialog(this, R.string.alert_error_empty_list);
			return false;
		}

		// Valid positions run from 1 to the list size. With 3 tickets, positions 1, 2 and 3 pass,
		// and position 0, the placeholder, fails.
		if(0 < selectedPosition && selectedPosition <= malistVoteInfo.size())
		{
		}
		else
		{
			// You have to select voting list.
			AlertDialogManager.showAlertDialog(this, R.string.alert_error_no_selected_item);
			return false;
		}

		return true;
	}

	private void connectMe()
	{
		HttpApi.me(ChargeFanpointActivity.this, mResponseMeOkConnectListener);
	}

	private void connectExchangePoint(long num)
	{
		// 선택한 투표권 번호와 사용자 이메일로 교환을 요청한다.
		HttpApi.exchangeFanpoint(ChargeFanpointActivity.this, num, msUserEmail, mResponseExchangePointOkConnectListener);
	}

	private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// Expects the balance as the string "Point" inside the "data" object. A missing
				// key throws and shows the generic error dialog.
				JSONObject json = response.getJSONObject("data");
				String myPoints = json.getString("Point");

				mfragFanpointInfo.setMyPoints(myPoints);
			}
			catch(Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargeFanpointActivity.this, e);
			}
		}
	};

	private DefaultHttpApi.ResponseSuccessListener mResponseExchangePointOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				AlertDialogManager.showAlertDialog(ChargeFanpointActivity.this, getString(R.string.alert_fan_point_exchange_success, msTicketTitle, msTicketPoint));
				// Reloads the ticket list, which also fetches the balance again through connectMe.
				getFanPointUserInfo();
			}
			catch(Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(ChargeFanpointActivity.this, e);
			}
		}
	};
}
