/*
 * Binds a list of items to rows inflated from one layout. setData stores the list reference and
 * refreshes the rows. onBindViewHolder fills the text and picture only for items that are
 * RealmListItem, and a click reports the row's current position with its item. Subclasses use
 * mContext, mData and mOnItemClickListener directly.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem;

import java.util.List;

/**
 * Lists gadget items: one row with picture and title per item. The list is kept as given, so a
 * live RealmResults only needs notifyDataSetChanged() after it changes.
 */
public class BaseRealmAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, T item);
    }

    protected final Context mContext;
    protected List<T> mData;
    protected OnItemClickListener<T> mOnItemClickListener;

    public BaseRealmAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        // Before setData is called mData is null, so the adapter reports zero rows instead of
        // failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_base_realm_list, parent, false);
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract; views are
        // looked up again on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final T item = getItem(position);
        if (item instanceof RealmListItem) {
            RealmListItem listItem = (RealmListItem) item;
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(listItem.getListTitle());
            ImageView icon = (ImageView) holder.itemView.findViewById(android.R.id.icon);
            String image = listItem.getListImage();
            // A null or empty image hides the icon, and Glide is only asked to load a non-empty
            // address.
            icon.setVisibility(TextUtils.isEmpty(image) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(image)) Glide.with(mContext).load(image).into(icon);
        }
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time, because rows
            // can move after binding. NO_POSITION means the row is being removed, and then the
            // click is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(adapterPosition, getItem(adapterPosition));
            }
        });
    }
}
