/*
 * Shows one tab of point history by fetching records for the history type at its position and then
 * refreshing the user's point total. onActivityCreated finds the child fragments, sets up
 * pull-to-refresh and the adapter, and starts the first load; each pull-to-refresh repeats the
 * same fetch. The history handler rebuilds a list shared with HistoryListAdapter and toggles the
 * empty view. In its finally block it notifies the adapter, stops the spinner and calls the "me"
 * endpoint, whose handler passes the Point value to MyPointInfoFragment. The position is used both
 * as the adapter's history type and as the index into key_history_type.
 */
package com.belvifen.smaglobal.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.base.BaseSwipeRefreshRecyclerFragment;
import com.belvifen.smaglobal.charge.MyPointInfoFragment;
import com.belvifen.smaglobal.tools.AlertDialogManager;
import com.belvifen.smaglobal.tools.DefaultHttpApi;
import com.belvifen.smaglobal.tools.HttpApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = HistoryListFragment.class.getSimpleName();

    private static final String ARGS_POSITION = "position";

    private MyPointInfoFragment mfragMyPointInfo;
    private BaseSwipeRefreshRecyclerFragment mfragSwipeRefresh;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private HistoryListAdapter mAdapter;

    /**
     * Read from the arguments; it indexes key_history_type and is handed to the adapter, where 1
     * selects the used-count text.
     */
    private int miPos = 0;
    /**
     * Shared by reference with the adapter, so the response handler clears and refills this same
     * list rather than replacing it.
     */
    private ArrayList<HistoryColumn> malistHistory;

    /**
     * The position is stored in the arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static HistoryListFragment newInstance(int position) {
        HistoryListFragment f = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup is skipped when the fragment is not attached, because the child fragment lookups
        // and resources below need an attached activity.
        if(getActivity() == null || !isAdded())
            return;

        // Both child fragments come from fragment_history_list, and the swipe fragment is used
        // directly below for its refresh layout and recycler.
        mfragMyPointInfo = (MyPointInfoFragment) getChildFragmentManager().findFragmentById(R.id.fragMyPointInfo);
        mfragSwipeRefresh = (BaseSwipeRefreshRecyclerFragment) getChildFragmentManager().findFragmentById(R.id.fragSwipeRefreshRecycler);

        mSwipeRefreshLayout = mfragSwipeRefresh.getSwipeRefreshLayout();
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mRecyclerView = mfragSwipeRefresh.getRecyclerView();

        Bundle args;
        // With no arguments, an empty Bundle makes getInt return 0, so the first history type is
        // used.
        if (getArguments() != null) {
            args = getArguments();
        } else {
            args = new Bundle();
        }
        miPos = args.getInt(ARGS_POSITION);

        malistHistory = new ArrayList<HistoryColumn>();
        mAdapter = new HistoryListAdapter(getActivity(), malistHistory, miPos);
        mRecyclerView.setAdapter(mAdapter);

        // This is the initial load; later loads come from pull-to-refresh through
        // mRefreshListener.
        connectHistoryList();
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            connectHistoryList();
        }
    };

    private void connectHistoryList() {
        String[] saHistoryType = getResources().getStringArray(R.array.key_history_type);
        // miPos selects this tab's server key from the array, so it must be a valid index into
        // key_history_type.
        HttpApi.history(getActivity(), saHistoryType[miPos], mResponseHistoryListOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseHistoryListOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObjResponse) {
            try {
                JSONArray jsonArrayData;
                int i;
                // A 204 code is handled as an empty result: no data field is read and the list
                // ends up empty.
                if (jsonObjResponse.getInt("code") == 204) {
                    jsonArrayData = new JSONArray();
                } else {
                    jsonArrayData = jsonObjResponse.getJSONArray("data");
                }

                String sTempHistoryTitle;
                String sTempHistoryTime;
                String sTempHistoryCount;

                int iSize = jsonArrayData.length();

                // The list is cleared before the loop, so if parsing fails partway only the rows
                // added so far remain when finally notifies the adapter.
                malistHistory.clear();

                for(i = 0; i < iSize; i++) {
                    JSONObject jsonObjData = (JSONObject) jsonArrayData.get(i);

                    sTempHistoryTime = jsonObjData.getString("CreateDate");
                    String sTempProductName  = jsonObjData.getString("ProductName");
                    sTempHistoryCount  = jsonObjData.getString("Point");

                    // CandidateInfo is read as a string and parsed again as its own JSON object to
                    // get Name.
                    JSONObject jsonObjCandidateInfo = new JSONObject(jsonObjData.getString("CandidateInfo"));
                    String sTempCandidateName = jsonObjCandidateInfo.getString("Name");

                    // A Java null or the text "null" in any letter case becomes an empty string
                    // for both names.
                    if(sTempProductName == null || "null".equals(sTempProductName.toLowerCase()))
                        sTempProductName = "";
                    if(sTempCandidateName == null || "null".equals(sTempCandidateName.toLowerCase()))
                        sTempCandidateName = "";

                    // The product name is used as the title when present; otherwise the candidate
                    // name is used, e.g. ProductName "null" with Name "A" gives the title "A".
                    if(!"".equals(sTempProductName)) {
                        sTempHistoryTitle = sTempProductName;
                        malistHistory.add(new HistoryColumn(sTempHistoryTitle, sTempHistoryTime, sTempHistoryCount));
                    } else {
                        sTempHistoryTitle = sTempCandidateName;
                        malistHistory.add(new HistoryColumn(sTempHistoryTitle, sTempHistoryTime, sTempHistoryCount));
                    }
                }

                // The empty view follows the server's record count and is shown only when zero
                // records came back.
                if(iSize == 0)
                    mfragSwipeRefresh.setShowEmptyView(true);
                else
                    mfragSwipeRefresh.setShowEmptyView(false);
            } catch (Exception e) {
                // A parse error shows a dialog, but the finally block below still runs.
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            } finally {
                // Runs on both success and failure, so the adapter is always refreshed, the
                // spinner always stops and the point total is requested after every history
                // response.
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
                connectMe();
            }
        }
    };

    private void connectMe() {
        HttpApi.me(getActivity(), mResponseMeOkConnectListener);
    }

    private DefaultHttpApi.ResponseSuccessListener mResponseMeOkConnectListener = new DefaultHttpApi.ResponseSuccessListener() {
        @Override
        public void onResponse(JSONObject jsonObjResponse) {
            try {
                JSONObject jsonObjData = jsonObjResponse.getJSONObject("data");

                // Point is read as a string and passed with "0" as the second value.
                String sTempPoint = jsonObjData.getString("Point");

                mfragMyPointInfo.setValue(sTempPoint, "0");
            } catch (Exception e) {
                AlertDialogManager.unknownErrorAlertDialog(getActivity(), e);
            }
        }
    };
}
