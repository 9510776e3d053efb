/*
 * Hosts the news tabs: it places a PagerSlidingTabStripFragment in the container and gives it one
 * NewsChildFragment per title in R.array.news_tab. Tabs 0 to 3 load the notice, event, news and TV
 * cast URLs. If the URL that TabsActivity reports as selected contains one of those base URLs,
 * that tab loads the selected URL and opens as the current page.
 */
package com.belvifen.smaglobal.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.base.PagerSlidingTabStripFragment;
import com.belvifen.smaglobal.constants.StaticUrls;

public class NewsFragment extends Fragment {
	private static final String TAG = "NewsFragment";

	private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip;

	public NewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_news, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null || !isAdded())
			return;
		
		// The selected URL comes from the activity singleton; null means no tab is preselected and
		// every tab loads its base URL.
		TabsActivity tabsActivity = TabsActivity.getInstance();
		String selectedNewsTabUrl = tabsActivity.getSelectedNewsTabUrl();

		mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "NewsViewPager");
		// commitAllowingStateLoss lets the replace proceed even after the activity state is saved.
		transaction.commitAllowingStateLoss();

		String[] szTab = getResources().getStringArray(R.array.news_tab);

		// Stays -1 when no tab matched; if several tabs match, the last matching index wins.
		int iSelectedIndex = -1;
		if (szTab != null && szTab.length > 0) {
			int iCount = szTab.length;
			NewsChildFragment[] fragments = new NewsChildFragment[iCount];
			for (int i = 0; i < iCount; i++) {
				NewsChildFragment fragment = new NewsChildFragment();
				fragments[i] = fragment;

				// Only indices 0 to 3 are mapped, so a fifth title gets a fragment with no URL
				// loaded.
				switch (i) {
					case 0:
						// Example: a selected URL that contains WEB_NOTICE anywhere, such as
						// WEB_NOTICE plus a query, opens tab 0 on that exact address.
						if (selectedNewsTabUrl != null && selectedNewsTabUrl.matches(".*" + StaticUrls.WEB_NOTICE + ".*")) {
							fragment.loadUrl(selectedNewsTabUrl);
							iSelectedIndex = i;
						} else {
							fragment.loadUrl(StaticUrls.WEB_NOTICE);
						}
					break;
					case 1:
						if (selectedNewsTabUrl != null && selectedNewsTabUrl.matches(".*" + StaticUrls.WEB_EVENT + ".*")) {
							fragment.loadUrl(selectedNewsTabUrl);
							iSelectedIndex = i;
						} else {
							fragment.loadUrl(StaticUrls.WEB_EVENT);
						}
					break;
					case 2:
						if (selectedNewsTabUrl != null && selectedNewsTabUrl.matches(".*" + StaticUrls.WEB_NEWS + ".*")) {
							fragment.loadUrl(selectedNewsTabUrl);
							iSelectedIndex = i;
						} else {
							fragment.loadUrl(StaticUrls.WEB_NEWS);
						}
					break;
					case 3:
						if (selectedNewsTabUrl != null && selectedNewsTabUrl.matches(".*" + StaticUrls.WEB_TV_CAST + ".*")) {
							fragment.loadUrl(selectedNewsTabUrl);
							iSelectedIndex = i;
						} else {
							fragment.loadUrl(StaticUrls.WEB_TV_CAST);
						}
					break;
				}
			}

			mfragPagerSlidingTabStrip.addFragments(fragments, szTab);
		}

		if (iSelectedIndex != -1) {
			mfragPagerSlidingTabStrip.setCurrentItem(iSelectedIndex);
		}
	}
}
