/*
 * Hosts the main tab's scrolling page and places a Top3Fragment inside it. onActivityCreated hooks
 * the scroll container to the scroll listener supplied by TabsActivity's singleton. It then
 * forwards the candidate tab names and types, the winner info and the headline from its own
 * arguments to Top3Fragment.newInstance. The child is added to layoutContainer1 under the tag
 * "top3".
 */
package com.belvifen.smaglobal.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;

public class MainFragment extends Fragment {

	private Top3Fragment mfragTop3;

	public MainFragment() {
		
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate( R.layout.fragment_main, container, false );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		if( getActivity() == null || !isAdded() ) return;
		
		NestedScrollView scrContainer = (NestedScrollView)getView().findViewById( R.id.scrContainer );
		scrContainer.setTag(true);

		// TabsActivity.getInstance() must already return the running activity here, or this call
		// throws.
		scrContainer.setOnScrollChangeListener(TabsActivity.getInstance().getNestedScrollViewScrollListener());
		
		String[] lArrCandidateTabName , lArrCandidateTabType;
		String lsWinnerInfo , lsHeadLine;
		
		Bundle lBundleArgs = getArguments();
		// Without arguments no Top3Fragment is created, and mfragTop3 stays null.
		if( lBundleArgs != null ) {
			lArrCandidateTabName = lBundleArgs.getStringArray( "CandidateTabName" );
			lArrCandidateTabType = lBundleArgs.getStringArray( "CandidateTabType" );
			lsWinnerInfo = lBundleArgs.getString( "WinnerInfo" );
			lsHeadLine = lBundleArgs.getString( "HeadLine" );
			
			mfragTop3 = Top3Fragment.newInstance( lArrCandidateTabName , lArrCandidateTabType , lsWinnerInfo , lsHeadLine );
			// The child fragment manager ties Top3Fragment's lifecycle to this fragment rather
			// than to the activity.
			FragmentTransaction lTransCon = getChildFragmentManager().beginTransaction();
			lTransCon.add( R.id.layoutContainer1, mfragTop3, "top3" );
			// commitAllowingStateLoss does not throw when the state has already been saved, but
			// such a transaction can be lost if the activity is later restored.
			lTransCon.commitAllowingStateLoss();
		}
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	
}
