/*
 * Renders a horizontal row of checkable tabs, each an equal share of the screen width, from a list
 * of menu ids 0 to 3 that map to an icon and a title. mCurrentTab holds the selected menu id.
 * Binding checks the tab whose id matches it. A click on another tab updates it, tells the
 * listener and redraws every row so only that tab stays checked.
 */
package com.lannoren.appmakerstorenative.gadgets.promo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lannoren.appmakerstorenative.R;

import java.util.List;

public class PromoTabsAdapter extends RecyclerView.Adapter<PromoTabsAdapter.ViewHolder> {

  private Context mContext;
  private List<Integer> mItems;
  private OnItemClickListener mOnItemClickListener;

  /**
   * Holds a menu id taken from mItems, not an adapter position, because binding compares it with
   * the item value.
   */
  private int mCurrentTab;

  public PromoTabsAdapter(Context context, List<Integer> items) {
    mContext = context;
    mItems = items;
  }

  /**
   * Only stores the id; rows already shown change only when they are next bound.
   */
  public void setCurrentTab(int currentTab) {
    mCurrentTab = currentTab;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_promo_tab_item, parent, false);
    int width = mContext.getResources().getDisplayMetrics().widthPixels;
    // Tabs share the screen width equally
    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width / getItemCount(), ViewGroup.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(params);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final int menuId = mItems.get(position);

    // Maps the menu id to its drawable and string resources: 0 all, 1 new, 2 hot, 3 sale.
    int icon = 0;
    int title = 0;
    switch (menuId) {
      case 0:
        icon = R.drawable.ic_tab_all;
        title = R.string.take_away_tab_all;
        break;
      case 1:
        icon = R.drawable.ic_tab_new;
        title = R.string.take_away_tab_new;
        break;
      case 2:
        icon = R.drawable.ic_tab_hot;
        title = R.string.take_away_tab_hot;
        break;
      case 3:
        icon = R.drawable.ic_tab_sale;
        title = R.string.take_away_tab_sale;
        break;
    }

    holder.checkBox.setChecked(mCurrentTab == menuId);
    holder.checkBox.setText(mContext.getString(title));

    Drawable drawable = ContextCompat.getDrawable(mContext, icon);
    holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener fires only when one is set and a different tab is picked, so a repeat click
        // on the selected tab changes nothing.
        if (mOnItemClickListener != null && mCurrentTab != menuId) {
          mCurrentTab = menuId;
          mOnItemClickListener.onItemClicked(menuId);
        }
        // Runs on every click because the CheckBox has already toggled itself, and rebinding
        // resets each row's checked state from mCurrentTab.
        notifyDataSetChanged();
      }
    });
  }

  @Override
  public int getItemCount() {
    return mItems == null ? 0 : mItems.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    CheckBox checkBox;
    public ViewHolder(View itemView) {
      super(itemView);
      checkBox = (CheckBox) itemView;
    }
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    mOnItemClickListener = onItemClickListener;
  }

  public interface OnItemClickListener {
    void onItemClicked(int selectedId);
  }
}
