/*
 * Shows one candidate's details and lets the user vote for them. onCreate reads the candidate and
 * the tab name/type arrays from the launching intent, fills the views and starts loading a banner
 * ad. onResume calls the "me" API on every return to the foreground, and its response fills the
 * point fragment and the vote notice. Tapping the vote area checks the saved login and phone-auth
 * values before calling the vote API; a successful vote refreshes the counts and offers to vote
 * again. The award type picks both the tab name shown and which remaining-vote key is read from
 * each response.
 */
package com.belvifen.smaglobal.vote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.browser.WebViewActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.charge.MyPointInfoFragment;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.ColorUtil;
import com.belvifen.smaglobal.utils.ImageUtil;
import com.belvifen.smaglobal.utils.StringUtil;
import com.belvifen.smaglobal.view.TextViewEx;

import org.json.JSONObject;

public class VoteDetailActivity extends BaseActivity {

    private static final String TAG = "VoteDetailActivity";

    /**
     * Keys the launcher must use. onCreate reads int extras with a default of 0 and string extras
     * as null when they are absent.
     */
    public static final String INTENT_EXTRA_CANDIDATE_ID = "candidateID";
    public static final String INTENT_EXTRA_SORT = "sort";
    public static final String INTENT_EXTRA_NAME = "name";
    public static final String INTENT_EXTRA_TITLE = "title";
    public static final String INTENT_EXTRA_AGE = "age";
    public static final String INTENT_EXTRA_BODY_INFO = "bodyInfo";
    public static final String INTENT_EXTRA_RANK = "rank";
    public static final String INTENT_EXTRA_SORT_TYPE = "sortType";
    public static final String INTENT_EXTRA_SEASON_TYPE = "seasonType";
    public static final String INTENT_EXTRA_AWARD_TYPE = "awardType";
    public static final String INTENT_EXTRA_VOTE_PERCENT = "votePercent";
    public static final String INTENT_EXTRA_IMG_URL = "imgUrl";


    private int miSortType;
    /**
     * Matched against marrTabTypes to pick the tab name and to build the RemainVoteCount key, and
     * sent with each vote request.
     */
    private String msAwardType;
    private String msSeasonType;

    private int miCandidateId;
    /**
     * Appended to the profile URL when the profile button is tapped.
     */
    private int miSort;
    private String msName;
    private String msTitle;
    private String msAge;
    private String msBodyInfo;

    private ImageView mimgRank;
    private TextView mtxtSeasonTitle;
    private TextView mtxtCandidateTitle;
    private TextView mtxtCandidateSubTitle;
    private TextView mtxtCandidateName;
    private TextView mtxtCandidateInfo;
    private TextViewEx mtxtVotingTimes;
    private ImageView mimgCandidateThumb;
    private ImageView mimgBanner;

    /**
     * Shows points and remaining votes; both success listeners update it with setValue.
     */
    private MyPointInfoFragment mfragMyPointInfo;

    private AdView mAdView;
    private AdRequest mAdRequest;

