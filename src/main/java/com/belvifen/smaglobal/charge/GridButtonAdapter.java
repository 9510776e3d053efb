package com.belvifen.smaglobal.charge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belvifen.smaglobal.R;

import java.util.ArrayList;

/**
 * Adapter for the charge button grids. Each item is an image button picture; the hosts read the
 * tapped column's iType to decide what to do. The list is the hosts' own, which they clear and
 * refill before setting the adapter again.
 */
public class GridButtonAdapter extends BaseAdapter {

    /**
     * One grid button: the action type the host switches on and the picture shown for it.
     */
    public static class GridButtonColumn {
        public final int iType;
        public final int iDrawableResId;

        public GridButtonColumn(int iType, int iDrawableResId) {
            this.iType = iType;
            this.iDrawableResId = iDrawableResId;
        }
    }

    private final LayoutInflater mInflater;
    private final ArrayList<GridButtonColumn> marrColumn;

    public GridButtonAdapter(Context context, ArrayList<GridButtonColumn> arrColumn) {
        mInflater = LayoutInflater.from(context);
        marrColumn = arrColumn;
    }

    @Override
    public int getCount() {
        return marrColumn.size();
    }

    @Override
    public GridButtonColumn getItem(int position) {
        return marrColumn.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = mInflater.inflate(R.layout.view_grid_button, parent, false);
        }

        ImageView imgButton = (ImageView) view.findViewById(R.id.imgButton);
        imgButton.setImageResource(getItem(position).iDrawableResId);

        return view;
    }
}
