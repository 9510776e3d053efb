package com.belvifen.smaglobal.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvifen.smaglobal.R;

/**
 * A pull-to-refresh vertical list with an empty-state view, declared as a static &lt;fragment&gt;
 * in layouts. The views are made in onCreateView, so the host can use them right after its layout
 * is inflated. The host sets the adapter and the refresh listener.
 */
public class BaseSwipeRefreshRecyclerFragment extends Fragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_swipe_refresh_recycler, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.txtEmpty);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Shows the empty-state view in place of the list, or the list again. The refresh gesture
     * works in both states.
     */
    public void setShowEmptyView(boolean isShow) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
