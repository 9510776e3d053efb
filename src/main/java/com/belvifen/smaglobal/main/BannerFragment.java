/*
 * Shows an image banner that cycles through slides built from a JSON array passed in at creation.
 * newInstance stores the raw JSON in the arguments, and onCreateView keeps the SliderLayout.
 * onActivityCreated turns each usable element into a BannerInfo plus a slide, and hides the whole
 * fragment view when the array is empty or parsing fails. Each slide carries its BannerInfo in its
 * own bundle, so the shared click listener can read the link back and open it in
 * WebBrowserActivity. Auto-cycling runs only between onResume and onPause.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.browser.WebBrowserActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerFragment extends Fragment {
	private static final String ARGS_JSON_DATA = "jsonData";
	private SliderLayout mslBanner;

	
	/**
	 * The JSON string lives in the arguments Bundle, so it is read again from there when the
	 * system recreates the fragment.
	 */
	public static BannerFragment newInstance( String asJsonData ) {
		BannerFragment fragment = new BannerFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_JSON_DATA, asJsonData);
		fragment.setArguments(args);

		return fragment;
	}
	
	public BannerFragment() {
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View lView = inflater.inflate( R.layout.fragment_banner, container, false );
		mslBanner = (SliderLayout)lView.findViewById( R.id.slBanner );
		return lView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		if( getActivity() == null || !isAdded() || getView() == null ) return;

		try {
			if( getArguments() != null ) {
                // Bundle.getString returns the default both when the key is absent and when null
                // was stored, so a null passed to newInstance becomes "[]" and hides the banner.
                String lsJsonData = getArguments().getString(ARGS_JSON_DATA, "[]");
				JSONArray jArray = new JSONArray(lsJsonData);
				int liCount = jArray.length();
				// For example, "[]" gives a count of 0, so the view goes GONE and no slides are
				// added.
				if( liCount == 0 ) {
					getView().setVisibility(View.GONE);
					return;
				}

				JSONObject jBannerInfo;
				String lsImageUrl;
				String lsLinkUrl;
				BannerInfo bannerInfo;
				DefaultSliderView sliderView;
				Bundle args;

				for( int i = 0; i < liCount; i++ ) {
					// getJSONObject throws for an element that is not an object; that goes to the
					// outer catch, which hides the whole banner even if earlier slides were
					// already added.
					jBannerInfo = jArray.getJSONObject(i);
					if( jBannerInfo == null ) continue;

					lsImageUrl = jBannerInfo.optString("imgUrl", "");
					lsLinkUrl = jBannerInfo.optString("linkUrl", "");
					
					// Only a missing or empty "imgUrl" drops an element; an empty "linkUrl" still
					// makes a slide, and its click then passes an empty url.
					if( "".equals(lsImageUrl) ) {
						continue;
					}
					
					bannerInfo = new BannerInfo();
					bannerInfo.setImageUrl(lsImageUrl);
					bannerInfo.setLinkUrl(lsLinkUrl);
					
					sliderView = new DefaultSliderView(getActivity());
					sliderView.description("")
							.image(lsImageUrl)
							.setScaleType(BaseSliderView.ScaleType.Fit)
							.setOnSliderClickListener(bannerSliderClick);
					
					//add your extra information
					args = new Bundle();
					// This key must match the one read back in onSliderClick.
					args.putParcelable( "bundleBannerInfo", bannerInfo );
					sliderView.bundle(args);
				
					mslBanner.addSlider( sliderView );
				}
				
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
			getView().setVisibility( View.GONE );
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// mslBanner was set in onCreateView, which runs before onResume.
		mslBanner.startAutoCycle();
	}

	@Override
	public void onPause() {
		super.onPause();
		mslBanner.stopAutoCycle();
	}
	
	private BaseSliderView.OnSliderClickListener bannerSliderClick = new BaseSliderView.OnSliderClickListener() {
		@Override
		public void onSliderClick(final BaseSliderView slider) {
			BannerInfo bannerInfo;
			
			try {
				// The BannerInfo comes from the bundle attached to this particular slide, so one
				// listener serves every slide.
				bannerInfo = slider.getBundle().getParcelable("bundleBannerInfo");
				if( bannerInfo == null ) {
					return;
				}
	
				Intent lIn = new Intent( getActivity(), WebBrowserActivity.class );
				lIn.putExtra( "url", bannerInfo.getLinkUrl() );
				startActivity(lIn);
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	};
	
}
