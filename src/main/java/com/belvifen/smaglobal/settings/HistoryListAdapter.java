/*
 * Binds a list of HistoryColumn rows to a RecyclerView by inflating view_history_item for each row
 * and filling its three text views. The list is held by reference, so its owner changes it in
 * place and then calls notifyDataSetChanged to refresh. The history type given at construction
 * picks which string resource formats the third column.
 */
package com.belvifen.smaglobal.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.smaglobal.R;

import java.util.ArrayList;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtColum01;
        public TextView txtColum02;
        public TextView txtColum03;

        public ViewHolder(View v) {
            super(v);
            txtColum01 = (TextView) v.findViewById(R.id.txtColum01);
            txtColum02 = (TextView) v.findViewById(R.id.txtColum02);
            txtColum03 = (TextView) v.findViewById(R.id.txtColum03);
        }
    }

    private Context mContext;
    /**
     * Only the value 1 switches the count text to the used_count format; any other value uses
     * charge_count.
     */
    private int miHistoryType;
    private ArrayList<HistoryColumn> mList = null;

    public HistoryListAdapter(Context context, ArrayList<HistoryColumn> list, int iHistoryType) {
        super();
        mContext = context;
        mList = list;
        miHistoryType = iHistoryType;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public HistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_history_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A null list or a position past the end returns early, so a recycled holder keeps
            // whatever text it showed before.
            if( mList == null || mList.size() <= position)
                return;

            HistoryColumn hc = mList.get(position);
            // Column 3 is passed as the format argument of the chosen string resource instead of
            // being shown raw.
            String sTempCountMessage = mContext.getString(R.string.charge_count, hc.getColumn3());

            if(miHistoryType == 1)
                sTempCountMessage = mContext.getString(R.string.used_count, hc.getColumn3());

            holder.txtColum01.setText(hc.getColumn1());
            holder.txtColum02.setText(hc.getColumn2());
            holder.txtColum03.setText(sTempCountMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list reports zero items, matching the early return in onBindViewHolder.
        return mList != null ? mList.size() : 0;
    }
}
