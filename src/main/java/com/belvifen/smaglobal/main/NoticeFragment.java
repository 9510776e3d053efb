/*
 * Shows only the headline notice bar. onActivityCreated parses the JSON passed to newInstance for
 * "HeadLineMsg" and "HeadLineURL", shows the message, and keeps the URL in msHeadLineUrl. Tapping
 * the bar passes that URL to TabsActivity.goNewsTab.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.browser.WebBrowserActivity;

import org.json.JSONObject;

public class NoticeFragment extends Fragment {
	private static final String ARGS_JSON_DATA = "jsonData";
	LinearLayout mlayoutNoticeBar;
	TextView mtxtNotice;
	String msHeadLineUrl;
	

	public static NoticeFragment newInstance( String asJsonData ) {
		NoticeFragment fragment = new NoticeFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_JSON_DATA, asJsonData);
		fragment.setArguments(args);

		return fragment;
	}
	
	public NoticeFragment() {
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View lView = inflater.inflate( R.layout.fragment_notice, container, false );
		mlayoutNoticeBar = (LinearLayout)lView.findViewById( R.id.layoutNoticeBar ); 
		mtxtNotice = (TextView)lView.findViewById( R.id.txtNotice );
		return lView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		if( getActivity() == null || !isAdded() ) return;
		
		// The listener is attached before parsing, so the bar responds to taps even when the JSON
		// below fails to parse.
		mlayoutNoticeBar.setOnClickListener( mClickListener );

		String lsHeadLineMsg;

		try {
			String lsJson;
			JSONObject jsonObj;

			if( getArguments() != null ) {
                // A missing entry gives "", which is not valid JSON, so the constructor throws
                // into the catch and the text keeps the layout's value.
                lsJson = getArguments().getString(ARGS_JSON_DATA, "");
				jsonObj = new JSONObject( lsJson );

                // Unlike optString, getString throws when the key is missing. The catch then logs
                // it, leaving the text as the layout set it and msHeadLineUrl null, so a tap
                // passes null to goNewsTab.
                lsHeadLineMsg = jsonObj.getString("HeadLineMsg");
				mtxtNotice.setText(lsHeadLineMsg == null ? "" : lsHeadLineMsg);

                // If only "HeadLineURL" is missing, the message is still shown but msHeadLineUrl
                // stays null.
                msHeadLineUrl = jsonObj.getString("HeadLineURL");
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
	        switch( v.getId() ) {
	        case R.id.imgHome :
	
	            Intent lIn = new Intent( getActivity(), WebBrowserActivity.class );
	            lIn.putExtra( "title", getString( R.string.title_home ) );
	    		lIn.putExtra( "url", StaticUrls.WEB_HOME );
	    		startActivity( lIn );
	            break;
	        case R.id.layoutNoticeBar:
        		// The value passed is whatever onActivityCreated stored, and null if that method
        		// has not stored one.
        		TabsActivity.getInstance().goNewsTab( msHeadLineUrl );
		        break;
	        }
        }
    };

}