    /**
     * Parallel arrays: index i in the names matches index i in the types.
     */
    private String[] marrTabNames;
    private String[] marrTabTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vote_detail);

        setTopBar(getString(R.string.title_vote_detail), ICON_TYPE.BACK, ICON_TYPE.CUSTOMER_CENTER);

        BaseApplication.sendAnalyticsWithActivityName("VoteDetailActivity"); // Google Analytics 호출.

        // Loading the ad starts here. mAdListener then shows either the ad or the fallback banner
        // image.
        mAdView = findViewById(R.id.adView);
        mAdRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(mAdListener);
        mAdView.loadAd(mAdRequest);

        mfragMyPointInfo = (MyPointInfoFragment)getSupportFragmentManager().findFragmentById(R.id.fragMyPointInfo);

        mimgRank = findViewById(R.id.imgRank);
        mtxtSeasonTitle = findViewById(R.id.txtSeasonTitle);
        mtxtCandidateName = findViewById(R.id.txtCandidateName);
        mtxtCandidateTitle = findViewById(R.id.txtCandidateTitle);
        mtxtCandidateSubTitle = findViewById(R.id.txtCandidateSubTitle);
        mtxtCandidateInfo = findViewById(R.id.txtCandidateInfo);
        mtxtVotingTimes = findViewById(R.id.txtVotingTimes);
        mimgCandidateThumb = findViewById(R.id.imgCandidateThumb);

        mimgBanner = findViewById(R.id.imgBanner);
        // The banner is shown only after the ad fails to load, and it opens the web home page.
        mimgBanner.setOnClickListener(mClickListener);

        findViewById(R.id.layoutVoteUseDetail).setOnClickListener(mClickListener); // Vote Use Detail
        findViewById(R.id.btnViewProfile).setOnClickListener(mClickListener); // View Profile

        // The candidate ID keys the thumbnail image and the vote request.
        miCandidateId = getIntent().getIntExtra(INTENT_EXTRA_CANDIDATE_ID, 0);
        miSort = getIntent().getIntExtra(INTENT_EXTRA_SORT, 0);
        msName = getIntent().getStringExtra(INTENT_EXTRA_NAME);
        msTitle = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
        msAge = getIntent().getStringExtra(INTENT_EXTRA_AGE);
        msBodyInfo = getIntent().getStringExtra(INTENT_EXTRA_BODY_INFO);
        miSortType = getIntent().getIntExtra(INTENT_EXTRA_SORT_TYPE, 0);
        msAwardType = getIntent().getStringExtra(INTENT_EXTRA_AWARD_TYPE);
        msSeasonType = getIntent().getStringExtra(INTENT_EXTRA_SEASON_TYPE);
        String msImgUrl = getIntent().getStringExtra(INTENT_EXTRA_IMG_URL);

        // Both arrays are used below without a null check, so the launching intent has to carry
        // "CandidateTabName" and "CandidateTabType".
        marrTabNames = getIntent().getStringArrayExtra("CandidateTabName");
        marrTabTypes = getIntent().getStringArrayExtra("CandidateTabType");

        // Falls back to the first tab when the award type is not found
        int awardIndex = 0;
        // A null award type never equals an entry, so it also falls back to index 0. For example,
        // types {"a","b"} with award "b" give index 1.
        for(int i = 0; i < marrTabTypes.length; i++) {
            if(marrTabTypes[i].equals(msAwardType)) {
                awardIndex = i;
                break;
            }
        }
        // marrTabNames needs more than awardIndex entries. With an empty types array the index
        // stays 0, so the names array still needs one entry.
        String msAwardTypeName = marrTabNames[awardIndex];

        // Vote Season Title Top
        mtxtSeasonTitle.setText(getString(R.string.vote_detail_sub_title_award_type, msAwardTypeName));

        mtxtCandidateName.setText(msName);
        mtxtCandidateTitle.setText(msTitle);

        mtxtCandidateInfo.setText(getString(R.string.vote_candidate_detail_info, StringUtil.evl(msAge), StringUtil.evl(msBodyInfo)));

        ColorUtil.setBackgroundColorByResource(this, mimgRank, R.color.color_symbol);

        ImageUtil.setCandidateImage(this, msImgUrl, miCandidateId, mimgCandidateThumb);

        // Shows zero counts until the "me" response replaces them with the server's maximum vote
        // count and vote price.
        mtxtVotingTimes.setHtmlText(getString(R.string.vote_detail_notice_content, "0", "0"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, so points and remaining votes refresh after the user comes back
        // from another screen.
        connectMe();
    }

    private void connectMe() {
        HttpApi.me(this, mResponseMeOkConnectListener);
    }

    /**
     * Called from the vote-area tap and from the continue-vote dialog. The result goes to the vote
     * success or vote error listener below.
     */
    private void connectVote() {
        HttpApi.vote(this, miCandidateId, msAwardType, msSeasonType, mResponseVoteOkConnectListener, mResponseVoteErrorConnectListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                // 배너 광고
                case R.id.imgBanner:
                    Intent browserIntent = new Intent(VoteDetailActivity.this, WebBrowserActivity.class);
                    browserIntent.putExtra("url", StaticUrls.WEB_HOME);
                    startActivity(browserIntent);
                    break;

                // Vote Use Detail
                case R.id.layoutVoteUseDetail:
                    // An absent access token reads as "" and is treated as logged out.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VoteDetailActivity.this);
                    String msAccessToken = sharedPreferences.getString("com.belvifen.smaglobal.AccessToken", "");
                    String msIsPhoneNumberAuth = sharedPreferences.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");

                    if("".equals(msAccessToken)) { // 로그인이 필요합니다.(O/X)
                        // Confirm runs the login listener; cancel has no listener and only closes
                        // the dialog.
                        AlertDialogManager.showAlertDialog(VoteDetailActivity.this, R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(VoteDetailActivity.this), R.string.alert_cancel, null);
                        return;
                    }
                    // The flag is upper-cased before the comparison, so "y" also passes. An absent
                    // value reads as "" and fails.
                    if(!"Y".equals(msIsPhoneNumberAuth.toUpperCase())) { // 회원인증 이후 이용가능합니다.(O/X)
                        AlertDialogManager.showAlertDialog(VoteDetailActivity.this, R.string.alert_need_phone_auth, R.string.alert_confirm, AlertDialogListener.phoneAuthClickListener(VoteDetailActivity.this), R.string.alert_cancel, null);
                        return;
                    }

                    connectVote();
                    break;

                // View Profile
                case R.id.btnViewProfile:
                    Intent webViewIntent = new Intent(VoteDetailActivity.this, WebViewActivity.class);
                    webViewIntent.putExtra("title", getString(R.string.vote_see_profile));
                    // The profile URL is the base plus miSort in decimal, so sort 12 appends "12".
                    // The candidate ID is not part of it.
                    webViewIntent.putExtra("url", StaticUrls.WEB_VIEW_PROFILE
                            + Integer.toString(miSort));
                    startActivity(webViewIntent);
                    break;
            }
        }
    };

    /**
     * The fallback banner becomes visible only when the ad fails. When the ad loads, it fades in
     * over 500 ms while the banner fades out and is then removed from the layout.
     */
    private AdListener mAdListener = new AdListener() {

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int error) {
            mimgBanner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLoaded() {
            // The ad view is made visible first so that its fade to full opacity can be seen.
            mAdView.setVisibility(View.VISIBLE);
            mAdView.animate()
                    .alpha(1.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });

            mimgBanner.animate()
                    .alpha(0.0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // GONE is set only after the fade, so the banner stops taking space
                            // and taps once it is invisible.
                            mimgBanner.setVisibility(View.GONE);
                        }
                    });
        }
    };

    /**
     * 서버에 대한 응답형태 처리
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A missing "data" or "Point" throws and ends in the error dialog. MaxiumVoteCount
                // and VotePrice fall back to "0".
                JSONObject data = response.getJSONObject("data");
                String msPoint = data.getString("Point");
                String msMaxVotingTimes = data.optString("MaxiumVoteCount", "0");
                String msPerVoteCount = data.optString("VotePrice", "0");
                String msRemainVoteCount = "0";
                // The key is "RemainVoteCount" plus the upper-cased award type, so type "best"
                // reads "RemainVoteCountBEST". An award type that is not among the tabs leaves
                // "0". A missing key throws.
                for(int i = 0; i < marrTabTypes.length; i++) {
                    if(marrTabTypes[i].equals(msAwardType)) {
                        msRemainVoteCount = data.getString("RemainVoteCount" + marrTabTypes[i].toUpperCase());
                        break;
                    }
                }

                mfragMyPointInfo.setValue(msPoint, msRemainVoteCount);
                // Replaces the zero counts set in onCreate with the server values.
                mtxtVotingTimes.setHtmlText(getString(R.string.vote_detail_notice_content, msMaxVotingTimes, msPerVoteCount));
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(VoteDetailActivity.this, e);
            }
        }
    };

    /**
     * 서버에 대한 응답형태 처리
     */
    private DefaultHttpApi.ResponseSuccessListener mResponseVoteOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject data = response.getJSONObject("data");
                String message = data.getString("message");
                // The inner "data" value is a JSON string, not an object, so it is parsed again
                // below.
                String msData = data.getString("data");

                JSONObject remainData = new JSONObject(msData);

                String msPoint = remainData.getString("Point");
                String msRemainVoteCount = "0";
                for(int i = 0; i < marrTabTypes.length; i++) {
                    if(marrTabTypes[i].equals(msAwardType)) {
                        // This uses the same key rule as the "me" response: "RemainVoteCount" plus
                        // the upper-cased award type.
                        msRemainVoteCount = remainData.getString("RemainVoteCount" + marrTabTypes[i].toUpperCase());
                        break;
                    }
                }



                mfragMyPointInfo.setValue(msPoint, msRemainVoteCount);

                // Shows the server message with a continue button that sends another vote for the
                // same candidate.
                AlertDialogManager.showAlertDialog(VoteDetailActivity.this, message, getString(R.string.alert_continue_vote), mContinueVoteClickListener, getString(R.string.alert_cancel), null);

            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(VoteDetailActivity.this, e);
            }
        }
    };

    /**
     * 서버에 대한 오류 처리 리스너
     */
    private DefaultHttpApi.ResponseErrorListener mResponseVoteErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {

        @Override
        public void onErrorResponse(JSONObject response) {
            try {
                String message = response.optString("message");
                // A response without "mode" gives -1 and takes the plain-message branch.
                int status = response.optInt("mode", -1); // 에러코드

                // For mode 5015, confirm returns RESULT_OK to the caller and closes this screen;
                // cancel leaves it open.
                if(status == 5015) {
                    AlertDialogManager.showAlertDialog(VoteDetailActivity.this, message, getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, getString(R.string.alert_cancel), null);
                } else {
                    // All other modes only show the server message.
                    AlertDialogManager.showAlertDialog(VoteDetailActivity.this, message);
                }
            } catch(Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(VoteDetailActivity.this, e);
            }
        }
    };

    /**
     * Voting again reuses the candidate, award type and season type already held by the activity.
     */
    private DialogInterface.OnClickListener mContinueVoteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            connectVote();
        }
    };
}
