/*
 * Shows award winners as a rotating list of item views built from JSON. The data comes as a JSON
 * string from the fragment arguments, the saved state or a refresh request. reset() inflates one
 * item view and one pair of enter and exit animations per winner, kept in parallel lists by index.
 * show() puts the first item on screen, and start() begins a loop on mhandlerSliding that calls
 * replaceWinnerItem() every 3000 ms. stop() and release() halt that loop, and tapping an item asks
 * TabsActivity to open the vote tab for its award type.
 */
package com.belvifen.smaglobal.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;
import com.belvifen.smaglobal.utils.ColorUtil;
import com.belvifen.smaglobal.utils.ImageUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnerFragment extends Fragment {
	private static final String TAG = "WinnerFragment";
	private static final String ARGS_JSON_CANDIDATE_TAB_TYPE = "jsonCandidateTabType";
	private static final String ARGS_JSON_DATA = "jsonData";

	private ViewGroup mviewContainer;
	private ImageView mbtnRefresh; 
	private TextView mtxtTopRankTitle;
	
	/**
	 * Last data applied, as a JSON string; saved in onSaveInstanceState and replaced by each
	 * refresh response, so a recreated fragment shows the latest data rather than the original
	 * arguments.
	 */
	private String msData = null;

	/**
	 * Index into marrView of the next item to slide in; wraps to 0 after the last item.
	 */
	private int miCount = 0;
	private Handler mhandlerSliding;
	/**
	 * View that slid in last and its index; replaceWinnerItem() plays the exit animation at
	 * miPreCount on it before the next item enters.
	 */
	private View mpreView;
	private int miPreCount;

	/**
	 * Parallel to marrView: index i holds the enter and exit animations of item i, so each view
	 * animates with its own Animation instance.
	 */
	private ArrayList<Animation> marrAniStart;
	private ArrayList<Animation> marrAniFinish;
	private ArrayList<View> marrView;

	/**
	 * misStarted records that start() ran; misShowOnce makes every later reset() call show()
	 * again, so a refresh keeps the first item visible.
	 */
	private boolean misStarted = false;
	private boolean misShowOnce = false;

	/**
	 * Item views are built only for the tab types in this array, in its order; data is the JSON
	 * text that holds the "winner" object.
	 */
	public static WinnerFragment newInstance(String[] jsonCandidateTabType, String data) {
		WinnerFragment fragment = new WinnerFragment();

		Bundle args = new Bundle();
		args.putStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE, jsonCandidateTabType);
		args.putString(ARGS_JSON_DATA, data);
		fragment.setArguments(args);

		return fragment;
	}

	public WinnerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_winner, container, false);

		mtxtTopRankTitle = (TextView) root.findViewById(R.id.txtTopRankTitle);
		mbtnRefresh = (ImageView) root.findViewById(R.id.btnRefresh);
		mviewContainer = (ViewGroup) root.findViewById(R.id.layoutContainer);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null || !isAdded())
			return;

		mbtnRefresh.setOnClickListener(mOnClickListener);
		mhandlerSliding = new Handler();
		
		JSONObject jsonData = null;
		try {
			if (getArguments() != null) {
				msData = getArguments().getString(ARGS_JSON_DATA, "");
				jsonData = new JSONObject(msData);
			}
			// Saved state is read after the arguments, so on recreation it overrides them with the
			// last refreshed data.
			if (savedInstanceState != null) {
				msData = savedInstanceState.getString(ARGS_JSON_DATA, "");
				jsonData = new JSONObject(msData);
			}
			reset(jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARGS_JSON_DATA, msData);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnRefresh) {
				connectWinner();
			}
		}
	};
	
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getActivity() instanceof TabsActivity) {
				// The item's tag holds its AwardType, set in reset().
				String awardType = (String) v.getTag();
				((TabsActivity) getActivity()).goVoteTab(awardType);
			}
		}
	};

	/**
	 * Each run swaps one item and then schedules the next run, so items rotate every 3000 ms until
	 * stop() clears the handler's messages with what 0. The hasMessages(0) check skips posting
	 * while such a message is still queued.
	 */
	private void continueSlideAnimation() {
		if (!mhandlerSliding.hasMessages(0)) {
			mhandlerSliding.postDelayed(new Runnable() {
				@Override
				public void run() {
					replaceWinnerItem();
					continueSlideAnimation();
				}
			}, 3000);
		}
	}

	/**
	 * Rebuilds all item views from jsonData. Any exception, such as a missing "winner",
	 * "CandidateInfo" or "UI_String" object or a non-numeric CandidateID, aborts the rest of the
	 * rebuild and leaves the container empty after release().
	 */
	private void reset(JSONObject jsonData) {
		try {
			// A null or empty object has no "winner" key, so getJSONObject below throws; the catch
			// then leaves the container cleared.
			if (jsonData == null) {
				jsonData = new JSONObject();
			}

			release();

			// For each tab type name, winner holds an array of award items; names with a missing
			// or empty array are skipped.
			JSONObject jsonWinner = jsonData.getJSONObject("winner");
			String [] jsonCandidateTabType = getArguments().getStringArray(ARGS_JSON_CANDIDATE_TAB_TYPE);
			int length = jsonCandidateTabType.length;
			if (marrView == null) {
				marrView = new ArrayList<View>();
			}
			marrView.clear();
			if (marrAniStart == null) {
				marrAniStart = new ArrayList<Animation>();
			}
			marrAniStart.clear();
			if (marrAniFinish == null) {
				marrAniFinish = new ArrayList<Animation>();
			}
			marrAniFinish.clear();

			String szTopRankTitle = "";
			for (int i = 0; i < length; i++) {
				JSONArray jsonAwardTypeList = jsonWinner.optJSONArray(jsonCandidateTabType[i]);
				if (jsonAwardTypeList == null || jsonAwardTypeList.length() == 0)
					continue;

				int iAwardTypeListCount = jsonAwardTypeList.length();
				for (int k = 0; k < iAwardTypeListCount; k++) {
					JSONObject jsonAwardTypeItem = jsonAwardTypeList.getJSONObject(k);
					JSONObject jsonCandidateInfo = jsonAwardTypeItem.getJSONObject("CandidateInfo");
					JSONObject jsonUIString = jsonAwardTypeItem.getJSONObject("UI_String");

					String szAwardType = jsonAwardTypeItem.optString("AwardType", "");
					String szCandidateID = jsonAwardTypeItem.optString("CandidateID", "");
					String szRank = jsonAwardTypeItem.optString("Rank", "");
					int iSort = jsonAwardTypeItem.optInt("Sort");
					String szName = jsonCandidateInfo.optString("Name", "");
					String szTitle = jsonCandidateInfo.optString("Title", "");
					// Overwritten for every item, so the header shows String_1 from the last item
					// built.
					szTopRankTitle = jsonUIString.optString("String_1", "");
					String szPositionName = jsonUIString.optString("String_2", "");
					
					View viewWinnerItem = View.inflate(getActivity(), R.layout.view_winner_item, null);
					if (viewWinnerItem == null)
						continue;

					marrView.add(viewWinnerItem);

					ImageView imgThumbnail = (ImageView) viewWinnerItem.findViewById(R.id.imgThumbnail);
					TextView txtRank = (TextView) viewWinnerItem.findViewById(R.id.txtRank);
					TextView txtDisplayName = (TextView) viewWinnerItem.findViewById(R.id.txtDisplayName);
					TextView txtDisplayTitle = (TextView) viewWinnerItem.findViewById(R.id.txtDisplayTitle);
					TextView txtDisplaySubTitle = (TextView) viewWinnerItem.findViewById(R.id.txtDisplaySubTitle);
					TextView txtDisplayType = (TextView) viewWinnerItem.findViewById(R.id.txtDisplayType);

					viewWinnerItem.setTag(szAwardType);
					viewWinnerItem.setOnClickListener(mOnItemClickListener);
					
					String url = jsonAwardTypeItem.optString("ImagePath");
					// Read as an int, unlike the optString above; getInt throws when CandidateID
					// is absent or not numeric, which ends the whole rebuild.
					int candidateId = jsonAwardTypeItem.getInt("CandidateID");
					ImageUtil.setCandidateImage(getActivity(), url, candidateId, imgThumbnail);

					txtDisplayName.setText(szName);
					txtDisplayTitle.setText(szTitle);
					txtDisplayType.setText(szPositionName);
					txtRank.setText(szRank);
					ColorUtil.setBackgroundColorByResource(getActivity(), txtRank, R.color.color_vote_order_bg_top);

					marrAniStart.add(AnimationUtils.loadAnimation(getActivity(), R.anim.up_to_down));
					marrAniFinish.add(AnimationUtils.loadAnimation(getActivity(), R.anim.down_to_up));
				}
			}

			mtxtTopRankTitle.setText(szTopRankTitle);

			// After a rebuild the container is empty, so show() adds the new first item only if
			// the screen was shown before.
			if (misShowOnce) {
				show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the exit animation on the previous item and the enter animation on item miCount, then
	 * advances the index. Example with 3 items: miCount goes 0, 1, 2, 0. Views are added to
	 * mviewContainer once and stay there until release().
	 */
	private void replaceWinnerItem() {
		try {
			if (mpreView != null)
				mpreView.startAnimation(marrAniFinish.get(miPreCount));

			if (marrView != null) {
				if (marrView.get(miCount) != null) {
					// Skips addView when the view is already a child, so a view that is reused on
					// a later cycle is not added twice.
					if (marrView.get(miCount).getParent() != mviewContainer)
						mviewContainer.addView(marrView.get(miCount));

					marrView.get(miCount).startAnimation(marrAniStart.get(miCount));
					mpreView = marrView.get(miCount);
					miPreCount = miCount;

					Log.d(TAG, "running winner, count : " + Integer.toString(miCount));
				}

				// Wraps to 0 at the last index or when the next slot is null; otherwise steps
				// forward by one.
				miCount = (miCount == marrView.size() - 1 || marrView.get(miCount + 1) == null) ? 0 : miCount + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds only item 0, and only when the container has no children, so repeated calls do not
	 * stack views.
	 */
	public void show() {
		try {
			misShowOnce = true;

			if (marrView == null || marrView.size() == 0)
				return;

			View view = marrView.get(0);
			if (view == null)
				return;

			// If the container already holds a child, it is left as it is.
			if (mviewContainer.getChildCount() == 0)
				mviewContainer.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start() {
		if (marrView != null && marrView.size() > 0) {
			stop();
			replaceWinnerItem();
			// stop() reset miCount to 0, so the call above shows item 0; with a single item it
			// stays static.
			if (marrView.size() > 1) // 2개 이상의 수상자가 있으면 slide 모드
				continueSlideAnimation();
		}

		misStarted = true;
	}

	public void stop() {
		misStarted = false;
		miCount = 0;
		if (mhandlerSliding != null)
			mhandlerSliding.removeMessages(0);
	}

	/**
	 * Must run before a rebuild: it stops the loop and drops every view, so replaceWinnerItem()
	 * cannot animate a view from the old list.
	 */
	public void release() {
		stop();
		mviewContainer.removeAllViews();
		mpreView = null;
		miPreCount = 0;
	}

	//----------------------------------------------------------------------------------------------
	// Internet Process
	//----------------------------------------------------------------------------------------------
	private void connectWinner() {
		HttpApi.winner(getActivity(), mResponseWinnerOkConnectListener);
	}

	DefaultHttpApi.ResponseSuccessListener mResponseWinnerOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
		@Override
		public void onResponse(JSONObject jsonResponse) {
			try {
				// A code of 204 is treated as no data; reset() then finds no "winner" and the list
				// stays empty.
				JSONObject jsonData = jsonResponse.getInt("code") == 204 
						? new JSONObject() : jsonResponse.getJSONObject("data");

				msData = jsonData.toString();
				reset(jsonData);
				
				// The loop starts only the first time data arrives; if it is already running, it
				// keeps running over the new views.
				if (!misStarted)
					start();
			} catch (Exception e) {		
				AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
			}
		}
	};
}
