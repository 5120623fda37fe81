/*
 * Shows an optional header followed by InfoRating rows. Each row draws its stars with a RatingView
 * loaded from the image address given to the constructor, so all rows share one picture. Setting
 * the header or the data triggers a full refresh, and a header shifts data positions by one.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.view.RatingView;

import java.util.List;

/**
 * The header view first, then one row per rating: stars, name and comment.
 */
public class InfoRatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_RATING = 1;
    private final Context mContext;
    /**
     * This one image address is used by every row's rating view.
     */
    private final String mImageUrl;
    private View mHeaderView;
    private List<InfoRating> mData;

    public InfoRatingsAdapter(Context context, String imageUrl) {
        mContext = context;
        mImageUrl = imageUrl;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setData(List<InfoRating> data) {
        mData = data;
        notifyDataSetChanged();
    }

    private int getHeaderCount() {
        return mHeaderView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < getHeaderCount() ? TYPE_HEADER : TYPE_RATING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(mHeaderView) {
            };
        }
        // Rating rows get a RatingHolder, which looks up its three views once instead of on every
        // bind.
        return new RatingHolder(LayoutInflater.from(mContext).inflate(R.layout.item_info_rating, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder is a plain ViewHolder and fails this check, so the header is never
        // rebound.
        if (holder instanceof RatingHolder) {
            // With a header, adapter position 1 reads mData index 0.
            InfoRating rating = mData.get(position - getHeaderCount());
            RatingHolder h = (RatingHolder) holder;
            // The star size comes from a dimension resource and is applied on each bind, before
            // the rating and the image.
            h.ratingView.setHeight(mContext.getResources().getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size));
            h.ratingView.setRating(rating.getRate());
            h.ratingView.loadImage(mImageUrl);
            h.tvName.setText(rating.getName());
            h.tvComment.setText(rating.getComment());
        }
    }

    @Override
    public int getItemCount() {
        // With a header and no data set, this returns 1, so only the header row shows.
        return getHeaderCount() + (mData == null ? 0 : mData.size());
    }

    static class RatingHolder extends RecyclerView.ViewHolder {
        final RatingView ratingView;
        final TextView tvName;
        final TextView tvComment;

        RatingHolder(View view) {
            super(view);
            ratingView = view.findViewById(R.id.ratingView);
            tvName = view.findViewById(R.id.tvName);
            tvComment = view.findViewById(R.id.tvComment);
        }
    }
}
