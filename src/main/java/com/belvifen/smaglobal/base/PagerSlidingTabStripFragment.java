package com.belvifen.smaglobal.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;

/**
 * A row of tab titles above a ViewPager. The pages are children of this fragment (the adapter uses
 * getChildFragmentManager()), so a page's getParentFragment() is this fragment.
 *
 * addFragments and setCurrentItem may be called before this fragment has a view (right after the
 * transaction that adds it); both are kept and applied once the view exists.
 */
public class PagerSlidingTabStripFragment extends Fragment {

    /** Key under which a fragment's child fragments are saved (FragmentActivity.FRAGMENTS_TAG). */
    private static final String SAVED_CHILD_FRAGMENTS = "android:support:fragments";

    private HorizontalScrollView mscrTabStrip;
    private LinearLayout mlayoutTabStrip;
    private ViewPager mViewPager;
    private TabPagerAdapter mAdapter;

    private Fragment[] marrFragments;
    private String[] marrTitles;
    private int miPendingItem = -1;

    public static PagerSlidingTabStripFragment newInstance() {
        return new PagerSlidingTabStripFragment();
    }

    public PagerSlidingTabStripFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages are handed over by the owning fragment each time it creates this strip, so a
        // strip restored by the system has none. Its saved pages are not restored: they would run
        // without an owner until the owning fragment replaces this strip.
        if (savedInstanceState != null) {
            savedInstanceState.remove(SAVED_CHILD_FRAGMENTS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager_sliding_tab_strip, container, false);

        mscrTabStrip = (HorizontalScrollView) view.findViewById(R.id.scrTabStrip);
        mlayoutTabStrip = (LinearLayout) view.findViewById(R.id.layoutTabStrip);
        mViewPager = (ViewPager) view.findViewById(R.id.pagerTabStrip);
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyFragments();
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            // Keep the page shown now, so a new view starts on it.
            if (mAdapter != null) {
                miPendingItem = mViewPager.getCurrentItem();
            }
        }
        mscrTabStrip = null;
        mlayoutTabStrip = null;
        mViewPager = null;
        mAdapter = null;
        super.onDestroyView();
    }

    /**
     * Sets the pages and their titles. Applied now when the view exists, otherwise once it does.
     */
    public void addFragments(Fragment[] fragments, String[] titles) {
        marrFragments = fragments;
        marrTitles = titles != null ? titles.clone() : null;

        if (mViewPager != null) {
            applyFragments();
        }
    }

    /**
     * Selects a page. Applied now when the pages are shown, otherwise once they are.
     */
    public void setCurrentItem(int item) {
        if (mViewPager != null && mAdapter != null) {
            if (item >= 0 && item < mAdapter.getCount()) {
                mViewPager.setCurrentItem(item);
            }
        } else {
            miPendingItem = item;
        }
    }

    /**
     * Replaces the page titles and refreshes the tab row.
     */
    public void setTitles(String[] titles) {
        marrTitles = titles != null ? titles.clone() : null;

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        buildTabs();
    }

    private void applyFragments() {
        if (mViewPager == null || marrFragments == null) {
            return;
        }

        mAdapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        buildTabs();

        if (miPendingItem >= 0 && miPendingItem < mAdapter.getCount()) {
            mViewPager.setCurrentItem(miPendingItem, false);
        }
        miPendingItem = -1;

        updateSelectedTab(mViewPager.getCurrentItem());
    }

    private String getTitle(int position) {
        if (marrTitles != null && position >= 0 && position < marrTitles.length && marrTitles[position] != null) {
            return marrTitles[position];
        }
        return "";
    }

    private void buildTabs() {
        if (mlayoutTabStrip == null || mViewPager == null) {
            return;
        }

        mlayoutTabStrip.removeAllViews();

        int count = mAdapter != null ? mAdapter.getCount() : 0;
        LayoutInflater inflater = LayoutInflater.from(mlayoutTabStrip.getContext());
        for (int i = 0; i < count; i++) {
            TextView tab = (TextView) inflater.inflate(R.layout.view_pager_sliding_tab, mlayoutTabStrip, false);
            tab.setText(getTitle(i));
            tab.setTag(i);
            tab.setOnClickListener(mTabClickListener);
            mlayoutTabStrip.addView(tab);
        }

        updateSelectedTab(mViewPager.getCurrentItem());
    }

    private void updateSelectedTab(int position) {
        if (mlayoutTabStrip == null) {
            return;
        }

        for (int i = 0, m = mlayoutTabStrip.getChildCount(); i < m; i++) {
            mlayoutTabStrip.getChildAt(i).setSelected(i == position);
        }

        if (position >= 0 && position < mlayoutTabStrip.getChildCount() && mscrTabStrip != null) {
            final View tab = mlayoutTabStrip.getChildAt(position);
            mscrTabStrip.post(new Runnable() {
                @Override
                public void run() {
                    if (mscrTabStrip != null) {
                        int x = tab.getLeft() - (mscrTabStrip.getWidth() - tab.getWidth()) / 2;
                        mscrTabStrip.smoothScrollTo(Math.max(0, x), 0);
                    }
                }
            });
        }
    }

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mViewPager != null && view.getTag() instanceof Integer) {
                mViewPager.setCurrentItem((Integer) view.getTag());
            }
        }
    };

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateSelectedTab(position);
        }
    };

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return marrFragments[position];
        }

        @Override
        public int getCount() {
            return marrFragments != null ? marrFragments.length : 0;
        }
    }
}
