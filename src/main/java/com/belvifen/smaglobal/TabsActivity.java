package com.belvifen.smaglobal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.belvifen.smaglobal.base.BaseActivity;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.charge.ChargeFragment;
import com.belvifen.smaglobal.fcm.MyFirebaseMessagingService;
import com.belvifen.smaglobal.intro.IntroActivity;
import com.belvifen.smaglobal.main.MainFragment;
import com.belvifen.smaglobal.news.NewsFragment;
import com.belvifen.smaglobal.settings.SettingsFragment;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.vote.VoteFragment;

import org.json.JSONObject;

/**
 * The main screen: five tabs (home, vote, charge, news, settings) above a tab bar. One tab fragment
 * is shown at a time in layoutTabContainer. Started by IntroActivity with the config extras, and
 * again (single top) by a notification tap or a forced logout.
 */
public class TabsActivity extends BaseActivity {

    private static final String TAG = "TabsActivity";

    public static final int TAB_HOME = 0;
    public static final int TAB_VOTE = 1;
    public static final int TAB_CHARGE = 2;
    public static final int TAB_NEWS = 3;
    public static final int TAB_SETTINGS = 4;
    private static final int TAB_COUNT = 5;

    private static final String STATE_CURRENT_TAB = "TabsActivity.currentTab";
    private static final String STATE_AWARD_TYPE = "TabsActivity.awardType";
    private static final String STATE_NEWS_TAB_URL = "TabsActivity.newsTabUrl";
    private static final String STATE_SEASON_INFO = "TabsActivity.seasonInfo";

    private static final String TAG_TAB_FRAGMENT = "tab";

    private static TabsActivity sInstance;

    private View mlayoutTabBar;
    private final View[] marrTabButtons = new View[TAB_COUNT];
    private View mlayoutSeasonBar;
    private Button mbtnSeason;
    private Button mbtnCharge;

    private int miCurrentTab = -1;
    private String msSelectedAwardType;
    private String msSelectedNewsTabUrl;
    private String msSeasonInfo;
    private String msSeasonButtonUrl;
    private String msSeasonButtonTitle;

