/*
 * Shows one award's candidate ranking in a swipe-to-refresh list and opens a detail screen when a
 * user with a stored access token taps a row. Each refresh started here, at startup, by a swipe or
 * by the sort toggle, first requests the server config, which refills the tab arrays, sets the
 * current season and passes season info to the host activity. The config success handler then
 * requests the candidate list for the current sort, season and award tab. That response rebuilds
 * malistVote, the list the adapter renders, and the adapter is then notified.
 */
package com.belvifen.smaglobal.vote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.TabsActivity;
import com.belvifen.smaglobal.base.BaseSwipeRefreshRecyclerFragment;
import com.belvifen.smaglobal.base.PagerSlidingTabStripFragment;
import com.belvifen.smaglobal.tools.AlertDialogListener;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoteListFragment extends Fragment {

    private static final String TAG = "VoteListFragment";

    private static final String ARGS_TAB_NAME = "TabName";
    private static final String ARGS_TAB_TYPE = "TabType";
    private static final String ARGS_SEASON_TYPE = "seasonType";
    private static final String ARGS_AWARD_TYPE = "awardType";

    /**
     * Ties startActivityForResult in the item click listener to the check in onActivityResult.
     */
    private static final int REQUEST_CODE_VOTE_DETAIL = 1000;

    private String[] marrTabNames;
    private String[] marrTabTypes;
    private BaseSwipeRefreshRecyclerFragment mfragSwipeRefresh;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private VoteListAdapter mAdapter;
    private TextView mTxtLoadedDate;
    private TextView mTxtCurSortType;
    private TextView mTxtChangeSortType;
    private String[] arrCurSortType;
    private String[] arrChangeSortType;
    private String[] arrSeasonType;

    /**
     * Index into marrTabTypes choosing which award tab this fragment lists.
     */
    private int miAwardType = 0;
    /**
     * 0 or 1; indexes arrCurSortType, arrChangeSortType and the key_vote_sort_type keys alike.
     */
    private int miSortType = 0;
    private String msSeasonType = "";

    private ArrayList<VoteColumn> malistVote;

    /**
     * The arguments carry the tab arrays, season key and award index that onActivityCreated reads
     * back.
     */
    public static VoteListFragment newInstance(String[] arrTabNames, String[] arrTabTypes, int awardType, String sSeasonType) {
        VoteListFragment fragment = new VoteListFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARGS_TAB_NAME, arrTabNames);
        args.putStringArray(ARGS_TAB_TYPE, arrTabTypes);
        args.putString(ARGS_SEASON_TYPE, sSeasonType);
        args.putInt(ARGS_AWARD_TYPE, awardType);
        fragment.setArguments(args);

        return fragment;
    }

    public VoteListFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vote_list, container, false);

        mTxtLoadedDate = (TextView) view.findViewById(R.id.txtLoadedDate);
        mTxtCurSortType = (TextView) view.findViewById(R.id.txtCurSortType);
        mTxtChangeSortType = (TextView) view.findViewById(R.id.txtChangeSortType);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns early when not attached to an activity, since everything below needs it.
        if (!isAdded() || getActivity() == null) return;

        mTxtChangeSortType.setOnClickListener(mClickListener);

        // The RecyclerView and SwipeRefreshLayout come from a child fragment found by id, not from
        // this fragment's own views.
        mfragSwipeRefresh = (BaseSwipeRefreshRecyclerFragment) getChildFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler);
        mSwipeRefreshLayout = mfragSwipeRefresh.getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);

        mRecyclerView = mfragSwipeRefresh.getRecyclerView();
        mRecyclerView.addOnScrollListener(TabsActivity.getInstance().getRecyclerViewScrollListener());

        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        // getArguments() is read directly here; if it is null the exception is caught and the
        // season and tab arrays keep their defaults.
        try {
            msSeasonType = getArguments().getString(ARGS_SEASON_TYPE, "");
            marrTabNames = getArguments().getStringArray(ARGS_TAB_NAME);
            marrTabTypes = getArguments().getStringArray(ARGS_TAB_TYPE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Saved tab arrays take precedence over the arguments, since the config response may have
        // rewritten them in place.
        if (savedInstanceState != null) {
            marrTabNames = savedInstanceState.getStringArray(ARGS_TAB_NAME);
            marrTabTypes = savedInstanceState.getStringArray(ARGS_TAB_TYPE);
        }

        arrCurSortType = getResources().getStringArray(R.array.vote_cur_sort_type);
        arrChangeSortType = getResources().getStringArray(R.array.vote_change_sort_type);
        arrSeasonType = getResources().getStringArray(R.array.key_vote_season_type);

        miAwardType = args.getInt(ARGS_AWARD_TYPE, 0);
        // The initial sort is index 1, so the first labels and request use the second entry of
        // each sort array.
        miSortType = 1;

        malistVote = new ArrayList<>();

        // The adapter keeps a reference to malistVote, which the candidate response clears and
        // refills before notifying.
        mAdapter = new VoteListAdapter(getActivity(), malistVote, mItemClickListener, miAwardType, msSeasonType);

        mRecyclerView.setAdapter(mAdapter);

        setSortTypeTexts();
        refreshItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Types are saved only together with names, matching how both are restored.
        if (marrTabNames != null) {
            outState.putStringArray(ARGS_TAB_NAME, marrTabNames);
            outState.putStringArray(ARGS_TAB_TYPE, marrTabTypes);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the detail screen switches the host to the charge tab.
        if(requestCode == REQUEST_CODE_VOTE_DETAIL && resultCode == Activity.RESULT_OK){
            TabsActivity.getInstance().setCurrentTab(TabsActivity.TAB_CHARGE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            final int viewID = view.getId();

            switch (viewID) {
                case R.id.txtChangeSortType:
                    // The toggle label shows arrChangeSortType[miSortType], so its text reveals
                    // the current sort: showing entry 1 switches to sort 0, showing entry 0
                    // switches to sort 1, and any other text falls back to 0. The whole chain then
                    // reruns, config first, then the candidate list.
                    final String sChangeSortType = mTxtChangeSortType.getText().toString();
                    miSortType = 0;
                    if (sChangeSortType.equals(arrChangeSortType[1])) {
                        miSortType = 0;
                    } else if (sChangeSortType.equals(arrChangeSortType[0])) {
                        miSortType = 1;
                    }

                    setSortTypeTexts();
                    refreshItems();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps need a non-empty stored access token; otherwise a login prompt is shown
            // instead.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VoteListFragment.this.getActivity());
            String sAccessToken = prefs.getString("com.belvifen.smaglobal.AccessToken", "");

            if (!sAccessToken.equals("")) {
                // The adapter tags each row root with its position; a missing tag or a position
                // past the current list end opens nothing.
                int position = -1;
                if (view.getTag() != null) {
                    position = (int) view.getTag();
                }

                if (position != -1) {
                    if (malistVote != null && malistVote.size() > position) {
                        VoteColumn item = malistVote.get(position);

                        // Every field of the entry plus both tab arrays goes to the detail screen
                        // as extras.
                        Intent intent = new Intent(VoteListFragment.this.getContext(), VoteDetailActivity.class);
                        intent.putExtra("candidateID", item.getCandidateID());
                        intent.putExtra("sort", item.getSort());
                        intent.putExtra("name", item.getName());
                        intent.putExtra("title", item.getTitle());
                        intent.putExtra("age", item.getAge());
                        intent.putExtra("bodyInfo", item.getBodyInfo());
                        intent.putExtra("votePercent", item.getVotePercent());
                        intent.putExtra("rank", item.getRank());
                        intent.putExtra("awardType", item.getAwardType());
                        intent.putExtra("sortType", item.getSortType());
                        intent.putExtra("seasonType", item.getSeasonType());
                        intent.putExtra("imgUrl", item.getImgUrl());
                        intent.putExtra("CandidateTabName", marrTabNames);
                        intent.putExtra("CandidateTabType", marrTabTypes);

                        startActivityForResult(intent, REQUEST_CODE_VOTE_DETAIL);
                    }
                }
            } else {
                AlertDialogManager.showAlertDialog(getActivity(), R.string.alert_need_login, R.string.alert_confirm, AlertDialogListener.loginClickListener(getActivity()),
                        R.string.alert_cancel, null);
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            VoteListFragment.this.refreshItems();
        }
    };

    /**
     * Both labels are indexed by miSortType, which must stay within both arrays.
     */
    private void setSortTypeTexts() {
        mTxtCurSortType.setText(arrCurSortType[miSortType]);
        mTxtChangeSortType.setText(arrChangeSortType[miSortType]);
    }

    private void refreshItems() {
        connectConfig();
    }

    private void stopSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void connectConfig() {
        // The swipe indicator is cleared as the request is issued, not when it completes.
        stopSwipeRefresh();

        HttpApi.config(getActivity(),
                mResponseConfigOkConnectListener, mRequestConfigErrorConnectListener);
    }

    DefaultHttpApi.ResponseSuccessListener mResponseConfigOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(final JSONObject response) {
            try {
                JSONObject objData = response.getJSONObject("data");
                JSONArray aryAwardType = objData.getJSONArray("AwardType");
                int iRetAwardListCount = 0;

                // Tab entries are written into the existing arrays by index, so they must already
                // have at least as many slots as AwardType has items; a longer list or null arrays
                // throw into the catch, which shows the generic error dialog and skips the
                // candidate request. A missing key read with getString below fails the same way.
                if (aryAwardType != null) {
                    iRetAwardListCount = aryAwardType.length();
                    if (iRetAwardListCount > 0) {
                        for (int i = 0; i < iRetAwardListCount; ++i) {
                            JSONObject jItem = aryAwardType.getJSONObject(i);
                            marrTabNames[i] = jItem.getString("Title");
                            marrTabTypes[i] = jItem.getString("Type");
                        }
                    }
                }

                msSeasonType = objData.getString("Current_Season");

                // Season settings are repackaged under the key names the host activity receives as
                // a JSON string.
                JSONObject objSeason = new JSONObject();
                objSeason.put("ButtonURL", objData.getString("Button_URL"));
                objSeason.put("IsShowButton", objData.getString("IsShow_Button"));
                objSeason.put("CurrentSeason", msSeasonType);
                objSeason.put("ButtonTitle", objData.getJSONObject("Button_Title").getString("Button_Title_Android"));
                objSeason.put("IsShowChargeButton", objData.getString("IsChargeShow_Button"));

                // Updating the adapter's season before the list loads makes the next bind use this
                // season's band limits.
                mAdapter.setSeasonType(msSeasonType);

                ((TabsActivity) getActivity()).setSeasonInfo(objSeason.toString());
                ((PagerSlidingTabStripFragment) getParentFragment()).setTitles(marrTabNames);

                setSortTypeTexts();
                connectCandidateList(miSortType);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mRequestConfigErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(final JSONObject response) {
            try {
                // Shows the server's message, or an empty one if absent, and clears the refresh
                // indicator in every case.
                String sMsg = response.optString("message");

                AlertDialogManager.showAlertDialog(getActivity(), sMsg);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                stopSwipeRefresh();
            }
        }
    };

    public void connectCandidateList(int iSortType) {
        stopSwipeRefresh();

        // Stored so entries built from the response record the sort they were fetched with.
        miSortType = iSortType;

        String[] arrSortType = getResources().getStringArray(R.array.key_vote_sort_type);

        // The sort index maps to a server key, and the award index picks the tab type: with
        // miAwardType 2 the request sends marrTabTypes[2].
        HttpApi.candidate(getActivity(), arrSortType[iSortType], msSeasonType, marrTabTypes[miAwardType],
                mResponseCandidateListOkConnectListener, mRequestCandidateListErrorConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseCandidateListOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(final JSONObject response) {
            try {
                // Both data and today must be present even for code 204; for 204 the inner data
                // string is not parsed and an empty list results.
                int code = response.getInt("code");
                JSONObject objData = response.getJSONObject("data");
                String sDataString = objData.getString("data");
                String sToday = objData.getString("today");

                mTxtLoadedDate.setText(getString(R.string.vote_loaded_date, sToday));

                JSONArray aryCandidates = null;

                if (code == 204) {
                    aryCandidates = new JSONArray();
                } else {
                    aryCandidates = new JSONArray(sDataString);
                }

                int iRetCount = aryCandidates.length();
                JSONObject objCandidate;

                // Cleared before parsing, so a failure mid-loop leaves only the entries built so
                // far.
                malistVote.clear();

                for (int i = 0; i < iRetCount; ++i) {
                    int nCandidateID = 0;
                    String sAwardType = "";
                    String sVotePercent = "";
                    String sImgPath = "";
                    int nSort = 0;
                    String sAge = "";
                    String sBody = "";
                    String sName = "";
                    String sTitle = "";

                    objCandidate = (JSONObject) aryCandidates.get(i);

                    // The opt lookups fall back to 0 or an empty string when a key is missing, but
                    // CandidateInfo is required and its absence aborts the loop.
                    nCandidateID = objCandidate.optInt("CandidateID");
                    sAwardType = objCandidate.optString("AwardType");
                    sVotePercent = objCandidate.optString("VotePercent");
                    sImgPath = objCandidate.optString("ImagePath");
                    nSort = objCandidate.optInt("Sort");
                    sAge = objCandidate.optString("Age");
                    sBody = objCandidate.optString("Body");

                    String sCandidateInfo = objCandidate.getString("CandidateInfo"); //Format(Info) 형태로 받아와서 한번더 파싱
                    JSONObject objCandidateInfo = new JSONObject(sCandidateInfo);

                    sName = objCandidateInfo.optString("Name");
                    sTitle = objCandidateInfo.optString("Title");

                    // Rank is the response order plus one, so the entry at position 0 has rank 1
                    // and rank always matches the adapter's band position.
                    VoteColumn item = new VoteColumn(nCandidateID, miSortType, msSeasonType, sAwardType, i + 1, nSort, sTitle, sName, sAge, sBody, sVotePercent, sImgPath);

                    malistVote.add(item);
                }

                // The child fragment's empty view shows when the response had no candidates.
                if (iRetCount == 0) {
                    mfragSwipeRefresh.setShowEmptyView(true);
                } else {
                    mfragSwipeRefresh.setShowEmptyView(false);
                }
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                // Runs in finally so the adapter learns about the rebuilt list even after a parse
                // error; Handler() posts to the calling thread's looper, so the notify happens
                // after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        stopSwipeRefresh();
                    }
                });
            }
        }
    };

    private DefaultHttpApi.ResponseErrorListener mRequestCandidateListErrorConnectListener = new DefaultHttpApi.ResponseErrorListener() {
        @Override
        public void onErrorResponse(final JSONObject response) {
            try {
                // optString yields an empty string when the error response has no message.
                String sMsg = response.optString("message");

                AlertDialogManager.showAlertDialog(getActivity(), sMsg);
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                stopSwipeRefresh();
            }
        }
    };
}
