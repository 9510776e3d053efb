/*
 * Shows a top-three ranking panel: a row of award tabs above a pager whose pages each list one
 * award's winners, plus a home image, a logo and a notice bar. newInstance packs tab names, tab
 * types, the winners JSON and the notice JSON into arguments. onActivityCreated reads them back,
 * binds the views, builds the pager adapter and the tabs, then selects page 0 and fills the
 * notice. A tab click moves the pager, and a page change recolors the tabs and records the
 * selected award type, which the View All button hands to the hosting TabsActivity. Only the
 * winners JSON goes into saved instance state; everything else is re-read from the arguments.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.view.MeasuredViewPager;

import org.json.JSONObject;

import java.io.FileInputStream;

public class Top3Fragment extends Fragment {
    private static final String TAG = Top3Fragment.class.getSimpleName();
    private static final String ARGS_JSON_NOTICE = "jsonNotice";
    private static final String ARGS_JSON_TOP3 = "jsonTop3";
    private static final String ARGS_JSON_CANDIDATE_TAB_NAME = "jsonCandidateTabName";
    private static final String ARGS_JSON_CANDIDATE_TAB_TYPE = "jsonCandidateTabType";
    /**
     * Gates the tab recoloring in setCandidateInfo. With false, tabs keep the color from their
     * style whichever page is shown.
     */
    private static final boolean SHOULD_TAB_EXPAND = true;
    /**
     * Parallel to marrAwardType: entry i is the label of tab i, while the type at i is the key the
     * adapter looks up for page i.
     */
    private String[] marrAwardName;
    private String[] marrAwardType;
    /**
     * Starts empty so the adapter always gets a string, even when there are no arguments and no
     * saved state.
     */
    private String jsonWinner = "";
    /**
     * Stays null until setCandidateInfo gets a position inside the type array, so View All can
     * pass null.
     */
    private String msSelectedAwardType;
    /**
     * Stays null when setNotice fails before reading HeadLineURL, and the notice bar then passes
     * null to goNewsTab.
     */
    private String msHeadLineUrl;

    private TextView mtxtTopRankTitle;
    private MeasuredViewPager mViewPager;
    private Top3ViewPagerAdapter mAdapter;
    private LinearLayout mlayoutTop3;
    private LinearLayout mlayoutTabs;
    private HorizontalScrollView mscrHorizontal;
    private LinearLayout mlayoutNoticeBar;
    private ImageView mimgHome;
    private ImageView mimgLogo;
    private TextView mtxtNotice;

    /* INTERFACE LISTENER ***********************************************************************/
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes and tab clicks both arrive here, because a tab click only calls
            // setCurrentItem.
            setCandidateInfo(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    // Consumes the touches on the top 3 area that none of its children take
    private View.OnTouchListener mNotTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };


    public static Top3Fragment newInstance(String[] jsonCandidateTabName, String[] jsonCandidateTabType, String jsonTop3, String jsonNotice) {
        Top3Fragment fragment = new Top3Fragment();
        Bundle args = new Bundle();
        args.putStringArray(ARGS_JSON_CANDIDATE_TAB_NAME, jsonCandidateTabName);
        args.putStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE, jsonCandidateTabType);
        args.putString(ARGS_JSON_TOP3, jsonTop3);
        args.putString(ARGS_JSON_NOTICE, jsonNotice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips all setup when the fragment is no longer attached, since every later step needs
        // the activity or its view.
        if(getActivity() == null || !isAdded()) return;

        // UI
        if (getArguments() != null) {
            jsonWinner = getArguments().getString(ARGS_JSON_TOP3, "");
        }
        // Saved state overrides the arguments. onSaveInstanceState always writes this key, so a
        // recreated fragment keeps the last winners JSON.
        if (savedInstanceState != null) {
            jsonWinner = savedInstanceState.getString(ARGS_JSON_TOP3);
        }
        mtxtTopRankTitle = (TextView) getView().findViewById(R.id.txtTopRankTitle);
        // Either array may be null. The adapter then gets 0 pages, and setTabs and
        // setCandidateInfo return early.
        marrAwardName = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_NAME);
        marrAwardType = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE);
        mlayoutTop3 = (LinearLayout) getView().findViewById(R.id.layoutTop3);
        mlayoutTop3.setOnTouchListener(mNotTouchListener);
        mlayoutTabs = (LinearLayout) getView().findViewById(R.id.layoutTabs);
        mscrHorizontal = (HorizontalScrollView) getView().findViewById(R.id.scrHorizontal);
        mlayoutNoticeBar = (LinearLayout) getView().findViewById(R.id.layoutNoticeBar);
        mtxtNotice = (TextView) getView().findViewById(R.id.txtNotice);
        mimgHome = (ImageView) getView().findViewById(R.id.imgHome);
        mimgLogo = (ImageView) getView().findViewById(R.id.imgLogo);

        mViewPager = (MeasuredViewPager) getView().findViewById(R.id.viewPager);
        // The page count comes from the names array, but the adapter picks each page's data from
        // the types array at the same index, so both must line up.
        mAdapter = new Top3ViewPagerAdapter(getChildFragmentManager(), marrAwardName == null ? 0 : marrAwardName.length, jsonWinner, marrAwardType);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        getView().findViewById(R.id.btnViewAll).setOnClickListener(mClickListener);
        mlayoutNoticeBar.setOnClickListener(mClickListener);
        mimgHome.setOnClickListener(mClickListener);

        // Tabs must be added before setCandidateInfo(0), which recolors tab views by child index.
        // Page 0 is selected explicitly so the first tab is highlighted and an award type is
        // recorded before any swipe.
        mtxtTopRankTitle.setText(R.string.main_sub_title_top3);
        setHomeImage();
        setTabs(marrAwardName, marrAwardType);
        setCandidateInfo(0);
        setNotice();
    }

    private View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the boxed index that setTabs stored, so it equals the pager position of
            // that tab.
            int position = (int) view.getTag();
            mViewPager.setCurrentItem(position);
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnViewAll:
                    // The type passed on is whatever page was last selected, or null if none was.
                    if (getActivity() instanceof TabsActivity) {
                        ((TabsActivity) getActivity()).goVoteTab(msSelectedAwardType);
                    }
                    break;
                case R.id.layoutNoticeBar:
                    // Uses TabsActivity's static instance rather than this fragment's activity.
                    TabsActivity.getInstance().goNewsTab(msHeadLineUrl);
                    break;
                case R.id.imgHome :
                    // Opens the in-app browser on the home URL, with the home title as its
                    // heading.
                    Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                    intent.putExtra("title", getString(R.string.title_home));
                    intent.putExtra("url", StaticUrls.WEB_HOME);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the winners JSON is saved. Tab arrays and the notice come back from the arguments
        // on recreation.
        outState.putString(ARGS_JSON_TOP3, jsonWinner);
    }

    /**
     * The two preference values serve only as flags. When one is non-empty, the image is decoded
     * from a private app file with a fixed name rather than fetched from that URL.
     */
    private void setHomeImage() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sHomeUrl = preferences.getString("com.belvifen.smaglobal.HomeImageUrl", "");
        String sHomeLogoUrl = preferences.getString("com.belvifen.smaglobal.HomeLogoImageUrl", "");

        if(!"".equals(sHomeUrl)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                FileInputStream fis = getActivity().openFileInput("img_home_bg");
                // decodeStream returns null for data that is not a decodable image, which falls
                // through to the bundled drawable below.
                Bitmap imgBitmap = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                if (imgBitmap != null) mimgHome.setImageBitmap(imgBitmap);
                else mimgHome.setImageResource(R.drawable.img_home_bg);
            } catch (Exception e) {
                e.printStackTrace();
                mimgHome.setImageResource(R.drawable.img_home_bg);
            }

        } else {
            mimgHome.setImageResource(R.drawable.img_home_bg);
        }
        // Same flag, file and fallback steps as above, for the logo.
        if(!"".equals(sHomeLogoUrl)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                FileInputStream fis = getActivity().openFileInput("img_home_logo");
                Bitmap imgBitmap = BitmapFactory.decodeStream(fis, null, options);
                fis.close();
                if (imgBitmap != null) mimgLogo.setImageBitmap(imgBitmap);
                else mimgLogo.setImageResource(R.drawable.img_home_logo);
            } catch (Exception e) {
                e.printStackTrace();
                mimgLogo.setImageResource(R.drawable.img_home_logo);
            }
        } else {
            mimgLogo.setImageResource(R.drawable.img_home_logo);
        }




    }

    /**
     * Nothing is built when either array is null or the lengths differ. The pager still has its
     * pages, just no tabs.
     */
    private void setTabs(String[] arrAwardName, String[] arrAwardType) {
        if (arrAwardName == null || arrAwardType == null) return;
        if (arrAwardName.length != arrAwardType.length) return;
        for (int i = 0; i < arrAwardName.length; i++) {
            String sAwardName = arrAwardName[i];
            String sAwardType = arrAwardType[i];

            // Wrapping the context with the style applies its text attributes to this code-built
            // view.
            TextView tempButton = new TextView(new ContextThemeWrapper(getActivity(), R.style.MainTop3ButtonNormal));
            // Each tab gets weight 1 and the fixed tab height from dimensions.
            tempButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.top_3_tab_height),
                    1
            ));
            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) tempButton.getLayoutParams());
            // Only horizontal margins, so tabs sit in one row with small gaps.
            params.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.gap_very_very_very_small),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.gap_very_very_very_small),
                    0
            );
            tempButton.setLayoutParams(params);
            tempButton.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.gap_small),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.gap_small),
                    0
            );
            tempButton.setText(sAwardName);
            // The index tag ties this tab to pager position i for mTabClickListener.
            tempButton.setTag(i);
            tempButton.setOnClickListener(mTabClickListener);
            mlayoutTabs.addView(tempButton);
        }
    }

    /**
     * Highlights tab `position` in the symbol color and grays the rest, then records that page's
     * award type.
     */
    private void setCandidateInfo(int position) {
        try {
            if (marrAwardType == null) return;
            for (int i = 0; i < marrAwardType.length; i++) {

                // Should I Expand
                if (SHOULD_TAB_EXPAND) {
                    // Assumes child i is the tab for type i. That holds after setTabs ran; with
                    // fewer children getChildAt returns null, and the throw is caught below before
                    // the type is recorded.
                    TextView textView = (TextView) mlayoutTabs.getChildAt(i);
                    // Select Tab
                    if (position == i) {
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_symbol));
                    } else {
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_text_hint));
                    }
                }
            }
            // Out-of-range positions leave the previously selected type in place.
            if (position >= 0 && position < marrAwardType.length) {
                msSelectedAwardType = marrAwardType[position];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers the target tab in the horizontal scroller.
     */
    private void scrollTab(View targetView) {
        if (targetView == null) {
            return;
        }

        // Example: tab left 300, tab width 100, scroller width 400 gives 300 - 200 + 50 = 150, so
        // the tab's center lands mid-view.
        int intTo = (targetView.getLeft() - (mscrHorizontal.getWidth() / 2)) + targetView.getWidth() / 2;
        mscrHorizontal.smoothScrollTo(intTo, 0);
    }

    /**
     * Fills the notice bar from the notice JSON argument. Any parse or key error is only logged.
     */
    private void setNotice() {

        try {
            if (getArguments() != null) {
                String jsonString = getArguments().getString(ARGS_JSON_NOTICE, "");
                // A missing argument becomes "", which fails to parse, so the notice text and URL
                // stay unset.
                JSONObject jsonObject = new JSONObject(jsonString);

                // getString throws when HeadLineMsg is missing, so both the text and the URL are
                // skipped.
                String sHeadLineMsg = jsonObject.getString("HeadLineMsg");
                sHeadLineMsg = sHeadLineMsg == null ? "" : sHeadLineMsg;
                mtxtNotice.setText(sHeadLineMsg);
                // Read after the text is set, so a missing URL still leaves the message shown.
                msHeadLineUrl = jsonObject.getString("HeadLineURL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
