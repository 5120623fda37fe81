/*
 * Shows a paged list of take-away categories for one gadget and loads further pages over the
 * network as the user scrolls. A fetch call empties the adapter, resets the scroll listener and
 * requests the first page. The endless scroll listener then asks for later pages, and each
 * successful response appends its items and updates the total page count. Every request uses the
 * stored gadget id and category id, so the category id set by fetchSubcategories also applies to
 * later pages. The nested adapter binds each item into a caller-supplied row layout, tracks one
 * selected item id and reports taps through OnItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest;
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener;
import com.bumptech.glide.Glide;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends BaseAppFragment {

    private ListAdapter mCategoriesAdapter;
    /**
     * The listener reports the next page number when the list nears its end. It needs the layout
     * manager, which initRecyclerView hands it, and init() resets its paging state before each new
     * fetch.
     */
    private EndlessRecyclerViewScrollListener mCategoriesScrollListener = new EndlessRecyclerViewScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            fetchCategoriesByPage(page);
        }
    };
    private TextView tvMessage;
    private RelativeLayout rlProgress;
    private long gadgetId;
    private RecyclerView rvCategories;
    private long mCategoryId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter is created only here, so setItemLayout, setOnItemClickListener,
        // setSelectionId and the fetch methods must run after the view exists.
        View view = inflater.inflate(R.layout.fragment_gadget_take_away_category_chooser_list, container, false);
        rvCategories = (RecyclerView) view.findViewById(R.id.rvCategories);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        rlProgress = (RelativeLayout) view.findViewById(R.id.rlProgress);
        initRecyclerView();
        return view;
    }

    public void setLoadingEnabled(boolean enabled) {
        if (enabled) {
            rlProgress.setVisibility(View.VISIBLE);
        } else {
            rlProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter inflates mLayoutResId for every row, so setItemLayout must be called before the
     * first row is created.
     */
    private void initRecyclerView() {
        mCategoriesAdapter = new ListAdapter(getActivity());
        rvCategories.setAdapter(mCategoriesAdapter);
        rvCategories.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvCategories.setLayoutManager(layoutManager);
        rvCategories.setOnScrollListener(mCategoriesScrollListener);
        mCategoriesScrollListener.setLayoutManager(rvCategories.getLayoutManager());
    }

    /**
     * Passing null to setData replaces the list instead of appending to it, so the next page
     * starts from an empty list.
     */
    private void initData(long gadgetId) {
        this.gadgetId = gadgetId;
        mCategoriesAdapter.setData(null);
        mCategoriesScrollListener.init();
    }

    /**
     * mCategoryId is left as it is, which is 0 on a new fragment, so the category request carries
     * whatever category id is already stored.
     */
    public void fetchCategories(long gadgetId) {
        initData(gadgetId);
        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX);
    }

    public void fetchSubcategories(RealmTakeAwayItem realmTakeAwayItem, Long categoryId, long gadgetId) {
        // A null categoryId keeps whatever category id an earlier call stored.
        if (categoryId != null) {
            this.mCategoryId = categoryId;
        }
        initData(gadgetId);
        //a category with its own products is listed as an entry itself
        if (realmTakeAwayItem != null && realmTakeAwayItem.getProductsCount() > 0) {
            List<RealmTakeAwayItem> list = new ArrayList<>(1);
            list.add(realmTakeAwayItem);
            mCategoriesAdapter.setData(list);
        }
        // Because setData appends to a non-null list, the first page's subcategories follow the
        // single category entry added above.
        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX);
    }

    /**
     * Success and failure both stop the progress indicator. A failure or a null result leaves the
     * list and the message unchanged. The empty-data message depends on the adapter's total count,
     * so an empty later page keeps a list that already has rows and keeps the message cleared.
     */
    public void fetchCategoriesByPage(final int page) {
        startProgress();
        TakeAwayGadgetItemsRequest request = new TakeAwayGadgetItemsRequest(getActivity(), gadgetId, mCategoryId, page, null, "categories");
        getSpiceManager().execute(request, new RequestListener<RealmTakeAwayItem.TakeAwayGadgetItemWrapper>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                stopProgress(false);
            }

            @Override
            public void onRequestSuccess(RealmTakeAwayItem.TakeAwayGadgetItemWrapper result) {
                stopProgress(false);
                if (result != null) {
                    // The total page count lets the scroll listener stop asking for pages past the
                    // last one.
                    mCategoriesScrollListener.setTotalPagesCount(result.totalPagesCount);
                    mCategoriesAdapter.setData(result.items);
                    if (mCategoriesAdapter.getItemCount() == 0) {
                        tvMessage.setText(R.string.error_no_data);
                    } else {
                        tvMessage.setText(null);
                    }
                }
            }
        });
    }

    public void setItemLayout(int resId) {
        mCategoriesAdapter.setItemLayout(resId);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mCategoriesAdapter.setOnItemClickListener(listener);
    }

    public void setSelectionId(long id) {
        mCategoriesAdapter.setSelectionId(id);
    }

    public void setMessage(int resId) {
        tvMessage.setText(resId);
    }

    public void setMessage(String text) {
        tvMessage.setText(text);
    }

    public interface OnItemClickListener {
        void onItemClick(RealmTakeAwayItem category);
    }

    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        private List<RealmTakeAwayItem> mData;
        private Context mContext;
        private int mLayoutResId;
        private long mSelectedItemId;
        private OnItemClickListener mOnItemClickListener;

        public ListAdapter(Context context) {
            this.mContext = context;
        }

        public void setItemLayout(int layoutResId) {
            mLayoutResId = layoutResId;
        }

        public void setSelectionId(long id) {
            mSelectedItemId = id;
        }

        /**
         * When a list is already held and the new one is non-null, the new items are appended.
         * Otherwise the argument replaces the list, and null clears it. The first non-null list is
         * kept by reference, so later pages are added into that same list object. For example,
         * setData([A]) followed by setData([B, C]) gives three rows: A, B, C.
         */
        public void setData(List<RealmTakeAwayItem> data) {
            if (mData != null && data != null) {
                mData.addAll(data);
            } else {
                mData = data;
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // mData is non-null here because getItemCount reports no rows when it is null.
            final RealmTakeAwayItem item = mData.get(position);
            holder.tvTitle.setText(item.getName());
            // ivIcon and tvCount are optional in the row layout, because findViewById returns null
            // when the view is missing. tvTitle and llContainer are used without a check, so every
            // row layout must contain them.
            if (holder.ivIcon != null) {
                String iconUrl = item.getSmallPhoto();
                if (!TextUtils.isEmpty(iconUrl)) {
                    holder.ivIcon.setVisibility(View.VISIBLE);
                    Glide.with(mContext)
                            .load(iconUrl)
                            .into(holder.ivIcon);
                } else {
                    // Hiding the icon when there is no URL keeps a recycled row from showing the
                    // previous item's image.
                    holder.ivIcon.setVisibility(View.GONE);
                }
            }
            if (holder.tvCount != null) {
                holder.tvCount.setText(String.valueOf(item.getItemsCount()));
            }

            // Selection is matched by item id, so the selected state follows the item rather than
            // the row position.
            holder.llContainer.setSelected(item.getId() == mSelectedItemId);
            holder.llContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new id is stored before the listener runs, and the full rebind then
                    // removes the highlight from the previously selected row.
                    mSelectedItemId = item.getId();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(item);
                    }
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvTitle;
            TextView tvCount;
            LinearLayout llContainer;
            ImageView ivIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvCount = (TextView) itemView.findViewById(R.id.tvCount);
                llContainer = (LinearLayout) itemView.findViewById(R.id.llContainer);
                ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
            }
        }
    }
}
