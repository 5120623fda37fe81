/*
 * Builds the RecyclerView rows of an information screen from a current item, its child items and
 * an optional second list of further results. Rows come in a fixed order: a search-results count
 * row when the data is filtered, a header for mRealmInformationItem when one is set, then the
 * mData items. After those come a show-more row when the data is filtered and mMoreData is not
 * empty, and the mMoreData items once show-more has been pressed. getItemViewType, setItemView and
 * getItemCount all derive positions from the same count helpers, so they and the row order must
 * change together. Taps are reported through OnItemClickListener; of the setters, only setData
 * refreshes the view.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.view.RatingView;

import java.util.List;

class InformationFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * TYPE_ITEM rows come from mData and TYPE_ITEM_MORE rows from mMoreData; both use the same
     * layout and ViewHolder.
     */
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_SEARCH_RESULTS = 3;
    private static final int TYPE_MORE_SEARCH_RESULTS = 4;
    private static final int TYPE_ITEM_MORE = 5;
    private Activity mContext;
    private RealmInformationItem mRealmInformationItem;
    private List<RealmInformationItem> mData;
    private List<RealmInformationItem> mMoreData;
    private boolean mHideQty;

    private boolean mShowMoreEnabled;
    /**
     * Set once the show-more button is pressed. Nothing in this adapter resets it, setData
     * included, so the extra rows stay visible after later data changes.
     */
    private boolean mIsMoreShown;
    /**
     * Decides whether the search-results row and the show-more row can appear at all.
     */
    private boolean mIsDataFiltered;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * onItemClick receives a child item's id and onShowMoreClick the position of the show-more
     * row. The listener is also handed to the header holder for its map and rating controls.
     */
    public interface OnItemClickListener {
        void onItemClick(long itemId);
        void onShowMoreClick(int newPosition);
        void onRatingClick();
        void onShowMapClick();
    }

    public InformationFragmentAdapter(final Activity context) {
        mContext = context;
    }

    private boolean mHasRatings;
    private String mRatingImageUrl;
    /**
     * Does not notify, so rating rows change only when rows are next bound. The same image url is
     * passed to every RatingView.
     */
    void setHasRatings(final boolean hasRatings, final String imageUrl) {
        mHasRatings = hasRatings;
        mRatingImageUrl = imageUrl;
    }

    public void setHideQty(final boolean hideQty) {
        mHideQty = hideQty;
    }

    /**
     * The refresh point for new data; the size helpers treat a null list as size zero.
     */
    public void setData(final List<RealmInformationItem> data, final List<RealmInformationItem> moreData, final boolean isDataFiltered) {
        mIsDataFiltered = isDataFiltered;
        mData = data;
        mMoreData = moreData;
        notifyDataSetChanged();
    }

    private boolean mIsItemRated;
    void setIsItemRated(final boolean isItemRated) {
        mIsItemRated = isItemRated;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textViewTitle;
        TextView textViewDescription;
        TextView textViewCount;
        LinearLayout llRating;
        RatingView ratingView;
        TextView tvRatingsCount;

        public ViewHolder(final View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            textViewTitle = (TextView) itemView.findViewById(android.R.id.text1);
            textViewDescription = (TextView) itemView.findViewById(android.R.id.text2);
            textViewCount = (TextView) itemView.findViewById(R.id.count);
            llRating = (LinearLayout) itemView.findViewById(R.id.llRating);
            ratingView = (RatingView) itemView.findViewById(R.id.ratingView);
            tvRatingsCount = (TextView) itemView.findViewById(R.id.tvRatingsCount);
        }
    }

    public class SearchResultsViewHolder extends RecyclerView.ViewHolder {

        private TextView tvSearchResultsCount;

        SearchResultsViewHolder(final View view) {
            super(view);
            tvSearchResultsCount = (TextView) view.findViewById(R.id.tvSearchResultsCount);
        }

        /**
         * When this level has no matches but mMoreData has some, a hint about the nested results
         * replaces the count. Otherwise the mData size is formatted into the search_results_count
         * string.
         */
        void setSearchResult() {
            final int count = getDataSize();
            final String searchResultsText;
            if (count == 0 && !ListUtils.isEmpty(mMoreData)) {
                searchResultsText = mContext.getString(R.string.info_no_results_on_current_level_see_nested);
            } else {
                searchResultsText = String.format(mContext.getString(R.string.search_results_count), String.valueOf(count));
            }

            tvSearchResultsCount.setText(searchResultsText);
        }
    }

    private int getHeaderCount() {
        return mRealmInformationItem == null ? 0 : 1;
    }

    private int getSearchResultsViewCount() {
        return mIsDataFiltered ? 1 : 0;
    }

    /**
     * The show-more row needs both a filtered list and something in mMoreData.
     */
    private int getMoreSearchResultsViewCount() {
        return mIsDataFiltered && !ListUtils.isEmpty(mMoreData) ? 1 : 0;
    }


    /**
     * Does not notify; set it before setData so the header row is counted in that refresh.
     */
    void setRealmInformationItem(final RealmInformationItem realmInformationItem) {
        mRealmInformationItem = realmInformationItem;
    }

    private void setItemView(final ViewHolder holder, final int viewPosition, final boolean isData) {
        // Translate the adapter position into an index of mData or mMoreData
        int position = viewPosition - getHeaderCount() - getSearchResultsViewCount();
        // More rows also sit after all data rows and the show-more row. Example: filtered, header
        // set, 3 data items and 2 more items shown gives rows 0 search, 1 header, 2–4 data, 5
        // show-more and 6–7 more items. Position 6 becomes 6 − 1 − 1 − (3 + 1) = 0, the first
        // element of mMoreData.
        if (!isData) {
            position -= getDataSize() + getMoreSearchResultsViewCount();
        }

        final List<RealmInformationItem> data = isData ? mData : mMoreData;

        final RealmInformationItem item = data.get(position);
        final String photoSrc = item.getLargePhoto();
        // Each optional part sets visibility in both branches, because holders are recycled and
        // would otherwise keep the previous item's state.
        if (!TextUtils.isEmpty(photoSrc)) {
            holder.imageView.setVisibility(View.VISIBLE);
            Glider.show(mContext, photoSrc, holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.textViewTitle.setText(item.getTitle());

        final CharSequence labelText = item.getTagsFromList();
        if (labelText != null && labelText.length() != 0) {
            holder.textViewDescription.setVisibility(View.VISIBLE);
            holder.textViewDescription.setText(labelText);
        } else {
            holder.textViewDescription.setVisibility(View.GONE);
        }

        final int count;
        // Null children count as zero, and the badge is hidden for zero or when mHideQty is set.
        if (item.getItems() != null) {
            count = item.getItems().size();
        } else {
            count = 0;
        }

        if (count > 0 && !mHideQty) {
            holder.textViewCount.setVisibility(View.VISIBLE);
            holder.textViewCount.setText(String.valueOf(count));
        } else {
            holder.textViewCount.setVisibility(View.GONE);
        }

        // The item is captured at bind time; with no listener set, taps do nothing.
        holder.itemView.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(item.getId());
            }
        });

        // Ratings appear only when they are enabled and the row's type is "item". The count is
        // shown in parentheses after the stars, e.g. " (4)" for four ratings.
        if (mHasRatings && "item".equals(item.getType())) {
            final List<InfoRating> ratings = item.getRatings();
            final int averageRating = RatingBarUtils.getAverageRating(ratings);
            final int height = mContext.getResources().getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size);
            holder.ratingView.setHeight(height);
            holder.ratingView.setRating(averageRating);
            holder.ratingView.loadImage(mRatingImageUrl);
            holder.tvRatingsCount.setText(" (" + ratings.size() + ")");

            holder.llRating.setVisibility(View.VISIBLE);
        } else {
            holder.llRating.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks matters: when present, the search-results row takes position 0, so
        // the header comes after it.
        if (position < getSearchResultsViewCount()) {
            return TYPE_SEARCH_RESULTS;
        }

        if (position < getHeaderCount() + getSearchResultsViewCount()) {
            return TYPE_HEADER;
        } else if (position < getHeaderCount() + getSearchResultsViewCount() + getDataSize()) {
            return TYPE_ITEM;
        } else if (position < getHeaderCount() + getSearchResultsViewCount() + getDataSize() + getMoreSearchResultsViewCount()) {
            return TYPE_MORE_SEARCH_RESULTS;
        } else {
            return TYPE_ITEM_MORE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Both item types fall through to the shared item layout.
        if (viewType == TYPE_HEADER) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_header, parent, false);
            return new HeaderViewHolder(view);
        }

        if (viewType == TYPE_SEARCH_RESULTS) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_search_results, parent, false);
            return new SearchResultsViewHolder(view);
        }

        if (viewType == TYPE_MORE_SEARCH_RESULTS) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_more_search_results, parent, false);
            return new MoreSearchResultsViewHolder(view);
        }

        final View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatches on the holder's own view type, the one onCreateViewHolder built it for.
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                setHeaderView((HeaderViewHolder) holder);
                break;
            case TYPE_ITEM:
            case TYPE_ITEM_MORE:
                setItemView((ViewHolder) holder, position, holder.getItemViewType() == TYPE_ITEM);
                break;
            case TYPE_SEARCH_RESULTS:
                ((SearchResultsViewHolder) holder).setSearchResult();
                break;
            case TYPE_MORE_SEARCH_RESULTS:
                initMoreSearchResultsHolder((MoreSearchResultsViewHolder) holder);
                break;
        }
    }

    private void initMoreSearchResultsHolder(final MoreSearchResultsViewHolder holder) {
        // Once expanded, this row shows the extra-results count in place of the button.
        if (mIsMoreShown) {
            holder.setSearchResult();
            holder.tvSearchResultsCount.setVisibility(View.VISIBLE);
            holder.btnShowMore.setVisibility(View.GONE);
        } else {
            holder.tvSearchResultsCount.setVisibility(View.GONE);
            holder.btnShowMore.setVisibility(View.VISIBLE);
            holder.btnShowMore.setOnClickListener(view -> {
                // Ignores further taps made before the row is rebound without the button.
                if (!mIsMoreShown) {
                    // Computed before the flag flips, so it is the index of the show-more row
                    // itself. With 6 rows ending in that row it is 5, and the newly shown items
                    // follow from 6 onward.
                    final int newPosition = Math.max(0, getItemCount() - 1);
                    mIsMoreShown = true;
                    // A full refresh is needed because getItemCount grows by mMoreData's size and
                    // this row must be rebound without the button.
                    notifyDataSetChanged();

                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onShowMoreClick(newPosition);
                    }
                }

            });
        }
    }

    public class MoreSearchResultsViewHolder extends RecyclerView.ViewHolder {

        private Button btnShowMore;
        private TextView tvSearchResultsCount;

        MoreSearchResultsViewHolder(final View view) {
            super(view);
            btnShowMore = (Button) view.findViewById(R.id.btnShowMore);
            tvSearchResultsCount = (TextView) view.findViewById(R.id.tvSearchResultsCount);
        }

        void setSearchResult() {
            // Counts all of mMoreData regardless of whether the extra rows are shown yet.
            final int count = mMoreData == null ? 0 : mMoreData.size();
            final String searchResultsText = String.format(mContext.getString(R.string.search_more_results_count), String.valueOf(count));

            tvSearchResultsCount.setText(searchResultsText);
        }
    }

    private int getDataSize() {
        return mData == null ? 0 : mData.size();
    }

    private int getMoreDataSize() {
        // More items add rows only while expanded; before the button is pressed they add none.
        return mMoreData == null || !mIsMoreShown ? 0 : mMoreData.size();
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the position ranges in getItemViewType.
        return getDataSize() + getMoreDataSize() + getHeaderCount() + getSearchResultsViewCount() + getMoreSearchResultsViewCount();
    }

    /**
     * The map button is set up from the header item's coordinates. The rating bar is added only
     * when ratings are enabled and that item is not a category.
     */
    private void setHeaderView(final HeaderViewHolder holder) {
        if (mRealmInformationItem != null) {
            holder.setHeaderView(mContext, mRealmInformationItem);
            holder.initMapButton(mContext, mRealmInformationItem.getLatitude(), mRealmInformationItem.getLongitude(), mOnItemClickListener);

            if (mHasRatings && !mRealmInformationItem.isCategory()) {
                holder.initRatingBar(mContext, mRealmInformationItem, mRatingImageUrl, mOnItemClickListener, mIsItemRated);
            }

        }
    }

    void setShowMoreEnabled(final boolean showMoreEnabled) {
        mShowMoreEnabled = showMoreEnabled;
    }
}