    /**
     * The live instance: set in onCreate, cleared in onDestroy.
     */
    public static TabsActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: fragments restored by super.onCreate already ask for it.
        sInstance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);

        setShowTopBar(false);

        mlayoutTabBar = findViewById(R.id.layoutTabBar);
        marrTabButtons[TAB_HOME] = findViewById(R.id.btnTabHome);
        marrTabButtons[TAB_VOTE] = findViewById(R.id.btnTabVote);
        marrTabButtons[TAB_CHARGE] = findViewById(R.id.btnTabCharge);
        marrTabButtons[TAB_NEWS] = findViewById(R.id.btnTabNews);
        marrTabButtons[TAB_SETTINGS] = findViewById(R.id.btnTabSettings);
        for (int i = 0; i < TAB_COUNT; i++) {
            marrTabButtons[i].setTag(i);
            marrTabButtons[i].setOnClickListener(mTabClickListener);
        }

        mlayoutSeasonBar = findViewById(R.id.layoutSeasonBar);
        mbtnSeason = (Button) findViewById(R.id.btnSeason);
        mbtnCharge = (Button) findViewById(R.id.btnCharge);
        mbtnSeason.setOnClickListener(mClickListener);
        mbtnCharge.setOnClickListener(mClickListener);

        if (savedInstanceState != null) {
            msSelectedAwardType = savedInstanceState.getString(STATE_AWARD_TYPE);
            msSelectedNewsTabUrl = savedInstanceState.getString(STATE_NEWS_TAB_URL);
            setSeasonInfo(savedInstanceState.getString(STATE_SEASON_INFO));

            int tab = savedInstanceState.getInt(STATE_CURRENT_TAB, TAB_HOME);
            if (getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer) != null) {
                // The tab fragment was restored with the activity.
                miCurrentTab = tab;
                updateTabButtons();
            } else {
                showTab(tab);
            }
        } else {
            setSeasonInfo(getIntent().getStringExtra(IntroActivity.INTENT_EXTRA_SEASON_INFO));
            showTab(TAB_HOME);

            showNotiInfo(getIntent().getStringExtra(IntroActivity.INTENT_EXTRA_NOTI_INFO));
            showPushMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tab arguments stay those of the launching intent; a new intent only brings a push
        // message (notification tap) or nothing (forced logout).
        showPushMessage(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_TAB, miCurrentTab);
        outState.putString(STATE_AWARD_TYPE, msSelectedAwardType);
        outState.putString(STATE_NEWS_TAB_URL, msSelectedNewsTabUrl);
        outState.putString(STATE_SEASON_INFO, msSeasonInfo);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    // //////////////////////////////////////////////////
    // [START] Tabs
    // //////////////////////////////////////////////////

    /**
     * Shows the tab at index (0 home, 1 vote, 2 charge, 3 news, 4 settings). The tab already shown
     * is kept as it is.
     */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= TAB_COUNT) {
            return;
        }
        if (index == miCurrentTab && getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer) != null) {
            showTabBar(true);
            return;
        }
        showTab(index);
    }

    /**
     * Opens the vote tab on the award of awardType (null or "" keeps the first award). The vote tab
     * is made anew, as it reads the award type when it is created.
     */
    public void goVoteTab(String awardType) {
        msSelectedAwardType = awardType;
        showTab(TAB_VOTE);
    }

    public String getSelectedAwardType() {
        return msSelectedAwardType;
    }

    /**
     * Opens the news tab on url (null or "" keeps the default pages). The news tab is made anew, as
     * it reads the url when it is created.
     */
    public void goNewsTab(String url) {
        msSelectedNewsTabUrl = url;
        showTab(TAB_NEWS);
    }

    public String getSelectedNewsTabUrl() {
        return msSelectedNewsTabUrl;
    }

    private void showTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isDestroyed()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The vote, charge and news tabs put their tab strip into R.id.layoutContainer (inside their
        // own view) through this activity's FragmentManager; it leaves with its tab.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getId() == R.id.layoutContainer) {
                transaction.remove(fragment);
            }
        }

        transaction.replace(R.id.layoutTabContainer, createTabFragment(index), TAG_TAB_FRAGMENT + index);
        transaction.commitAllowingStateLoss();

        miCurrentTab = index;
        updateTabButtons();
        showTabBar(true);
    }

    private Fragment createTabFragment(int index) {
        Intent intent = getIntent();
        Bundle args = new Bundle();

        switch (index) {
            case TAB_VOTE: {
                VoteFragment fragment = new VoteFragment();
                args.putString(IntroActivity.INTENT_EXTRA_SEASON_INFO, msSeasonInfo);
                args.putStringArray(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_NAME, intent.getStringArrayExtra(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_NAME));
                args.putStringArray(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_TYPE, intent.getStringArrayExtra(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_TYPE));
                fragment.setArguments(args);
                return fragment;
            }
            case TAB_CHARGE:
                return new ChargeFragment();
            case TAB_NEWS:
                return new NewsFragment();
            case TAB_SETTINGS:
                return new SettingsFragment();
            case TAB_HOME:
            default: {
                MainFragment fragment = new MainFragment();
                args.putStringArray(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_NAME, intent.getStringArrayExtra(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_NAME));
                args.putStringArray(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_TYPE, intent.getStringArrayExtra(IntroActivity.INTENT_EXTRA_CANDIDATE_TAB_TYPE));
                args.putString(IntroActivity.INTENT_EXTRA_WINNER_INFO, intent.getStringExtra(IntroActivity.INTENT_EXTRA_WINNER_INFO));
                args.putString(IntroActivity.INTENT_EXTRA_HEAD_LINE, intent.getStringExtra(IntroActivity.INTENT_EXTRA_HEAD_LINE));
                fragment.setArguments(args);
                return fragment;
            }
        }
    }

    private void updateTabButtons() {
        for (int i = 0; i < TAB_COUNT; i++) {
            marrTabButtons[i].setSelected(i == miCurrentTab);
        }
    }

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            if (index == TAB_NEWS && index != miCurrentTab) {
                // From the tab bar the news tab opens on its default pages.
                msSelectedNewsTabUrl = null;
            }
            setCurrentTab(index);
        }
    };

    // //////////////////////////////////////////////////
    // [END] Tabs
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Season and charge buttons
    // //////////////////////////////////////////////////

    /**
     * Takes the season JSON {ButtonURL, IsShowButton, CurrentSeason, ButtonTitle,
     * IsShowChargeButton}. It becomes the vote tab's SeasonInfo; the season button (ButtonTitle,
     * opens ButtonURL) shows when IsShowButton is "Y" and the charge button when IsShowChargeButton
     * is "Y".
     */
    public void setSeasonInfo(String seasonJson) {
        msSeasonInfo = seasonJson;

        // A vote tab restored later reads its arguments again.
        Fragment tab = getSupportFragmentManager().findFragmentById(R.id.layoutTabContainer);
        if (tab instanceof VoteFragment && tab.getArguments() != null) {
            tab.getArguments().putString(IntroActivity.INTENT_EXTRA_SEASON_INFO, seasonJson);
        }

        boolean isShowSeason = false;
        boolean isShowCharge = false;
        msSeasonButtonUrl = null;
        msSeasonButtonTitle = null;

        if (seasonJson != null && !"".equals(seasonJson)) {
            try {
                JSONObject json = new JSONObject(seasonJson);
                msSeasonButtonUrl = json.optString("ButtonURL", "");
                msSeasonButtonTitle = json.optString("ButtonTitle", "");
                isShowSeason = "Y".equalsIgnoreCase(json.optString("IsShowButton"));
                isShowCharge = "Y".equalsIgnoreCase(json.optString("IsShowChargeButton"));
            } catch (Exception e) {
                Log.w(TAG, "season info: " + e);
            }
        }

        mbtnSeason.setText(msSeasonButtonTitle != null ? msSeasonButtonTitle : "");
        mbtnSeason.setVisibility(isShowSeason ? View.VISIBLE : View.GONE);
        mbtnCharge.setVisibility(isShowCharge ? View.VISIBLE : View.GONE);
        mlayoutSeasonBar.setVisibility(isShowSeason || isShowCharge ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btnSeason) {
                if (msSeasonButtonUrl != null && !"".equals(msSeasonButtonUrl)) {
                    openBrowser(msSeasonButtonUrl);
                }
            } else if (id == R.id.btnCharge) {
                setCurrentTab(TAB_CHARGE);
            }
        }
    };

    private void openBrowser(String url) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.INTENT_EXTRA_URL, url);
        startActivity(intent);
    }

    // //////////////////////////////////////////////////
    // [END] Season and charge buttons
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Tab bar while scrolling
    // //////////////////////////////////////////////////

    /**
     * For the tabs' NestedScrollViews: scrolling down hides the tab bar, scrolling up (or reaching
     * the top) shows it. A scroll view tagged Boolean.FALSE is left out.
     */
    public NestedScrollView.OnScrollChangeListener getNestedScrollViewScrollListener() {
        return mNestedScrollViewScrollListener;
    }

    /**
     * For the tabs' RecyclerViews: the same reaction as getNestedScrollViewScrollListener.
     */
    public RecyclerView.OnScrollListener getRecyclerViewScrollListener() {
        return mRecyclerViewScrollListener;
    }

    private final NestedScrollView.OnScrollChangeListener mNestedScrollViewScrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            if (Boolean.FALSE.equals(view.getTag())) {
                return;
            }
            onContentScrolled(scrollY - oldScrollY, scrollY <= 0);
        }
    };

    private final RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onContentScrolled(dy, !recyclerView.canScrollVertically(-1));
        }
    };

    private void onContentScrolled(int dy, boolean isAtTop) {
        if (isAtTop || dy < 0) {
            showTabBar(true);
        } else if (dy > 0) {
            showTabBar(false);
        }
    }

    private void showTabBar(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        if (mlayoutTabBar != null && mlayoutTabBar.getVisibility() != visibility) {
            mlayoutTabBar.setVisibility(visibility);
        }
    }

    // //////////////////////////////////////////////////
    // [END] Tab bar while scrolling
    // //////////////////////////////////////////////////

    // //////////////////////////////////////////////////
    // [START] Notices
    // //////////////////////////////////////////////////

    /**
     * The config notice {IsNoti, Msg, IsNoti_URL, Noti_URL}: Msg in a dialog when IsNoti is "Y";
     * with IsNoti_URL "Y", confirming opens Noti_URL.
     */
    private void showNotiInfo(String notiJson) {
        if (notiJson == null || "".equals(notiJson)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(notiJson);
            if (!"Y".equalsIgnoreCase(json.optString("IsNoti"))) {
                return;
            }

            String message = json.optString("Msg", "");
            final String url = json.optString("Noti_URL", "");
            if ("Y".equalsIgnoreCase(json.optString("IsNoti_URL")) && !"".equals(url)) {
                AlertDialogManager.showAlertDialog(this, message,
                        getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openBrowser(url);
                            }
                        },
                        getString(R.string.alert_cancel), null);
            } else {
                AlertDialogManager.showAlertDialog(this, message);
            }
        } catch (Exception e) {
            Log.w(TAG, "noti info: " + e);
        }
    }

    /**
     * The message of a tapped notification, in a dialog.
     */
    private void showPushMessage(Intent intent) {
        String message = intent.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_MSG);
        String type = intent.getStringExtra(MyFirebaseMessagingService.INTENT_EXTRA_TYPE);
        if (message != null && !"".equals(message)) {
            Log.d(TAG, "push message, type " + type);
            AlertDialogManager.showAlertDialog(this, message);
        }
    }

    // //////////////////////////////////////////////////
    // [END] Notices
    // //////////////////////////////////////////////////
}
