/*
 * Builds the vote tab pager. Once the activity exists, it reads the current season and the tab
 * name/type arrays from its arguments. It then puts a new pager fragment into the container and
 * gives it one VoteListFragment per tab name. Finally it moves to the tab whose type matches the
 * award type selected in TabsActivity.
 */
package com.belvifen.smaglobal.vote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.base.PagerSlidingTabStripFragment;

import org.json.JSONObject;

public class VoteFragment extends Fragment {

	private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip;
	private String msVoteType;
	private String[] marrTabNames;
	private String[] marrTabTypes;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_vote, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This stops early when the fragment is detached, since the later steps need the activity
		// and the fragment manager.
		if(getActivity() == null || !isAdded())			return;

		try {
			// If the SeasonInfo JSON is missing or invalid, the error is only printed and
			// msVoteType stays null, which is then passed to each list fragment.
			JSONObject json = new JSONObject(getArguments().getString("SeasonInfo", ""));
			msVoteType = json.getString("CurrentSeason");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		try {
			marrTabNames = getArguments().getStringArray("CandidateTabName");
			marrTabTypes = getArguments().getStringArray("CandidateTabType");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		//////////////////////////////////////////////////////////////////////////
		// Around Main PagerSlidingTabStrip
		//////////////////////////////////////////////////////////////////////////
		mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "voteViewPager");
		// Allowing state loss avoids an exception if the host has already saved its state.
		fragmentTransaction.commitAllowingStateLoss();

		
		// Each list fragment gets both full arrays and its own index i, so tab i shows type i.
		if(marrTabNames != null && marrTabNames.length > 0) {
			int m = marrTabNames.length;
			VoteListFragment[] fragmentsRanking = new VoteListFragment[m];
			for(int i = 0; i < m; i++) {
				fragmentsRanking[i] = VoteListFragment.newInstance(marrTabNames, marrTabTypes, i, msVoteType);
			}
			mfragPagerSlidingTabStrip.addFragments(fragmentsRanking, marrTabNames);
		}

		String msAWardType = TabsActivity.getInstance().getSelectedAwardType();

		// With no match or an empty award type, the pager stays on its default tab.
		if(msAWardType != null && !"".equals(msAWardType) && marrTabTypes != null) {
			for(int i = 0, m = marrTabTypes.length; i < m; i++) {
				if(marrTabTypes[i].equals(msAWardType)) {
					mfragPagerSlidingTabStrip.setCurrentItem(i);
					break;
				}
			}
		}
	}
}
