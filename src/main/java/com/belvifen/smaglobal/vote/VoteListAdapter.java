/*
 * Binds a list of VoteColumn entries to vote rows and styles each row by the ranking band its
 * position falls into. The band limits come from three parallel string arrays read once in the
 * constructor and looked up by the current season key at bind time, so a season set through
 * setSeasonType applies at the next bind. Each bound row's root view is tagged with its position
 * and given the owner's click listener, which lets the owner map a tap back to a list entry.
 */
package com.belvifen.smaglobal.vote;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvifen.smaglobal.R;
import com.belvifen.smaglobal.utils.ColorUtil;
import com.belvifen.smaglobal.utils.ImageUtil;

import java.util.ArrayList;

public class VoteListAdapter extends RecyclerView.Adapter<VoteListAdapter.ViewHolder> {

	/**
	 * Caches the row's child views so binding does not search the layout again; the inflated root
	 * must be a LinearLayout because it is cast directly.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout layoutContainer;
		public ImageView imgThumb;
		public ImageView imgVote;
		public TextView txtRank;
		public TextView txtName;
		public TextView txtTitle;
		public TextView txtSubTitle;
		public TextView txtPercent;
		public ProgressBar pbPercent;

		public ViewHolder(View view) {
			super(view);
			layoutContainer = (LinearLayout) view;
			imgThumb = (ImageView) view.findViewById(R.id.imgThumb);
			imgVote = view.findViewById(R.id.imgVote);
			txtRank = view.findViewById(R.id.txtRank);
			txtName = view.findViewById(R.id.txtName);
			txtTitle = view.findViewById(R.id.txtTitle);
			txtSubTitle = view.findViewById(R.id.txtSubTitle);
			txtPercent = view.findViewById(R.id.txtPercent);
			pbPercent = view.findViewById(R.id.pbPercent);
		}
	}

	private Context mContext;
	private View.OnClickListener mItemClickListener;
	/**
	 * Held by reference from the constructor, so the owner can clear and refill this same list and
	 * then call notifyDataSetChanged.
	 */
	private ArrayList<VoteColumn> mList = null;

	private String msSeasonType;
	private int miAwardType;
	/**
	 * Parallel arrays: index i of the season keys selects index i of the middle and last order
	 * limits, so all three need matching lengths and the order arrays must hold integer strings.
	 */
	private String[] marrSeasonType;
	private String[] marrMiddleOrder;
	private String[] marrLastOrder;

	public VoteListAdapter(Context context, ArrayList<VoteColumn> arrList, View.OnClickListener listener, int awardType, String seasonType) {
		mContext = context;
		mItemClickListener = listener;
		mList = arrList;
		miAwardType = awardType;
		msSeasonType = seasonType;

		marrSeasonType = context.getResources().getStringArray(R.array.key_vote_season_type);
		marrMiddleOrder = context.getResources().getStringArray(R.array.vote_middle_order);
		marrLastOrder = context.getResources().getStringArray(R.array.vote_last_order);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_vote_item, parent, false);
		// Binding later replaces this tag with the row position, since layoutContainer is this
		// same root view.
		view.setTag(miAwardType);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			// Positions past the list's end are left untouched; any exception during binding is
			// caught at the end and only printed, so a row may stay partly updated.
			if (mList != null && mList.size() > position) {
				VoteColumn item = mList.get(position);

				String sImgPath = item.getImgUrl();

				ImageUtil.setCandidateImage(mContext, sImgPath, item.getCandidateID(), holder.imgThumb);

				// Defaults used when no season key matches: positions 0 to 2 get the top style
				// and, with both limits at 3, the middle band is empty.
				int miMiddleOrder = 3;
				int miLastOrder = 3;

				for (int i = 0; i < marrSeasonType.length; ++i) {
					if (marrSeasonType[i].equals(msSeasonType)) {
						miMiddleOrder = Integer.parseInt(marrMiddleOrder[i]);
						miLastOrder = Integer.parseInt(marrLastOrder[i]);
						break;
					}
				}

				// Bands use the zero-based position: with limits 3 and 10, positions 0-2 are top,
				// 3-9 middle and 10 onward normal. A middle limit of -1 makes both band conditions
				// false for every position, so all rows get the normal style. Every branch sets
				// all five style properties because a recycled holder would otherwise keep a
				// previous row's colors.
				if (position >= 0 && position < miMiddleOrder) {
					holder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg_top);
					holder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text_top));
					ColorUtil.setBackgroundColorByResource(mContext, holder.txtRank, R.color.color_vote_order_bg_top);
					holder.imgVote.setBackgroundResource(R.drawable.btn_vote_on);
					holder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_top));
				} else if (miMiddleOrder != -1 && position >= miMiddleOrder && position < miLastOrder) {
					holder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg_middle);
					holder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text_middle));
					ColorUtil.setBackgroundColorByResource(mContext, holder.txtRank, R.color.color_vote_order_bg_middle);
					holder.imgVote.setBackgroundResource(R.drawable.btn_vote_mid);
					holder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_middle));
				} else {
					holder.layoutContainer.setBackgroundResource(R.color.color_vote_column_bg);
					holder.txtRank.setTextColor(ContextCompat.getColor(mContext, R.color.color_vote_order_text));
					ColorUtil.setBackgroundColorByResource(mContext, holder.txtRank, R.color.color_vote_order_bg);
					holder.imgVote.setBackgroundResource(R.drawable.btn_vote);
					holder.pbPercent.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_progress_normal));
				}

				// The bar gets the truncated value, so "45.7" gives 45, while the text shows the
				// raw string. An empty or non-numeric value leaves the bar at 0.
				int iPercent = 0;
				try {
					iPercent = (int) Double.parseDouble(item.getVotePercent());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				holder.txtRank.setText(String.valueOf(item.getRank()));
				holder.txtName.setText(item.getName());
				holder.txtTitle.setText(item.getTitle());
				holder.pbPercent.setProgress(iPercent);
				holder.txtPercent.setText(item.getVotePercent() + "%");
				// The click listener reads this position back from the tag to find the entry.
				holder.layoutContainer.setTag(position);
				holder.layoutContainer.setOnClickListener(mItemClickListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return (mList != null ? mList.size() : 0);
	}

	/**
	 * Does not refresh visible rows; the new bands apply only when rows are bound again.
	 */
	public void setSeasonType(String seasonType) {
		msSeasonType = seasonType;
	}
}
