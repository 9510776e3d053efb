package com.belvifen.smaglobal.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvifen.smaglobal.R;

import java.util.ArrayList;

/**
 * Shows country calling codes. The list is kept by reference: the owner filters it in place and
 * calls notifyDataSetChanged. Each row carries its CountryNumberColumn as its tag, and a tap goes to
 * the owner's click listener, which reads the tag back.
 */
public class CountryNumberListAdapter extends RecyclerView.Adapter<CountryNumberListAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCountry;
        public TextView txtCode;

        public ViewHolder(View v) {
            super(v);
            txtCountry = (TextView) v.findViewById(R.id.txtCountry);
            txtCode = (TextView) v.findViewById(R.id.txtCode);
        }
    }

    private final ArrayList<CountryNumberColumn> mList;
    private final View.OnClickListener mItemClickListener;

    /**
     * The context is not needed for binding; rows inflate from their parent.
     */
    public CountryNumberListAdapter(Context context, ArrayList<CountryNumberColumn> list, View.OnClickListener itemClickListener) {
        mList = list;
        mItemClickListener = itemClickListener;
    }

    @Override
    public CountryNumberListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_country_number_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CountryNumberColumn column = mList.get(position);
        holder.txtCountry.setText(column.sCountry);
        holder.txtCode.setText(column.sCode);

        holder.itemView.setTag(column);
        holder.itemView.setOnClickListener(mItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
