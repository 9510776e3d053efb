/*
 * Shows a grid of charge buttons chosen by the server, along with a banner or ad and a point-info
 * child fragment. onActivityCreated binds the views, the shared button list and the adapter. Each
 * onResume then reloads the ad. With a stored access token it fetches the user's points first and
 * then the button flags; without one it fetches only the flags and shows zero points. The flag
 * response rebuilds the list, sizes the grid and attaches the adapter. A tap passes login,
 * user-code and phone-auth checks, then either opens an activity or adds a tagged child fragment.
 */
package com.belvifen.smaglobal.charge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.browser.WebViewActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.LocaleUtil;
import com.belvifen.smaglobal.utils.OSUtil;
import com.belvifen.smaglobal.view.ExpandableHeightGridView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChargeFreeFragment extends Fragment {
    /**
     * Type codes stored in each GridButtonColumn.iType by the flag response and dispatched by
     * mItemClickListener's switch, so every value must stay distinct.
     */
    public static final int FREE_TYPE_SPECIAL = 1;
    public static final int FREE_TYPE_ATTENDANCE = 2;
    public static final int FREE_TYPE_BONUS = 3;
    public static final int FREE_TYPE_FANDOM = 4;
    public static final int FREE_TYPE_OK_CASHBAG = 5;
    public static final int FREE_TYPE_SIMPLE = 6;
    public static final int FREE_TYPE_MISSION = 7;
    public static final int FREE_TYPE_INAPP = 8;
    public static final int FREE_TYPE_CARD_POINT = 9;
    public static final int FREE_TYPE_FAN_POINT = 10;
    public static final int FREE_TYPE_DONATE = 11;
    public static final int FREE_TYPE_VIDEO = 12;
    public static final int FREE_TYPE_OK_CASHBAG_GIFT = 13;

    /**
     * Looked up in onActivityCreated; while it is null, setMyPoint only buffers values in msPoint
     * and msRemainVoteCount.
     */
    private MyPointInfoFragment mfragMyPointInfo;
    private ImageView mimgBanner;
    private NestedScrollView mscrContainer;
    private AdView mAdView;
    private AdRequest mAdRequest;
    private ExpandableHeightGridView gridButton;
    private GridButtonAdapter adapterGridButton;
    /**
     * The same list instance is handed to adapterGridButton, so the flag response refills it in
     * place and the adapter shows whatever it holds.
     */
    private ArrayList<GridButtonAdapter.GridButtonColumn> arrGridButton;

    /**
     * Read once in onActivityCreated and then reused for every tap; only the SPECIAL and
     * ATTENDANCE buttons consult it.
     */
    private boolean misGooglePlayServicesAvailable = false;
    /**
     * Buffered point text, pushed into the point fragment by onActivityCreated; it starts at "0"
     * so a fresh screen shows zero.
     */
    private String msPoint = "0";
    private String msRemainVoteCount = "0";

    private SharedPreferences mPref;

    public static ChargeFreeFragment newInstance() {
        return new ChargeFreeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_charge_free, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips all view binding when the fragment is detached; the later callbacks then find
        // these fields unset.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Initiate a generic request to load it with an ad.
        mAdView = (AdView) getView().findViewById(R.id.adView);
        // Built once and reused by onResume, so each resume sends an identical generic request.
        mAdRequest = new AdRequest.Builder()
                .build();
        mAdView.setAdListener(mAdListener);

        mimgBanner = (ImageView) getView().findViewById(R.id.imgBanner);
        mimgBanner.setOnClickListener(mClickListener);
        mscrContainer = (NestedScrollView) getView().findViewById(R.id.scrContainer);

        gridButton = (ExpandableHeightGridView) getView().findViewById(R.id.gridButton);
        gridButton.setExpanded(true);
        gridButton.setOnItemClickListener(mItemClickListener);

        arrGridButton = new ArrayList<GridButtonAdapter.GridButtonColumn>();
        // The adapter wraps arrGridButton but is only attached to the grid after the first flag
        // response arrives.
        adapterGridButton = new GridButtonAdapter(getActivity(), arrGridButton);

        // Find the Fragments.
        mfragMyPointInfo = (MyPointInfoFragment) getChildFragmentManager().findFragmentById(R.id.fragMyPointInfo);
        // Default preferences holding the access token, user code, phone-auth flag and phone
        // country that onResume and the tap listener read.
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Flushes the buffered values, which are "0" and "0" unless setMyPoint stored others
        // before the point fragment was found.
        setMyPoint(msPoint, msRemainVoteCount);

        misGooglePlayServicesAvailable = OSUtil.isGooglePlayServicesAvailable(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the ad on every resume; mAdListener then swaps the banner and the ad based on
        // the outcome.
        mAdView.loadAd(mAdRequest);

        // Connect API.
        if (!"".equals(mPref.getString("com.belvifen.smaglobal.AccessToken", ""))) {
            connectMe();
        } else {
            connectShowFreeButton();
            setMyPoint("0", "0");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Wall 무료충전을 요청 할 Fragment 추가
    public void addFocusmFragment(int iType) { //supply a tag
        // Keeps at most one child tagged "focusm": an existing one is removed, then a new one is
        // added for iType (1 for special, 2 for attendance). The remove and the add are separate
        // transactions committed in that order, and commitAllowingStateLoss lets both run even
        // after state has been saved.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AdsFocusmFragment adsFocusmFragment = (AdsFocusmFragment) getChildFragmentManager().findFragmentByTag("focusm");

        if (adsFocusmFragment != null) {
            removeFocusmFragment();
        }

        adsFocusmFragment = AdsFocusmFragment.newInstance(iType);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Added with a tag and no container, so the child is found later only by its tag.
        transaction.add(adsFocusmFragment, "focusm");
        transaction.commitAllowingStateLoss();
    }

    public void removeFocusmFragment() { //supply a tag
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Silently does nothing when no "focusm" child exists, so extra calls are harmless.
        AdsFocusmFragment adsFocusmFragment = (AdsFocusmFragment) getChildFragmentManager().findFragmentByTag("focusm");

        if (adsFocusmFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(adsFocusmFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    // Tapjoy 무료충전을 요청 할 Fragment 추가
    public void addTapjoyFragment(String sPlacement) { //supply a tag
        // Same replace-by-tag pattern as addFocusmFragment, under the tag "tapjoy"; the tap
        // listener passes the placement "ShowRewardAndroid" for bonus and "ShowVideoAndroid" for
        // video.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AdsTapjoyFragment adsTapjoyFragment = (AdsTapjoyFragment) getChildFragmentManager().findFragmentByTag("tapjoy");

        if (adsTapjoyFragment != null) {
            removeTapjoyFragment();
        }

        adsTapjoyFragment = AdsTapjoyFragment.newInstance(sPlacement);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(adsTapjoyFragment, "tapjoy");
        transaction.commitAllowingStateLoss();
    }

    public void removeTapjoyFragment() { //supply a tag
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Removes only the child found under "tapjoy"; does nothing if none is present.
        AdsTapjoyFragment adsTapjoyFragment = (AdsTapjoyFragment) getChildFragmentManager().findFragmentByTag("tapjoy");

        if (adsTapjoyFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(adsTapjoyFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    // NAS 무료충전을 요청 할 Fragment 추가
    public void addNasFragment() { //supply a tag
        // Same replace-by-tag pattern under "nas"; used for the simple button unless the locale is
        // simplified Chinese.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        AdsNasFragment adsNasFragment = (AdsNasFragment) getChildFragmentManager().findFragmentByTag("nas");

        if (adsNasFragment != null) {
            removeNasFragment();
        }

        adsNasFragment = AdsNasFragment.newInstance();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(adsNasFragment, "nas");
        transaction.commitAllowingStateLoss();
    }

    public void removeNasFragment() { //supply a tag
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Removes only the "nas" child and does nothing if it is absent.
        AdsNasFragment adsNasFragment = (AdsNasFragment) getChildFragmentManager().findFragmentByTag("nas");

        if (adsNasFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(adsNasFragment);
            transaction.commitAllowingStateLoss();
        }
    }


    public void setMyPoint(String sPoint, String sRemainVoteCount) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Before the point fragment is found, the values are stored so onActivityCreated can show
        // them later. Afterwards they go straight to the fragment and the buffered fields are left
        // unchanged.
        if (mfragMyPointInfo == null) {
            msPoint = sPoint;
            msRemainVoteCount = sRemainVoteCount;
            return;
        } else {
            mfragMyPointInfo.setValue(sPoint, sRemainVoteCount);
        }
    }


    /* ------------------*
     *   Member Methods  *
     * ------------------*/

    // fragment button 세팅
    private void setDynamicGridHeight() {
        // Sizes the grid for two columns: one cell height per row plus 16dp per gap between rows.
        // For example, 5 items with 200px cells give 3 rows and 32dp of spacing; at a density of 2
        // that is 64px, for a total of 664px.
        int iItemHeight = 0;
        int iItemCount = adapterGridButton.getCount();
        int iHeightSpacing = 0;
        int iTotalHeight = 0;

        // An empty list leaves the grid's current height unchanged.
        if (iItemCount == 0) {
            return;
        }

        // Measures a throwaway cell built from the first item, so every cell is assumed to be as
        // tall as the first one.
        View viewTmp = adapterGridButton.getView(0, null, gridButton);

        if (viewTmp != null) {
            // Both specs are 0, which is UNSPECIFIED mode, so the cell reports its natural height
            // with no width constraint.
            viewTmp.measure(0, 0);
            iItemHeight = viewTmp.getMeasuredHeight();
        } else {
            return;
        }

        // One or two items always fit in a single row, so no spacing is added.
        if (iItemCount <= 2) {
            iTotalHeight = iItemHeight;
        } else {
            // Integer division plus the odd-count increment gives the ceiling of count/2; for
            // example, 7 items give 4 rows.
            int iRowCount = iItemCount / 2;

            if (iItemCount % 2 != 0) {
                iRowCount++;
            }

            // Gaps occur only between rows, so rows minus one; with more than two items this is at
            // least 16dp.
            iHeightSpacing = 16 * ((iRowCount - 1) < 0 ? 0 : (iRowCount - 1));

            // Converts the dp spacing to pixels using the device density before adding it to the
            // pixel cell heights.
            int iHeightSpacingPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iHeightSpacing, getResources().getDisplayMetrics());
            iTotalHeight = (iItemHeight * iRowCount) + iHeightSpacingPX;
        }

        ViewGroup.LayoutParams layoutParams = gridButton.getLayoutParams();
        layoutParams.height = iTotalHeight;
        gridButton.setLayoutParams(layoutParams);

        // Scrolls the container back to the top 200 ms later, giving the resized grid time to lay
        // out before the scroll.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mscrContainer.scrollTo(0, 0);
            }
        }, 200);
    }

    /**
     * Runs each tap through three checks in order (token, user code length, phone auth), each
     * ending in a dialog and a return, before dispatching on the button type.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = null;

            // Missing preferences default to "", which fails each check below, for example an
            // empty user code whose length cannot match.
            String sAT = mPref.getString("com.belvifen.smaglobal.AccessToken", "");
            String sIsPhoneNumberAuth = mPref.getString("com.belvifen.smaglobal.IsPhoneNumberAuth", "");
            String sUserCode = mPref.getString("com.belvifen.smaglobal.UserCode", "");
            String sPhoneNumberCountry = mPref.getString("com.belvifen.smaglobal.PhoneNumberCountry", "");
            // 만약 AT가 비어 있으면 로그인 하러 가기
            if ("".equals(sAT)) {
                AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(getActivity()),
                        R.string.alert_cancel, null);
                return;
            }

            // 만약 Usercode길이가 user_code_length가 아니면 유저정보 페이지로 가야함.
            if (sUserCode.length() != getResources().getInteger(R.integer.user_code_length)) {
                AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_user_info, R.string.alert_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When there is no parent fragment the confirm button does nothing;
                        // otherwise the parent's activity must be a TabsActivity for the cast to
                        // work.
                        if (getParentFragment() == null) return;

                        ((TabsActivity) getParentFragment().getActivity()).setCurrentTab(TabsActivity.TAB_SETTINGS);
                    }
                });
                return;
            }

            // 전화번호 인증 상태값이 Y가 아니면 전화번호 인증 페이지로 가야함.
            if (!"Y".equals(sIsPhoneNumberAuth)) {
                AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_phone_auth, R.string.alert_confirm, AlertDialogListener.phoneAuthClickListener(getActivity()),
                    R.string.alert_cancel, null);
                return;
            }

            // position indexes arrGridButton, the same list the adapter renders, so the type
            // matches the tapped cell.
            switch (arrGridButton.get(position).iType) {
                case FREE_TYPE_SPECIAL:
                    // Special needs Play services and a Korean UI language. Without Play services
                    // the user is prompted about them; with another language an
                    // unavailable-feature alert appears.
                    if (misGooglePlayServicesAvailable) {
                        if ("KO".equals(LocaleUtil.getLanguage().toUpperCase())) {
                            addFocusmFragment(1);
                        } else {
                            AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_unavailable_feature);
                        }
                    } else {
                        OSUtil.willShowGooglePlayServices(getActivity());
                    }
                    break;
                case FREE_TYPE_ATTENDANCE:
                    if (misGooglePlayServicesAvailable) {
                        // Attendance also needs the stored phone country "82". This check runs
                        // before the language check, so a Korean-language user with another
                        // country still gets the country alert.
                        if (!"82".equals(sPhoneNumberCountry)) {
                            AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_not_korea_language);
                            return;
                        }

                        if ("KO".equals(LocaleUtil.getLanguage().toUpperCase())) {
                            addFocusmFragment(2);
                        } else {
                            AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_unavailable_feature);
                        }
                    } else {
                        OSUtil.willShowGooglePlayServices(getActivity());
                    }
                    break;
                case FREE_TYPE_BONUS:
                    // Bonus and video share the Tapjoy child fragment and differ only in the
                    // placement name passed in.
                    addTapjoyFragment("ShowRewardAndroid");
                    break;
                case FREE_TYPE_FANDOM:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_FANDOM_CHARGE);
                    intent.putExtra("title", getString(R.string.title_charge));
                    startActivity(intent);
                    break;
                case FREE_TYPE_OK_CASHBAG:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_OK_CASH_BAG_CHARGE);
                    intent.putExtra("title", getString(R.string.title_charge));
                    // The OK Cashbag page opens with the extra isHiddenBanner set, unlike the
                    // other web view buttons.
                    intent.putExtra("isHiddenBanner", true);
                    startActivity(intent);
                    break;
                case FREE_TYPE_SIMPLE:
                    // The uppercased locale is matched by substring, so "zh_CN" becomes "ZH_CN"
                    // and opens AdsChinaOfferActivity; any other locale adds the NAS child
                    // fragment.
                    if (LocaleUtil.getLocale().toUpperCase().contains("ZH_CN")) {
                        intent = new Intent(getActivity(), AdsChinaOfferActivity.class);
                        startActivity(intent);
                    } else {
                        addNasFragment();
                    }
                    break;
                case FREE_TYPE_MISSION:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_MISSION_CHARGE);
                    intent.putExtra("title", getString(R.string.title_charge));
                    startActivity(intent);
                    break;
                case FREE_TYPE_INAPP:
                                        intent = new Intent(getActivity(), ChargePaidActivity.class);
                    startActivity(intent);
                    break;
                case FREE_TYPE_FAN_POINT:
                    intent = new Intent(getActivity(), ChargeFanpointActivity.class);
                    startActivity(intent);
                    break;
                case FREE_TYPE_CARD_POINT:
                    intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_CARD_POINT_CHARGE);
                    intent.putExtra("title", getString(R.string.title_charge));
                    startActivity(intent);
                    break;
                case FREE_TYPE_DONATE:
                    intent = new Intent(getActivity(), ChargeDonateActivity.class);
                    startActivity(intent);
                    break;
                case FREE_TYPE_OK_CASHBAG_GIFT:
                    intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_OK_CASH_BAG_GIFT);
                    startActivity(intent);
                    break;
                case FREE_TYPE_VIDEO:
                    addTapjoyFragment("ShowVideoAndroid");
                    break;
                // All thirteen declared types have a case, so only an unknown code reaches this
                // point, and it is ignored.
                default:
                    break;
            }
        }
    };

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;

            // Only the banner image uses this listener; it opens the home URL in the in-app
            // browser.
            switch (v.getId()) {
                case R.id.imgBanner:
                    intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra("url", StaticUrls.WEB_HOME);
                    startActivity(intent);
                    break;
            }
        }
    };

    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // On load the ad fades to full opacity over 500 ms while the banner fades out at the
            // same time.
            mAdView.setVisibility(View.VISIBLE);
            mAdView.animate()
                    .alpha(1F)
                    .setDuration(500L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
            mimgBanner.animate()
                    .alpha(0F)
                    .setDuration(500L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            // Hiding the banner after its fade ends also stops it taking layout
                            // space and clicks.
                            mimgBanner.setVisibility(View.GONE);
                        }
                    });
        }

        @Override
        public void onAdFailedToLoad(int error) {
            // A failed load brings the banner back, so the slot is never left empty after a
            // failure.
            mimgBanner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdOpened() {
        }
    };

    // 필요한 HTTP Connect Method들
    private void connectMe() {
        // Point lookup for a logged-in user; both of its listeners go on to request the button
        // flags.
        HttpApi.me(getActivity(), mResponseMeOkConnectListener, mResponseMeErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Reads data.Point and passes "0" as the remaining vote count. Any exception, such
                // as a missing key, shows the generic error alert and skips the button request.
                JSONObject joData = response.getJSONObject("data");
                String sPoint = joData.getString("Point");

                // 포인트 정보 Fragment쪽에 보이기.
                mfragMyPointInfo.setValue(sPoint, "0");

                // Called after the points are shown, so the button request follows the point
                // request.
                connectShowFreeButton();

            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mResponseMeErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(JSONObject response) {
            try {
                // optString returns "" when the key is missing, so the alert may be blank; the
                // buttons are requested either way.
                String sMessage = response.optString("message");

                AlertDialogManager.showAlertDialog(getActivity(), sMessage);

                connectShowFreeButton();
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    private void connectShowFreeButton() {
        // Only a success listener is passed here, so this fragment does nothing extra when the
        // button request fails.
        HttpApi.showChargeButton(getActivity(), mResponseShowFreeButtonOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseShowFreeButtonOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Expects data.Button to hold one flag per button. An absent key reads as "", so
                // that button is left out, and a missing data or Button object falls to the
                // generic error alert.
                JSONObject joData = response.getJSONObject("data");
                JSONObject joButton = joData.getJSONObject("Button");
                String sTmp = null;

                // Clearing first stops repeated resumes from duplicating buttons, since each
                // resume refills the same list.
                arrGridButton.clear();

                // Flags are compared case-insensitively, so "y" counts as "Y". The order of these
                // blocks fixes the grid order; for example, Simple "y" and Bonus "Y" with all
                // others "N" yield [SIMPLE, BONUS] in one row.
                sTmp = joButton.optString("Simple_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_SIMPLE, R.drawable.btn_free_simple));
                    }
                }

                sTmp = joButton.optString("Special_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_SPECIAL, R.drawable.btn_free_special));
                    }
                }

                sTmp = joButton.optString("Attendance_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_ATTENDANCE, R.drawable.btn_free_attendance));
                    }
                }

                sTmp = joButton.optString("Mission_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_MISSION, R.drawable.btn_free_mission));
                    }
                }

                sTmp = joButton.optString("Bonus_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_BONUS, R.drawable.btn_free_bonus));
                    }
                }

                sTmp = joButton.optString("Video_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_VIDEO, R.drawable.btn_free_video));
                    }
                }

                sTmp = joButton.optString("Fandom_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_FANDOM, R.drawable.btn_free_fandom));
                    }
                }

                sTmp = joButton.optString("OCB_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_OK_CASHBAG, R.drawable.btn_free_ok_cashbag));
                    }
                }

                sTmp = joButton.optString("OCB_Gift_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_OK_CASHBAG_GIFT, R.drawable.btn_free_ok_gift));
                    }
                }

                sTmp = joButton.optString("CardPoint_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_CARD_POINT, R.drawable.btn_free_card_point));
                    }
                }

                sTmp = joButton.optString("InApp_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_INAPP, R.drawable.btn_free_inapp));
                    }
                }

                sTmp = joButton.optString("Fanpoint_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_FAN_POINT, R.drawable.btn_free_fan_point));
                    }
                }

                sTmp = joButton.optString("Gift_Android");
                if (sTmp != null) {
                    if ("Y".equals(sTmp.toUpperCase())) {
                        arrGridButton.add(new GridButtonAdapter.GridButtonColumn(FREE_TYPE_DONATE, R.drawable.btn_free_donate));
                    }
                }

                // The height is computed from the refilled list before setAdapter, and setting the
                // adapter makes the grid read the new contents.
                setDynamicGridHeight();
                gridButton.setAdapter(adapterGridButton);
            } catch (Exception e) {
                // Any failure while parsing or sizing goes to the generic error alert, and the
                // grid keeps its previous adapter and height.
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };
}
