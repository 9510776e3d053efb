/*
 * Splash screen that shows the intro image and prepares app state. It performs a one-time and an
 * optional logout, and subscribes to a push topic chosen by device language. It then chains two
 * network calls: connectConfig leads to the config listener, which parses the server settings into
 * member fields. The config listener either stops at a server-check or upgrade dialog, or calls
 * connectWinner. The winner listener stores the winner data and schedules MoveMainHandler for 1.5
 * seconds later, which opens TabsActivity with every field as an extra and closes this screen.
 * Message text and type from a tapped push are kept from the launch intent, or from onNewIntent,
 * and forwarded unchanged.
 */
package com.belvifen.smaglobal.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.settings.MyPageActivity;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.LocaleUtil;
import com.belvifen.smaglobal.utils.OSUtil;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {

    private static final String TAG = "IntroActivity";

    /**
     * Keys under which the parsed config pieces are handed to TabsActivity as JSON strings or
     * string arrays.
     */
    public static final String INTENT_EXTRA_NOTI_INFO = "NotiInfo";
    public static final String INTENT_EXTRA_SNS_LINK = "SNSLink";
    public static final String INTENT_EXTRA_SEASON_INFO = "SeasonInfo";
    public static final String INTENT_EXTRA_WINNER_INFO = "WinnerInfo";
    public static final String INTENT_EXTRA_PERIOD_INFO = "PeriodInfo";
    public static final String INTENT_EXTRA_HEAD_LINE = "HeadLine";
    public static final String INTENT_EXTRA_CANDIDATE_TAB_TYPE = "CandidateTabType";
    public static final String INTENT_EXTRA_CANDIDATE_TAB_NAME = "CandidateTabName";

    private ImageView mimgIntro;

    private SharedPreferences mpref            = null;
    /**
     * URL saved in preferences for the intro image last downloaded; compared in the config
     * response with the server's current URL.
     */
    private String            msIntroImageUrl  = null;
    private String            msPackageName    = null;
    /**
     * The mjsonObject fields are filled in the config and winner responses and read only when
     * MoveMainHandler fires.
     */
    private JSONObject        mjsonObjectNoti  = null;
    private JSONObject        mjsonObjectHeadLine = null;
    private JSONObject        mjsonObjectSeason = null;
    private JSONObject        mjsonObjectSNSLink = null;
    private JSONObject        mjsonObjectPeriod = null;
    private JSONObject        mjsonObjectWinner  = null;
    /**
     * Push message and type forwarded from a tapped notification; null when the app was launched
     * normally.
     */
    private String            msMsg            = null;
    private String            msType           = null;

    /**
     * Created lazily in the winner response; null until then, which onBackPressed checks.
     */
    private MoveMainHandler handlerMoveMain = null;

    /**
     * Parallel arrays: index i of both comes from the same AwardType entry; they stay null when
     * the server sends an empty AwardType array.
     */
    private String[] marrCandidateTabName;
    private String[] marrCandidateTabType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 풀스크린 모드로 전환 시 상태바를 제거합니다.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_intro);

        setShowTopBar(false);

        MobileAds.initialize(this, getString(R.string.key_admob_app_id));

        mimgIntro = (ImageView) findViewById(R.id.imgIntro);

        BaseApplication.sendAnalyticsWithActivityName("IntroActivity");

        mpref = PreferenceManager.getDefaultSharedPreferences(IntroActivity.this);
        msIntroImageUrl = mpref.getString("com.belvifen.smaglobal.IntroImageUrl", "");

        // A non-empty saved URL means a downloaded file named img_intro_bg is expected; if opening
        // or decoding it throws, the bundled drawable is shown instead.
        if (!"".equals(msIntroImageUrl)) {
            try (FileInputStream fis = openFileInput("img_intro_bg")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests full 32-bit colour for the decoded intro bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeStream(fis, null, options);
                mimgIntro.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
                mimgIntro.setImageResource(R.drawable.img_intro_bg);
            }
        } else {
            mimgIntro.setImageResource(R.drawable.img_intro_bg);
        }

        // SMA2019 플래그가 없으면 한 번 로그아웃
        if (!mpref.getBoolean("com.belvifen.smaglobal.SMA2019", false)) {
            // The flag's default is false, so fresh installs also pass through this logout once;
            // apply then stores true so later launches skip it.
            MyPageActivity.logout(IntroActivity.this);
            SharedPreferences.Editor prefEd = mpref.edit();
            prefEd.putBoolean("com.belvifen.smaglobal.SMA2019", true);
            prefEd.apply();
        }

        // AutoLogin defaults to true; when the user has turned it off, the session is cleared on
        // every launch.
        if (!mpref.getBoolean("com.belvifen.smaglobal.AutoLogin", true)) {
            MyPageActivity.logout(IntroActivity.this);
        }

        // Topic choice: language "ko" gives subAndroidKo; "zh" with a locale string containing
        // zh_CN in any case gives subAndroidZhCn, other Chinese locales give subAndroidZhOther;
        // every other language gives subAndroidEn.
        String sLanguageCode = LocaleUtil.getLanguage().toUpperCase();
        if ("KO".equals(sLanguageCode)) {
            FirebaseMessaging.getInstance().subscribeToTopic("subAndroidKo");
        } else if ("ZH".equals(sLanguageCode)) {
            if (LocaleUtil.getLocale().toUpperCase().contains("ZH_CN")) {
                FirebaseMessaging.getInstance().subscribeToTopic("subAndroidZhCn");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("subAndroidZhOther");
            }
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("subAndroidEn");
        }

        String userCode = mpref.getString("com.belvifen.smaglobal.UserCode", "");
        // The Crashlytics user id is set only when a user code is stored, so reports from
        // logged-out users carry no id.
        if (!"".equals(userCode)) {
            Crashlytics.setUserIdentifier(userCode);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // These literal keys match the extras written by MyFirebaseMessagingService and copied
            // by RunAfterSelectedNotiService.
            msMsg = intent.getStringExtra("IntentExtraMsg");
            msType = intent.getStringExtra("IntentExtraType");
        }

        // Starts the network chain; navigation to the tabs happens only if both the config and
        // winner calls succeed.
        connectConfig();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            msMsg = intent.getStringExtra("IntentExtraMsg");
            msType = intent.getStringExtra("IntentExtraType");
        }
    }

    @Override
    public void onBackPressed() {
        if (handlerMoveMain != null) {
            // Cancels the pending navigation (message what 0) so leaving the splash does not open
            // the tabs afterwards; nothing is pending if the winner response has not arrived.
            handlerMoveMain.removeMessages(0);
        }
        super.onBackPressed();
    }

    private class MoveMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every config-derived field is serialised with toString here, so it runs only after
            // both responses have filled them in.
            Intent i = new Intent(IntroActivity.this, TabsActivity.class);
            i.putExtra(INTENT_EXTRA_NOTI_INFO, mjsonObjectNoti.toString());
            i.putExtra(INTENT_EXTRA_WINNER_INFO, mjsonObjectWinner.toString());
            i.putExtra(INTENT_EXTRA_PERIOD_INFO, mjsonObjectPeriod.toString());
            i.putExtra(INTENT_EXTRA_HEAD_LINE, mjsonObjectHeadLine.toString());
            i.putExtra(INTENT_EXTRA_SNS_LINK, mjsonObjectSNSLink.toString());
            i.putExtra(INTENT_EXTRA_SEASON_INFO, mjsonObjectSeason.toString());
            i.putExtra(INTENT_EXTRA_CANDIDATE_TAB_NAME, marrCandidateTabName);
            i.putExtra(INTENT_EXTRA_CANDIDATE_TAB_TYPE, marrCandidateTabType);
            i.putExtra("IntentExtraMsg", msMsg);
            i.putExtra("IntentExtraType", msType);
            startActivity(i);
            // Finishing the splash keeps Back in the tabs from returning to it.
            finish();
        }
    }

    /**
     * 앱의 최신버전 확인을 위해 패키지 이름을 얻어오고, 최신 메인 이미지 URL을 얻어온다.
     */
    DefaultHttpApi.ResponseSuccessListener mResponseConfigOkConnectListener =
            new DefaultHttpApi.ResponseSuccessListener() {
                // Each getJSONObject or getString on a required key throws when that key is
                // missing, which ends in the unknown-error dialog and stops the chain before
                // connectWinner.
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject data = response.getJSONObject("data");

                        JSONObject jsonObjectVersion = data.getJSONObject("Version");
                        String sVersionAndroid = jsonObjectVersion.getString("Version_Android");

                        JSONObject jsonObjectPackageName = data.getJSONObject("PackageName");
                        msPackageName = jsonObjectPackageName.getString(
                                "PackageName_Android");

                        // The upgrade and server-check flags are compared as "Y", case ignored,
                        // further down.
                        String sIsUpgradeAndroid = data.getString("IsUpgrade_Android");

                        JSONObject jsonObjectUpgradeMessage = data.getJSONObject("UpgradeMessage");
                        String sUpgradeMessageAndroid =
                                jsonObjectUpgradeMessage.getString("UpgradeMessage_Android");

                        String sIsServerCheckAndroid = data.getString("IsServerCheck_Android");

                        JSONObject jsonObjectServerCheckMessage = data.getJSONObject("ServerCheckMessage");
                        String sServerCheckMessageAndroid =
                                jsonObjectServerCheckMessage.getString("ServerCheckMessage_Android");

                        JSONObject jsonObjectIsCharge = data.getJSONObject("IsCharge");
                        String sIsChargeAndroid =
                                jsonObjectIsCharge.getString("IsCharge_Android");

                        // The image objects are read with optJSONObject, so a missing one becomes
                        // an empty URL instead of an error.
                        JSONObject jsonObjectIntro = data.optJSONObject("Image_Intro");
                        String sImageIntroAndroid = jsonObjectIntro != null ?
                                jsonObjectIntro.getString("Image_Intro_Android") : "";
                        if (sImageIntroAndroid == null) {
                            sImageIntroAndroid = "";
                        }

                        // A changed URL, even a change to "", triggers downloadFile with the
                        // target file name and the preference key for that URL; equal URLs skip
                        // the download, e.g. both "" means nothing is fetched.
                        if (!msIntroImageUrl.equals(sImageIntroAndroid)) {
                            BaseApplication.downloadFile(sImageIntroAndroid,
                                    "img_intro_bg", "com.belvifen.smaglobal.IntroImageUrl");
                        }

                        String sHomeImageUrl = mpref.getString("com.belvifen.smaglobal.HomeImageUrl", "");

                        JSONObject jsonObjectMain = data.optJSONObject("Image_Main");
                        String sImageMainAndroid = jsonObjectMain != null ?
                                jsonObjectMain.getString("Image_Main_Android") : "";
                        if (sImageMainAndroid == null) {
                            sImageMainAndroid = "";
                        }

                        // The home background is handled the same way, using file img_home_bg and
                        // the HomeImageUrl key.
                        if (!sHomeImageUrl.equals(sImageMainAndroid)) {
                            BaseApplication.downloadFile(sImageMainAndroid,
                                    "img_home_bg", "com.belvifen.smaglobal.HomeImageUrl");
                        }

                        String sHomeLogoImageUrl = mpref.getString("com.belvifen.smaglobal.HomeLogoImageUrl", "");

                        JSONObject jsonObjectLogo = data.optJSONObject("Image_Main_Logo");
                        String sLogoImageMainAndroid = jsonObjectLogo != null ?
                                jsonObjectLogo.getString("Image_Main_Logo_Android") : "";
                        if (sLogoImageMainAndroid == null) {
                            sLogoImageMainAndroid = "";
                        }

                        // The home logo is handled the same way, using file img_home_logo and the
                        // HomeLogoImageUrl key.
                        if (!sHomeLogoImageUrl.equals(sLogoImageMainAndroid)) {
                            BaseApplication.downloadFile(sLogoImageMainAndroid,
                                    "img_home_logo", "com.belvifen.smaglobal.HomeLogoImageUrl");
                        }

                        JSONArray jsonArrayAwardType = data.getJSONArray("AwardType");
                        if (jsonArrayAwardType != null && jsonArrayAwardType.length() > 0) {
                            int nCnt = jsonArrayAwardType.length();
                            // Both arrays are sized from the server list, e.g. three AwardType
                            // entries give three tab names and three tab types.
                            marrCandidateTabName = new String[nCnt];
                            marrCandidateTabType = new String[nCnt];
                            for (int i = 0; i < nCnt; i++) {
                                JSONObject jsonObjectAwardType = jsonArrayAwardType.getJSONObject(i);
                                marrCandidateTabName[i] = jsonObjectAwardType.getString("Title");
                                marrCandidateTabType[i] = jsonObjectAwardType.getString("Type");
                            }
                        }

                        // The notice fields are renamed for TabsActivity: the IsNoti_Android,
                        // NotiMessage_Android, IsNotiURL_Android and NotiURL_Android values become
                        // IsNoti, Msg, IsNoti_URL and Noti_URL.
                        mjsonObjectNoti = new JSONObject();
                        JSONObject jsonObjectIsNoti = data.getJSONObject("IsNoti");
                        mjsonObjectNoti.put("IsNoti",
                                jsonObjectIsNoti.getString("IsNoti_Android"));

                        JSONObject jsonObjectNotiMsg = data.getJSONObject("NotiMessage");
                        mjsonObjectNoti.put("Msg",
                                jsonObjectNotiMsg.getString("NotiMessage_Android"));

                        JSONObject jsonObjectIsNotiUrl = data.getJSONObject("IsNotiURL");
                        mjsonObjectNoti.put("IsNoti_URL",
                                jsonObjectIsNotiUrl.getString("IsNotiURL_Android"));

                        JSONObject jsonObjectNotiUrl = data.getJSONObject("NotiURL");
                        mjsonObjectNoti.put("Noti_URL",
                                jsonObjectNotiUrl.getString("NotiURL_Android"));

                        // The headline message and path are stored as HeadLineMsg and HeadLineURL.
                        mjsonObjectHeadLine = new JSONObject();
                        JSONObject jsonObjectHeadLineMsg = data.getJSONObject("HeadLineMessage");
                        mjsonObjectHeadLine.put("HeadLineMsg",
                                jsonObjectHeadLineMsg.getString("HeadLineMessage_Android"));

                        JSONObject jsonObjectHeadLinePath = data.getJSONObject("HeadLinePath");
                        mjsonObjectHeadLine.put("HeadLineURL",
                                jsonObjectHeadLinePath.getString("HeadLinePath_Android"));

                        // The five link URLs are copied under their own key names.
                        mjsonObjectSNSLink = new JSONObject();
                        mjsonObjectSNSLink.put("URL1", data.getString("URL1"));
                        mjsonObjectSNSLink.put("URL2", data.getString("URL2"));
                        mjsonObjectSNSLink.put("URL3", data.getString("URL3"));
                        mjsonObjectSNSLink.put("URL4", data.getString("URL4"));
                        mjsonObjectSNSLink.put("URL5", data.getString("URL5"));

                        // The period start and end are passed on exactly as the server sent them.
                        mjsonObjectPeriod = new JSONObject();
                        mjsonObjectPeriod.put("StartDateTime",
                                data.getString("StartDateTime"));
                        mjsonObjectPeriod.put("EndDateTime",
                                data.getString("EndDateTime"));

                        // The season settings are renamed: Button_URL, IsShow_Button and
                        // Current_Season become ButtonURL, IsShowButton and CurrentSeason, and the
                        // Android title is added as ButtonTitle.
                        mjsonObjectSeason = new JSONObject();
                        mjsonObjectSeason.put("ButtonURL", data.getString("Button_URL"));
                        mjsonObjectSeason.put("IsShowButton", data.getString("IsShow_Button"));
                        mjsonObjectSeason.put("CurrentSeason", data.getString("Current_Season"));

                        JSONObject jsonObjectButtonTitle = data.getJSONObject("Button_Title");
                        mjsonObjectSeason.put("ButtonTitle",
                                jsonObjectButtonTitle.getString("Button_Title_Android"));

                        // The show-charge-button flag is added to the season settings as
                        // IsShowChargeButton.
                        mjsonObjectSeason.put("IsShowChargeButton",
                                data.getString("IsChargeShow_Button"));

                        // "Y" 값일 경우 서버 점검 중이므로 강제로 종료함
                        if ("Y".equals(sIsServerCheckAndroid.toUpperCase())) {
                            AlertDialogManager.showAlertDialog(IntroActivity.this, sServerCheckMessageAndroid,
                                    getString(R.string.alert_finish), AlertDialogListener.finishClickListener(IntroActivity.this));
                            return;
                        }

                        // Upgrade flag not "Y" (case ignored) or the server's version not above the app's: go on
                        if ("Y".equals(sIsUpgradeAndroid.toUpperCase()) && isNewVersion(sVersionAndroid)) {
                            // The upgrade dialog offers the market page for msPackageName or
                            // closing the app; this branch also never calls connectWinner.
                            AlertDialogManager.showAlertDialog(IntroActivity.this, sUpgradeMessageAndroid,
                                    getString(R.string.alert_confirm),
                                    AlertDialogListener.goMarketClickListener(IntroActivity.this, msPackageName),
                                    getString(R.string.alert_finish),
                                    AlertDialogListener.finishClickListener(IntroActivity.this));
                        } else {
                            // Only this branch continues to the winner list and then to the tabs.
                            connectWinner();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialogManager.unknownErrorAlertDialog(IntroActivity.this, e);
                    }
                }
            };

    /**
     * 수상자 명단을 가져온다
     */
    DefaultHttpApi.ResponseSuccessListener mResponseWinnerOkConnectListener =
            new DefaultHttpApi.ResponseSuccessListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A missing "code" throws and shows the error dialog, which stops
                        // navigation.
                        int nCode = response.getInt("code");
                        if (nCode == 204) { // 데이터가 없는 경우
                            // With code 204 an empty object is passed on, so TabsActivity receives
                            // "{}" rather than null.
                            mjsonObjectWinner = new JSONObject();
                        } else {
                            mjsonObjectWinner = response.getJSONObject("data");
                        }

                        if (handlerMoveMain == null) {
                            // The handler is reused if a second response arrives, and a new
                            // message is added without removing an earlier one.
                            handlerMoveMain = new MoveMainHandler();
                        }
                        // Keeps the splash visible for 1.5 seconds; what 0 is the value
                        // onBackPressed removes.
                        handlerMoveMain.sendEmptyMessageDelayed(0, 1500L);
                    } catch (Exception e) {
                        AlertDialogManager.unknownErrorAlertDialog(IntroActivity.this, e);
                    }
                }
            };

    /**
     * 앱 버전이 최신 버전보다 낮으면 true
     * 앱 버전이 최신 버전과 같거나 더 높으면 false
     * @param apiVersion String. 최신 버전
     * @return boolean
     */
    private boolean isNewVersion(String apiVersion) {
        // A null server version means no upgrade prompt.
        if (apiVersion == null) return false;

        String verThis = OSUtil.getAppVersion(IntroActivity.this);
        int result = compareVersions(verThis, apiVersion);

        // Negative means the installed version is older, e.g. installed "1.2.3" and server "1.3"
        // compare 2 with 3, giving true.
        return result < 0;
    }

    /**
     * Returns negative, zero or positive like compareTo. Each part is parsed as an int, so
     * "1.2.10" ranks above "1.2.9"; a non-numeric part such as "2b" throws NumberFormatException,
     * which the config listener turns into the error dialog.
     */
    private int compareVersions(String ver1, String ver2) {
        String[] vals1 = ver1.split("\\.");
        String[] vals2 = ver2.split("\\.");
        int nMin = Math.min(vals1.length, vals2.length);
        // compare each ordinal as a number up to the length of the shortest version string
        for (int i = 0; i < nMin; i++) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            if (diff != 0) {
                return diff;
            }
        }
        // the strings are equal or one string is a prefix of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
        return Integer.valueOf(vals1.length).compareTo(Integer.valueOf(vals2.length));
    }

    /**
     * config api를 호출합니다.
     */
    private void connectConfig() {
        // The response is handled by mResponseConfigOkConnectListener, which may in turn call
        // connectWinner.
        HttpApi.config(IntroActivity.this, mResponseConfigOkConnectListener);
    }

    /**
     * winner api를 호출합니다.
     */
    private void connectWinner() {
        // The response is handled by mResponseWinnerOkConnectListener, which schedules the move to
        // the tabs.
        HttpApi.winner(IntroActivity.this, mResponseWinnerOkConnectListener);
    }
}
