/*
 * Keeps profile menu rows in a list sorted by ascending id, starting with the profile row, whose
 * id is 0. addMenuItem finds an item's place by id and then either replaces or inserts it, posting
 * the matching change so that only that row is redrawn. A click reports the item's id rather than
 * its position, so callers never depend on how many rows exist.
 */
package com.lannoren.appmakerstorenative.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile menu rows ordered by id. Row 0 (the profile) is always there; adding an item with an id
 * already listed replaces that row.
 */
public class LoginProfileMenuAdapter extends RecyclerView.Adapter<LoginProfileMenuAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int itemId);
    }

    public static class ProfileMenuItem {
        final int id;
        final String title;
        /**
         * The subtitle is not final, so it can be set after construction; it is shown only when it
         * is non-empty.
         */
        public String subtitle;

        public ProfileMenuItem(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    private final List<ProfileMenuItem> mItems = new ArrayList<>();
    private final LayoutInflater mInflater;
    private OnItemClickListener mListener;

    public LoginProfileMenuAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mItems.add(new ProfileMenuItem(0, context.getString(R.string.profile)));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void addMenuItem(ProfileMenuItem item) {
        // A linear scan finds the first row whose id is not smaller. For example, with ids [0, 2,
        // 5], adding id 3 stops at index 2 and inserts there, while adding id 2 stops at index 1
        // and replaces that row.
        int index = 0;
        while (index < mItems.size() && mItems.get(index).id < item.id) {
            index++;
        }
        // An equal id replaces the row in place and signals a change rather than an insert, so ids
        // stay unique.
        if (index < mItems.size() && mItems.get(index).id == item.id) {
            mItems.set(index, item);
            notifyItemChanged(index);
        } else {
            mItems.add(index, item);
            notifyItemInserted(index);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ProfileMenuItem item = mItems.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // An empty subtitle is hidden, so that row shows only its title.
        holder.subtitle.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(item.id);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            subtitle = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
