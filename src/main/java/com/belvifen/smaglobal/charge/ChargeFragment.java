/*
 * Shows the charge screen by placing a tab strip fragment into the layout container, with a single
 * tab page, ChargeFreeFragment, and tab titles taken from a string array resource. On each resume
 * it fills that page with the user's points. Without a stored access token it shows "0" for both
 * values; with one, it asks the server and shows the returned point value, with the mileage fixed
 * at "0".
 */
package com.belvifen.smaglobal.charge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseApplication;
import com.belvifen.smaglobal.base.PagerSlidingTabStripFragment;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import org.json.JSONObject;

/**
 * Charge function selection screen
 */
public class ChargeFragment extends Fragment
{
	private PagerSlidingTabStripFragment mfragPagerSlidingTabStrip;

	private ChargeFreeFragment mfragChargeFree;

	private SharedPreferences mPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_charge, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Setup stops here when the fragment is no longer attached to an activity, so no child
		// fragments are created.
		if(getActivity() == null || isAdded() == false)
		{
			return;
		}

		BaseApplication.sendAnalyticsWithActivityName("ChargeFragment");

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		mfragPagerSlidingTabStrip = PagerSlidingTabStripFragment.newInstance();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.layoutContainer, mfragPagerSlidingTabStrip, "chargeViewPager");
		// This commit is allowed even after the activity state has been saved, at the cost of
		// losing the change if that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
		
		mfragChargeFree = ChargeFreeFragment.newInstance();

		String[] arrTitles = getResources().getStringArray(R.array.charge_tab);
		Fragment[] arrFragment = new Fragment[1];
		arrFragment[0] = mfragChargeFree;

		mfragPagerSlidingTabStrip.addFragments(arrFragment, arrTitles);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// An empty token counts as logged out, so no request is made and zeros are shown.
		String accessToken = mPref.getString("com.belvifen.smaglobal.AccessToken", "");
		if("".equals(accessToken))
		{
			setMyPoint("0", "0");
		}
		else
		{
			connectMe();
		}
	}
	
	private void setMyPoint(String point, String mileage)
	{
		mfragChargeFree.setMyPoint(point, mileage);
	}

	/**
	 * Requests the user's point information from the server.
	 */
	public void connectMe()
	{
		HttpApi.me(getActivity(), mResponseMeOkConnectListener);
	}
	
	private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				JSONObject json = response.getJSONObject("data");
				String point = json.getString("Point");
				// The response's mileage is not read. It is always passed on as "0".
				String mileage = "0";

				setMyPoint(point, mileage);
			}
			catch(Exception e)
			{
				AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
			}

		}

	};
}
