/*
 * Shows the home screen's background image, logo and an optional headline notice bar, using a JSON
 * object and a show-notice flag passed in at creation. onActivityCreated reads "HeadLineMsg" and
 * "HeadLineURL" from the JSON. For each image it then checks a default SharedPreferences key: a
 * non-empty value means a file saved earlier in app-private storage is decoded and shown, and
 * otherwise, or on any failure, the bundled drawable is used. The shared click listener opens the
 * fixed home URL in WebBrowserActivity for the background image and hands the headline URL to
 * TabsActivity.goNewsTab for the notice bar.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.browser.WebBrowserActivity;

import org.json.JSONObject;

import java.io.FileInputStream;

public class MainImageFragment extends Fragment {
	private static final String ARGS_JSON_DATA = "jsonData";
	private static final String ARGS_IS_SHOW_NOTICE = "isShowNotice";
	ImageView mimgHome;
	ImageView mimgLogo;
	LinearLayout mlayoutNoticeBar;
	TextView mtxtNotice;
	String msHeadLineUrl;
	

	/**
	 * abIsShowNotice can only hide the bar; the bar also stays hidden whenever the headline
	 * message is empty.
	 */
	public static MainImageFragment newInstance( String asJsonData, boolean abIsShowNotice ) {
		MainImageFragment fragment = new MainImageFragment();

		Bundle args = new Bundle();
		args.putString(ARGS_JSON_DATA, asJsonData);
		args.putBoolean( ARGS_IS_SHOW_NOTICE, abIsShowNotice );
		fragment.setArguments(args);

		return fragment;
	}
	
	public MainImageFragment() {
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View lView = inflater.inflate( R.layout.fragment_main_image, container, false );
		mlayoutNoticeBar = (LinearLayout)lView.findViewById( R.id.layoutNoticeBar ); 
		mtxtNotice = (TextView)lView.findViewById( R.id.txtNotice );
		mimgHome = (ImageView)lView.findViewById( R.id.imgHome );
		mimgLogo = (ImageView)lView.findViewById( R.id.imgLogo );
		return lView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		
		if( getActivity() == null || !isAdded() ) return;
		
		mlayoutNoticeBar.setOnClickListener( mClickListener );
		mimgHome.setOnClickListener( mClickListener );

		String lsHeadLineMsg;

		try {
			String lsJson;
			JSONObject jsonObj;

			if( getArguments() != null ) {
                // When no JSON was stored, the default "" is not a valid JSON object, so the
                // constructor throws. The outer catch logs it, and the images, notice text and bar
                // visibility keep whatever the layout declares.
                lsJson = getArguments().getString(ARGS_JSON_DATA, "");
				jsonObj = new JSONObject(lsJson);

                lsHeadLineMsg = jsonObj.optString("HeadLineMsg", "");
				mtxtNotice.setText(lsHeadLineMsg);
				
				msHeadLineUrl = jsonObj.optString("HeadLineURL", "");
								
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
				Bitmap bitmap;
				
				// use the downloaded home image if one has been stored, otherwise the bundled one
				if( !"".equals( preferences.getString( "com.belvifen.smaglobal.HomeImageUrl" , "" ) ) ) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// openFileInput throws when the file does not exist; the catch below then
						// shows the bundled image.
						FileInputStream lIn = getActivity().openFileInput( "img_home_bg" );
						// decodeStream returns null for data it cannot decode, and that case also
						// falls back to the bundled drawable.
						bitmap = BitmapFactory.decodeStream( lIn , null , options );
						lIn.close();
						
						if( bitmap != null ) mimgHome.setImageBitmap( bitmap );
						else mimgHome.setImageResource( R.drawable.img_home_bg );
					}
					catch( Exception e ) {
						e.printStackTrace();
						mimgHome.setImageResource( R.drawable.img_home_bg );
					}

				}
				else {
					mimgHome.setImageResource( R.drawable.img_home_bg );
				}
				
				// As with the background, only whether the stored value is empty matters; the
				// picture itself is read from the file "img_home_logo".
				if( !"".equals( preferences.getString( "com.belvifen.smaglobal.HomeLogoImageUrl" , "" ) ) ) {
									
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						FileInputStream lIn = getActivity().openFileInput( "img_home_logo" );
						bitmap = BitmapFactory.decodeStream( lIn , null , options );
						lIn.close();
						
						if( bitmap != null ) mimgLogo.setImageBitmap( bitmap );
						else mimgLogo.setImageResource( R.drawable.img_home_logo );
					}
					catch( Exception e ) {
						e.printStackTrace();
						mimgLogo.setImageResource( R.drawable.img_home_logo );
					}
					
				}
				else {
					mimgLogo.setImageResource( R.drawable.img_home_logo );
				}
				
				// && binds before ?:, so the bar is VISIBLE only when the flag is set (true if
				// absent) and the message is non-empty. For example, flag true with message ""
				// gives GONE.
				mlayoutNoticeBar.setVisibility( getArguments().getBoolean( ARGS_IS_SHOW_NOTICE , true ) && ( !"".equals(lsHeadLineMsg) ) ? View.VISIBLE : View.GONE );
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
        		// msHeadLineUrl is "" when the JSON had no "HeadLineURL", and stays null when
        		// parsing failed.
        		TabsActivity.getInstance().goNewsTab( msHeadLineUrl );
		        break;
	        }
        }
    };

}
