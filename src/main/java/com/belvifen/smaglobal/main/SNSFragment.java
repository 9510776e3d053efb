/*
 * Turns five tappable rows into links opened in WebBrowserActivity. newInstance stores a JSON
 * object in the arguments. onActivityCreated wires the five layouts to one listener and reads
 * "URL1" to "URL5" into the link fields in that order. On a tap, the listener picks that row's
 * link and title string, skips the link when it is empty or the text "null", and otherwise starts
 * the browser with "title" and "url" extras.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.browser.WebBrowserActivity;

import org.json.JSONObject;

public class SNSFragment extends Fragment {

	private static final String TAG = "SNSFragment";
	private static final String ARGS_JSON_DATA = "jsonData";
	/**
	 * Links start as "", so a row whose URL was never read fails the click check and does nothing
	 * instead of opening a page.
	 */
	private String msLink1 = "" , msLink2 = "" , msLink3 = "" , msLink4 = "" , msLink5 = "";

    private LinearLayout layoutPage1;
	private LinearLayout layoutPage2;
	private LinearLayout layoutPage3;
	private LinearLayout layoutPage4;
	private LinearLayout layoutPage5;
	
	public static SNSFragment newInstance( String asJsonData ) {
		SNSFragment fragment = new SNSFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_JSON_DATA, asJsonData);
		fragment.setArguments(args);

		return fragment;
	}
	
	public SNSFragment() {
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View lView = inflater.inflate( R.layout.fragment_sns, container, false );
		layoutPage1 = (LinearLayout)lView.findViewById( R.id.layoutPage1 );
		layoutPage2 = (LinearLayout)lView.findViewById( R.id.layoutPage2 );
		layoutPage3 = (LinearLayout)lView.findViewById( R.id.layoutPage3 );
		layoutPage4 = (LinearLayout)lView.findViewById( R.id.layoutPage4 );
		layoutPage5 = (LinearLayout)lView.findViewById( R.id.layoutPage5 );
		return lView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		if( getActivity() == null || !isAdded() ) return;

		// Listeners are attached before parsing, so rows are tappable even when parsing fails;
		// such taps then do nothing because the links are still "".
		layoutPage1.setOnClickListener( mClickListener );
		layoutPage2.setOnClickListener( mClickListener );
		layoutPage3.setOnClickListener( mClickListener );
		layoutPage4.setOnClickListener( mClickListener );
		layoutPage5.setOnClickListener( mClickListener );
		
		try {
			String lsJson;
			JSONObject jsonObj;

			if( getArguments() != null ) {
                // A missing entry gives "", which is not a valid JSON object, so the constructor
                // throws and all five links stay "".
                lsJson = getArguments().getString(ARGS_JSON_DATA, "");
				jsonObj = new JSONObject( lsJson );

                // getString throws at the first missing key, and the catch stops reading there.
                // For example, with "URL3" absent, links 1 and 2 are set while links 3 to 5 stay
                // "" and their rows do nothing.
                msLink1      = jsonObj.getString("URL1");
                msLink2      = jsonObj.getString("URL2");
                msLink3      = jsonObj.getString("URL3");
                msLink4      = jsonObj.getString("URL4");
                msLink5      = jsonObj.getString("URL5");
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			
			Intent lIn;
			
			// links that are missing or a JSON null ("null") are ignored
			switch( v.getId() ) {
			case R.id.layoutPage1 :

                // The comparison is made on the lower-cased link, so "NULL" or "Null" is skipped
                // as well.
                if( msLink1 == null || "".equals(msLink1) || "null".equals(msLink1.toLowerCase()) ) return;

                lIn = new Intent(getActivity(), WebBrowserActivity.class);
				// Each row has its own title resource, sns_link1 to sns_link5, matched to its link
				// by number.
				lIn.putExtra( "title", getString( R.string.sns_link1 ) );
	    		lIn.putExtra( "url", msLink1 );
	    		startActivity( lIn );
				break;
			case R.id.layoutPage2 :

                if( msLink2 == null || "".equals(msLink2) || "null".equals(msLink2.toLowerCase()) ) return;

                lIn = new Intent( getActivity(), WebBrowserActivity.class );
				lIn.putExtra( "title", getString( R.string.sns_link2 ) );
	    		lIn.putExtra( "url", msLink2 );
	    		startActivity( lIn );
				break;
			case R.id.layoutPage3 :

                if( msLink3 == null || "".equals(msLink3) || "null".equals(msLink3.toLowerCase()) ) return;

                lIn = new Intent( getActivity(), WebBrowserActivity.class );
				lIn.putExtra( "title", getString( R.string.sns_link3 ) );
	    		lIn.putExtra( "url", msLink3 );
	    		startActivity( lIn );
				break;
			case R.id.layoutPage4 :

                if( msLink4 == null || "".equals(msLink4) || "null".equals(msLink4.toLowerCase()) ) return;

                lIn = new Intent( getActivity(), WebBrowserActivity.class );
				lIn.putExtra( "title", getString( R.string.sns_link4 ) );
	    		lIn.putExtra( "url", msLink4 );
	    		startActivity( lIn );
				break;
			case R.id.layoutPage5 :

                // Like the other cases, this one returns instead of breaking when the link is
                // unusable, so no Intent is built and nothing is started.
                if( msLink5 == null || "".equals(msLink5) || "null".equals(msLink5.toLowerCase()) ) return;

                lIn = new Intent( getActivity(), WebBrowserActivity.class );
				lIn.putExtra( "title", getString( R.string.sns_link5 ) );
	    		lIn.putExtra( "url", msLink5 );
	    		startActivity( lIn );
				break;
			}
        }
    };
}
