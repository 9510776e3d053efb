/*
 * Shows a home screen with a background image, a logo, a headline notice bar and a rotating list
 * of award winners built from JSON. newInstance packs the award types, winner JSON and notice JSON
 * into the arguments. onActivityCreated reads them, with saved state taking precedence for the
 * winner JSON, and reset() builds one item view plus a start and a finish animation for each
 * winner row. start() shows the first item; with two or more items, a Handler reruns
 * replaceWinnerItem every 3000 ms until stop() or release(). The refresh button requests winner
 * data through HttpApi.winner, and its success listener rebuilds the list and restarts the
 * rotation.
 */
package com.belvifen.smaglobal.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.constants.StaticUrls;
import com.belvifen.smaglobal.browser.WebBrowserActivity;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.ColorUtil;
import com.belvifen.smaglobal.utils.ImageUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Top3AniFragment extends Fragment {

	private static final String TAG = "Top3AniFragment";
	
	private ImageView mimgHome;
	/**
	 * Set from the notice JSON's HeadLineURL and passed as-is to goNewsTab; it stays null when
	 * setNotice throws before reaching it.
	 */
	private String msHeadLineUrl;
	
	private Button mbtnViewAll;
	private LinearLayout mlayoutNoticeBar;
	private TextView mtxtNotice;
	
	private ImageView mimgLogo;
	private TextView mtxtTopRankTitle;
	private ImageView mbtnRefresh;
	private ViewGroup mviewContainer;
	/**
	 * marrView, marrAniStart and marrAniFinish are filled together in reset(), so index i in each
	 * list refers to the same winner row.
	 */
	private ArrayList<View> marrView;
	private ArrayList<Animation> marrAniStart;
	private ArrayList<Animation> marrAniFinish;
	/**
	 * Award type keys from the arguments; their order sets the order of items in the rotation, and
	 * the first key is used by the View All button.
	 */
	private String[] marrAwardType;
	
    /**
     * The item last animated in and its index, so the next step can play that item's finish
     * animation; only release() clears them.
     */
    private View mpreView;
    /**
     * Index of the item the next replaceWinnerItem call brings in; stop() resets it to 0.
     */
    private int miCount;
    private int miPreCount;
    /**
     * misStarted tracks whether start() ran since the last stop(). misShowOnce records that show()
     * was called, so each later reset() re-adds the first item.
     */
    private boolean misStarted;
    private boolean misShowOnce;
	
    private Handler mhandlerSliding;
	private static final String ARGS_JSON_CANDIDATE_TAB_TYPE = "jsonCandidateTabType";
	private static final String ARGS_JSON_DATA = "jsonData";
	private static final String ARGS_JSON_NOTICE = "jsonNotice";
	/**
	 * Last winner JSON text, kept so onSaveInstanceState can store it and a recreated fragment
	 * rebuilds the same list.
	 */
	private String msData;
	
	public static Top3AniFragment newInstance(String[] parrAwardType, String jsonData, String jsonNotice) {
		final Top3AniFragment fragment = new Top3AniFragment();
		final Bundle args = new Bundle();
		args.putStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE, parrAwardType);
		args.putString(ARGS_JSON_DATA, jsonData);
		args.putString(ARGS_JSON_NOTICE, jsonNotice);
		fragment.setArguments(args);
		return fragment;
	}
	
    /**
     * Fragments are recreated through this public no-argument constructor, so every input travels
     * in the arguments Bundle built by newInstance.
     */
    public Top3AniFragment() {
    	miCount = 0;
    	msData = null;
    	misStarted = false;
    	misShowOnce = false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_top3_ani, container, false);

		mtxtTopRankTitle = (TextView) view.findViewById(R.id.txtTopRankTitle);
        mbtnRefresh = (ImageView) view.findViewById(R.id.btnRefresh);
        mviewContainer = (ViewGroup) view.findViewById(R.id.layoutContainer);
        // Read here, before onActivityCreated, because reset() iterates this array.
        marrAwardType = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE);
        
        mlayoutNoticeBar = (LinearLayout)view.findViewById(R.id.layoutNoticeBar);
		mtxtNotice = (TextView)view.findViewById(R.id.txtNotice);
		
		mimgHome = (ImageView)view.findViewById(R.id.imgHome);
		mimgLogo = (ImageView)view.findViewById(R.id.imgLogo);
		mbtnViewAll = (Button)view.findViewById(R.id.btnViewAll);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(getActivity() == null || !isAdded())
			return;
        
        mbtnRefresh.setOnClickListener(mOnClickListener);
        mbtnViewAll.setOnClickListener(mOnClickListener);
        mlayoutNoticeBar.setOnClickListener(mOnClickListener);
        mimgHome.setOnClickListener(mOnClickListener);

		setHomeImage();
        setNotice();
        // Created before reset() so that release() can clear it and start() can post to it.
        mhandlerSliding = new Handler();
        try {
            JSONObject jsonObj = null;
            if(getArguments() != null) {
            	// A missing key yields "", which JSONObject rejects with a JSONException, so
            	// reset() is skipped and no items are built.
            	msData = getArguments().getString(ARGS_JSON_DATA, "");
                jsonObj = new JSONObject(msData);
            }
            
        	// Read after the arguments and replaces them, so data fetched through the refresh
        	// button survives recreation in place of the original winner JSON.
        	if(savedInstanceState != null){
                msData = savedInstanceState.getString(ARGS_JSON_DATA, "");
        		jsonObj = new JSONObject(msData);
            }
            reset(jsonObj);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	outState.putString(ARGS_JSON_DATA, msData);
    }
    /**
     * The preference only signals that a downloaded image exists. The bitmap itself is read from
     * an app-private file. Any failure to open or decode it falls back to the bundled drawable.
     */
    private void setHomeImage(){
		final SharedPreferences saveSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String homeImg = saveSharedPreferences.getString("com.belvifen.smaglobal.HomeImageUrl", "");
		if(!"".equals(homeImg)){
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				FileInputStream in = getActivity().openFileInput("img_home_bg");
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				if(bitmap != null) mimgHome.setImageBitmap(bitmap);
				else mimgHome.setImageResource(R.drawable.img_home_bg);
			} catch(Exception e){
				e.printStackTrace();
				mimgHome.setImageResource(R.drawable.img_home_bg);
			}
		} else {
			mimgHome.setImageResource(R.drawable.img_home_bg);
		}
		
		// Same lookup for the logo, with its own preference key, file and fallback drawable.
		String homeLogoImg = saveSharedPreferences.getString("com.belvifen.smaglobal.HomeLogoImageUrl", "");
		if(!"".equals(homeLogoImg)){
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				FileInputStream in = getActivity().openFileInput("img_home_logo");
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				if(bitmap != null) mimgLogo.setImageBitmap(bitmap);
				else mimgLogo.setImageResource(R.drawable.img_home_logo);
			} catch(Exception e){
				e.printStackTrace();
				mimgLogo.setImageResource(R.drawable.img_home_logo);
			}
		} else {
			mimgLogo.setImageResource(R.drawable.img_home_logo);
        }
	}
	
	private void setNotice(){
	    try {
	    	if(getArguments() == null)
				return;
			
			// getString throws on a missing key. A missing HeadLineMsg leaves both the text and
			// the URL unchanged; a missing HeadLineURL leaves only the URL unchanged.
			final JSONObject noticeObj = new JSONObject(getArguments().getString(ARGS_JSON_NOTICE, ""));
			final String headLineMsg = noticeObj.getString("HeadLineMsg");
			mtxtNotice.setText(headLineMsg == null ? "" : headLineMsg);
			msHeadLineUrl = noticeObj.getString("HeadLineURL");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void continueSlideAnimation(){
        // Posts only when the handler reports no pending message with what 0. Each run replaces
        // the item and then calls this again, so the chain repeats every 3000 ms until stop()
        // removes the callbacks.
        if(!mhandlerSliding.hasMessages(0)){
            mhandlerSliding.postDelayed(new Runnable() {
			    public void run() {
	            	replaceWinnerItem();
	    			continueSlideAnimation();
			    }
			}, 3000);
		}
	}
    
	private void reset(JSONObject jsonObjParam) {
	    try {
	    	// A null input becomes an empty object. Its missing "winner" key makes getJSONObject
	    	// throw into the catch after release() has already emptied the container.
	    	final JSONObject jsonObj = (jsonObjParam == null) ? new JSONObject() : jsonObjParam;
	    	release();
	    	final JSONObject jsonObjWinner = jsonObj.getJSONObject("winner");
	    	final int iLenAwardType = marrAwardType.length;

    		if(marrView == null) marrView = new ArrayList<View>();
    		marrView.clear();
    		if(marrAniStart == null) marrAniStart = new ArrayList<Animation>();
    		marrAniStart.clear();
    		if(marrAniFinish == null) marrAniFinish = new ArrayList<Animation>();
    		marrAniFinish.clear();
    		
    		// Overwritten by every row, so the title ends up as String_1 of the last row of the
    		// last non-empty award type.
    		String topRank = "";
            for(int j=0; j<iLenAwardType; j++) {
            	String key = marrAwardType[j];
            	JSONArray jsonArray = jsonObjWinner.optJSONArray(key);
            	// Award types that are absent from "winner" or have no rows add nothing.
            	if(jsonArray == null || jsonArray.length() == 0)
            		continue;
            	
            	for(int k=0; k < jsonArray.length(); k++) {
                	final JSONObject row = jsonArray.getJSONObject(k);
                	final JSONObject candidateInfo = row.getJSONObject("CandidateInfo");
                	final JSONObject uiString = row.getJSONObject("UI_String");
                	
                	final String type = row.optString("AwardType", "");
                	final String rank = row.optString("Rank", "");
                	
                	final String name = candidateInfo.optString("Name", "");
                	final String title = candidateInfo.optString("Title", "");
                	topRank = uiString.optString("String_1", "");
                	final String subTitle = uiString.optString("String_2", "");
                	final View item = View.inflate(getActivity(), R.layout.view_winner_item, null);
                    // The view and both animations are appended only inside this branch, which
                    // keeps the three lists the same length.
                    if(item != null) {
                        marrView.add(item);
                    	ImageView imgPhoto = (ImageView) item.findViewById(R.id.imgThumbnail);
                    	TextView txtRank = (TextView) item.findViewById(R.id.txtRank);
    					TextView txtDisplayName = (TextView) item.findViewById(R.id.txtDisplayName);
    					TextView txtDisplayTitle = (TextView) item.findViewById(R.id.txtDisplayTitle);
    					TextView txtDisplaySubTitle = (TextView) item.findViewById(R.id.txtDisplaySubTitle);
    					TextView txtDisplayType = (TextView) item.findViewById(R.id.txtDisplayType);
    					
    					// The tag carries the row's AwardType for mOnItemClickListener.
    					item.setTag(type);
                    	item.setOnClickListener(mOnItemClickListener);
                    	ImageUtil.setCandidateImage(getActivity(), row.optString("ImagePath"), row.getInt("CandidateID"), imgPhoto);
            			txtDisplayName.setText(name);
            			txtDisplayTitle.setText(title);
            			txtDisplayType.setText(subTitle);
            			txtRank.setText(rank);
            			ColorUtil.setBackgroundColorByResource(getActivity(), txtRank, R.color.color_vote_order_bg_top);
            			marrAniStart.add(AnimationUtils.loadAnimation(getActivity(), R.anim.up_to_down));
                    	marrAniFinish.add(AnimationUtils.loadAnimation(getActivity(), R.anim.down_to_up));
                    }
                }
            }
            
            mtxtTopRankTitle.setText(topRank);
            
            // Re-adds the first item if show() was called earlier, since release() emptied the
            // container.
            if(misShowOnce)
            	show();
	    } catch(Exception e) {
            e.printStackTrace();
        }
	}
    
	private void replaceWinnerItem(){
        try {
        	// Plays the finish animation on the item shown last, while the next item starts its
        	// own animation below.
        	if(mpreView != null){
        		mpreView.startAnimation(marrAniFinish.get(miPreCount));
        	}
    		
			if(marrView != null) {
				if(marrView.get(miCount) != null) {
					// Each item is added to the container once and stays there until release();
					// later rounds only restart its animation.
					if(marrView.get(miCount).getParent() != mviewContainer){
						mviewContainer.addView(marrView.get(miCount));
		        	}
					marrView.get(miCount).startAnimation(marrAniStart.get(miCount));
					mpreView = marrView.get(miCount);
					miPreCount = miCount;
	            	Log.d(TAG, "running winner, count : "+Integer.toString(miCount));
				}
				
				// Wraps to 0 after the last index. The size test comes first, so get(miCount+1)
				// never reads past the end. With 3 items, miCount goes 0, 1, 2, 0.
				if(miCount == (marrView.size() - 1) || marrView.get(miCount+1) == null)
					miCount = 0;
				else
					miCount++;
			}
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
	public void show(){
		try {
			misShowOnce = true;
			// misShowOnce is set before this check, so a call made while there are no items still
			// makes the next reset() show the first one.
			if(marrView == null || marrView.size() == 0)
				return;
			
			final View firstView = marrView.get(0);
			if(firstView == null)
				return;
			
			// Adds only when the container is empty, so repeated calls don't insert the first view
			// twice.
			if(mviewContainer.getChildCount() == 0) {
				mviewContainer.addView(firstView);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void start(){
		if(marrView != null && marrView.size() > 0){
			// stop() clears pending steps and sets miCount to 0, so the rotation restarts from the
			// first item, which replaceWinnerItem shows at once.
			stop();
			replaceWinnerItem();
            // A single item is shown without scheduling further steps.
            if(marrView.size() > 1) {
            	continueSlideAnimation();
            }
		}
		// Set even when there are no items to rotate.
		misStarted = true;
	}
	
	public void stop(){
		misStarted = false;
		miCount = 0;
        if(mhandlerSliding != null) {
        	// drops the pending slide runnable along with any other message
        	mhandlerSliding.removeCallbacksAndMessages(null);
        }
	}
	
	public void release(){
		stop();
        // Detaches every item; replaceWinnerItem re-adds them on demand, and reset() builds new
        // ones.
        mviewContainer.removeAllViews();
        // Clearing mpreView keeps the next step from animating a view from the old list.
        mpreView = null;
        miPreCount = 0;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnRefresh:
				connectWinner();
				break;
			case R.id.btnViewAll:
				// Opens the vote tab on the first award type.
				if(getActivity() instanceof TabsActivity) {
					((TabsActivity)getActivity()).goVoteTab(marrAwardType == null ? null : marrAwardType[0]);
				}
				break;
			case R.id.layoutNoticeBar:
				// Goes through the static TabsActivity instance rather than getActivity().
				TabsActivity.getInstance().goNewsTab(msHeadLineUrl);
				break;
			case R.id.imgHome:
				// Opens the in-app browser on the home URL, passing the title and url as extras.
				final Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
				intent.putExtra("title", getString(R.string.title_home));
				intent.putExtra("url", StaticUrls.WEB_HOME);
				startActivity(intent);
				break;
			}
		}
	};
		
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(getActivity() instanceof TabsActivity) {
				final String type = (String)v.getTag();
				((TabsActivity)getActivity()).goVoteTab(type);
			}
		}
	};
	
	DefaultHttpApi.ResponseSuccessListener mResponseWinnerOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObj) {
            try {
                // A response code of 204 replaces the data with an empty object; reset() then
                // empties the container and stops at the missing "winner" key.
                final JSONObject jsonObjData = (jsonObj.getInt("code") == 204) ? new JSONObject() : jsonObj.getJSONObject("data");
                // Stored before reset() so onSaveInstanceState keeps the refreshed data.
                msData = jsonObjData.toString();
                reset(jsonObjData);
                // reset() calls release(), whose stop() clears misStarted, so start() runs after
                // every refresh that gets past release().
                if(!misStarted)
                	start();
            } catch (Exception e) {
                // Only errors raised outside reset() land here, since reset() catches its own.
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    private void connectWinner() {
        // The result arrives through mResponseWinnerOkConnectListener.
        HttpApi.winner(getActivity(), mResponseWinnerOkConnectListener);
    }
}
