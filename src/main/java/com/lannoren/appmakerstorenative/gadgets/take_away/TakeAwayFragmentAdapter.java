/*
 * A RecyclerView adapter that lists take-away catalog entries (categories and products) for the
 * selected tab, with one optional header row on the all-items tab. setAllTabData and showTab
 * choose the list held in mData, and getHeadersCount shifts every position by the header row.
 * getItemViewType maps each position to a header, a category row (grid or list) or a product row
 * whose type is mCurrentMode itself; onCreateViewHolder and onBindViewHolder key on those same
 * types. Product rows read the cart count from CartController, and their add/remove buttons pass
 * through ButtonClickListener, which checks stock and per-order limits before calling
 * OnInnerButtonClickListener. Nothing here calls a notify method, so the caller must refresh the
 * list after changing the tab, data or mode.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

public class TakeAwayFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Product rows use the raw mode values 1 and 2 as their view types, so these constants must
     * stay clear of 1 and 2. VIEW_TYPE_PROGRESS is handled in onBindViewHolder as a no-op.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PROGRESS = 3;
    public static final int VIEW_TYPE_GRID_CATEGORY = 4;
    public static final int VIEW_TYPE_LIST_CATEGORY = 5;

    private String mCurrency;
    /**
     * The list behind the current tab. It is null when no data was set or when a non-all tab is
     * chosen without tab data.
     */
    private List<RealmTakeAwayItem> mData;
    private Fragment mFragment;
    private OnItemClickListener mOnItemClickListener;
    private OnInnerButtonClickListener mOnInnerButtonClickListener;
    /**
     * Header content. It is drawn only when it is non-null and the all-items tab is showing.
     */
    private RealmTakeAwayItem mHeaderViewItem;
    private boolean mShowCategoryPhoto;
    private TakeAwayTabsGadgetItems mTakeAwayTabsGadgetItems;
    /**
     * The full list from setAllTabData, kept so showTab can switch back to the all-items tab.
     */
    private List<RealmTakeAwayItem> mTakeAwayGadgetItems;
    private int mCurrentTab = 0;
    /**
     * The display mode: 1 selects list layouts and 2 selects grid layouts. It also serves as the
     * view type of product rows.
     */
    private int mCurrentMode;
    /**
     * Chooses which max-per-order error text ButtonClickListener shows.
     */
    private boolean mApplyFFG;

    private long mGadgetId;
    private Realm mRealm;
    /**
     * When true, add/remove buttons appear even for products whose effective price is not
     * positive.
     */
    private boolean mAllowPurchaseWithZeroPrice;

    public TakeAwayFragmentAdapter(Realm realm, Fragment fragment, String currency, long gadgetId) {
        mFragment = fragment;
        mCurrency = currency;
        mRealm = realm;
        mGadgetId = gadgetId;
    }

    /**
     * Re-applies the current tab at the end so that, on the all-items tab, mData points at the new
     * list.
     */
    public void setAllTabData(List<RealmTakeAwayItem> data) {
        mTakeAwayGadgetItems = data;
        if (!ListUtils.isEmpty(mTakeAwayGadgetItems)) {
            preloadImages();
        }

        showTab(mCurrentTab);
    }

    /**
     * Warms the Glide cache with each item's large photo URL so later row loads are quicker. Items
     * with an empty URL are skipped.
     */
    private void preloadImages() {
        for (RealmTakeAwayItem item : mTakeAwayGadgetItems) {
            String url = item.getLargePhoto();
            if (!TextUtils.isEmpty(url)) {
                Glide.with(mFragment)
                        .load(url)
                        .preload();
            }
        }
    }

    public void setAllowPurchaseWithZeroPrice(boolean allowPurchaseWithZeroPrice) {
        mAllowPurchaseWithZeroPrice = allowPurchaseWithZeroPrice;
    }

    public void setApplyFFG(boolean applyFFG) {
        mApplyFFG = applyFFG;
    }

    public void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        // At most one header exists, so it can only be position 0.
        if (position < getHeadersCount()) {
            return VIEW_TYPE_HEADER;
        }
        if (getItem(position).isCategory()) {
            // mode 1 is the list mode
            return mCurrentMode == 1 ? VIEW_TYPE_LIST_CATEGORY
                    : VIEW_TYPE_GRID_CATEGORY;
        }
        // A product row returns the mode as its type. For example, mode 1 gives type 1, which
        // inflates the list product layout.
        return mCurrentMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mFragment.getActivity());
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                return new HeaderViewHolder(inflater.inflate(R.layout.fragment_gadget_take_away_list_header, parent, false));
            }
            case VIEW_TYPE_GRID_CATEGORY: {
                return new ViewHolder(inflater.inflate(R.layout.fragment_gadget_take_away_grid_item_category, parent, false));
            }
            case VIEW_TYPE_LIST_CATEGORY: {
                return new ViewHolder(inflater.inflate(R.layout.fragment_gadget_take_away_item_category, parent, false));
            }
            case 1: {
                return new ViewHolder(inflater.inflate(R.layout.fragment_gadget_take_away_item, parent, false));
            }
            case 2: {
                return new ViewHolder(inflater.inflate(R.layout.fragment_gadget_take_away_grid_item, parent, false));
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the type from the position, so it always agrees with the branch chosen in
        // onCreateViewHolder for the same data and mode.
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_HEADER: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                setHeaderView(headerViewHolder);
                break;
            }
            case 1:
            case 2: {
                ViewHolder itemViewHolder = (ViewHolder) holder;
                setRecyclerViewItem(itemViewHolder, position);
                break;
            }
            case VIEW_TYPE_GRID_CATEGORY:
            case VIEW_TYPE_LIST_CATEGORY: {
                ViewHolder itemViewHolder = (ViewHolder) holder;
                setRecyclerViewCategoryItem(itemViewHolder, position);
                break;
            }
            case VIEW_TYPE_PROGRESS: {
                break;
            }
        }
    }

    /**
     * Converts an adapter position to an mData index. With a header, position 3 becomes index 2;
     * without one, it stays 3.
     */
    private RealmTakeAwayItem getItem(int position) {
        return mData.get(position - getHeadersCount());
    }

    /**
     * Holders are recycled, so every optional view is first reset (to GONE by
     * setRecyclerViewItem). Each check below then shows only what applies to the current item.
     */
    private void initViewHolder(ViewHolder holder, int visibility) {
        holder.tvPrice.setVisibility(visibility);
        holder.tvStatus.setVisibility(visibility);
        holder.tvPiecesInPack.setVisibility(visibility);
        holder.tvPiecesInPackLabel.setVisibility(visibility);
        holder.tvBarcode1.setVisibility(visibility);
        holder.tvQuantity.setVisibility(visibility);
        holder.tvQuantityLabel.setVisibility(visibility);
        holder.tvDiscount.setVisibility(visibility);
        holder.saleBadgeContainer.setVisibility(visibility);
        holder.tvDiscountLabel.setVisibility(visibility);
        holder.tvSubtitle.setVisibility(visibility);
        holder.tvCountInCart.setVisibility(visibility);
        holder.tvTotalCountInCart.setVisibility(visibility);
        holder.imageView.setVisibility(visibility);
        holder.tvBaseQty.setVisibility(visibility);
    }

    /**
     * Category rows set only the title, subtitle, item count, image and click handler, so no reset
     * is needed before binding them.
     */
    private void setRecyclerViewCategoryItem(ViewHolder holder, int position) {
        final RealmTakeAwayItem item = getItem(position);
        holder.tvTitle.setText(item.getName());

        String subtitle = item.getSubtitle();
        if (!TextUtils.isEmpty(subtitle)) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(subtitle);
        } else {
            // INVISIBLE rather than GONE keeps the subtitle's space, so category rows keep the
            // same height.
            holder.tvSubtitle.setVisibility(View.INVISIBLE);
        }

        holder.tvCount.setText(String.valueOf(item.getItemsCount()));

        loadImage(holder, item);

        holder.rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(item);
                }
            }
        });
    }

    /**
     * Loads the large photo with the small one as a low-resolution thumbnail. dontAnimate avoids a
     * fade when a recycled view is refilled. Without a large photo the image is removed from the
     * layout.
     */
    private void loadImage(ViewHolder holder, RealmTakeAwayItem item) {
        final Photo photo = item.getPhoto();
        if (photo != null && !TextUtils.isEmpty(photo.getLarge())) {
            holder.imageView.setVisibility(View.VISIBLE);
            Glide.with(mFragment)
                    .load(photo.getLarge())
                    .thumbnail(Glide.with(mFragment)
                            .load(photo.getSmall()))
                    .dontAnimate()
                    .into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
    }

    private void setRecyclerViewItem(ViewHolder holder, int position) {
        final RealmTakeAwayItem item = getItem(position);
        long id = item.getId();

        initViewHolder(holder, View.GONE);

        holder.tvTitle.setText(item.getName());

        String subtitle = item.getSubtitle();
        if (!TextUtils.isEmpty(subtitle)) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(subtitle);
        }
        // If the item has priced sizes, the first size sets the displayed price. The price is
        // shown when it is positive or when the item asks to show zero prices.
        float price = item.getPrice();
        float discount = item.getDiscount();
        String priceStr = null;
        if (!ListUtils.isEmpty(item.getPricedSizes())) {
            TakeAwayPrice takeAwayPrice = item.getPricedSizes().get(0);
            float sizePrice = takeAwayPrice.getPrice();
            if (sizePrice > 0 || item.isShowPriceIfZero()) {
                priceStr = String.format(Locale.getDefault(), "%.2f", sizePrice);
                // If the size price is zero and not shown, price keeps item.getPrice(), and that
                // value still drives the cart-button check below.
                price = sizePrice;
            }

            if (discount > 0) {
                // Rebuilds the pre-discount price from the size price. For example, 80 at a 20%
                // discount gives 80 * 100 / 80 = 100, which is written back to the item. Items
                // without priced sizes skip this step.
                item.setInitialPrice(sizePrice * 100f / (100f - discount));
            }
        } else if (price > 0 || item.isShowPriceIfZero()) {
            priceStr = item.getFormattedPrice();
        }

        // Check if this product is in stock
        boolean inStock = item.isRemainingQuantityNotLimited() || item.getRemainingQuantityForCalculations() > 0;
        // Cart buttons need a positive price (or zero-price purchases allowed) and stock, either
        // unlimited or with a positive remaining count.
        if ((mAllowPurchaseWithZeroPrice || price > 0) && inStock) {
            holder.btnAddToCart.setVisibility(View.VISIBLE);
            holder.btnRemoveFromCart.setVisibility(View.VISIBLE);

            holder.btnAddToCart.setOnClickListener(new ButtonClickListener(item, true));
            holder.btnRemoveFromCart.setOnClickListener(new ButtonClickListener(item, false));
            // The minimum-order hint appears only when the base quantity is above 1, so null or 1
            // shows nothing.
            if (item.getBaseQty() != null && item.getBaseQty() > 1) {
                holder.tvBaseQty.setVisibility(View.VISIBLE);
                holder.tvBaseQty.setText(mFragment.getString(R.string.minimum_amount_to_order_is_d, item.getBaseQty()));
            }
        } else {
            holder.btnAddToCart.setVisibility(View.GONE);
            holder.btnRemoveFromCart.setVisibility(View.GONE);
        }

        // Plain price text. A discount below replaces it with styled text.
        if (priceStr != null) {
            holder.tvPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(priceStr + " " + mCurrency);
        }

        if (discount > 0) {
            String discountStr = item.getFormattedDiscount() + '%';
            // List mode shows a labelled discount field, and grid mode shows a sale badge instead.
            if (mCurrentMode == 1) {
                holder.tvDiscount.setVisibility(View.VISIBLE);
                holder.tvDiscountLabel.setVisibility(View.VISIBLE);
                holder.tvDiscount.setText(discountStr);
            } else {
                holder.saleBadgeContainer.setVisibility(View.VISIBLE);
                holder.tvSaleBadge.setText(discountStr);
            }

            if (priceStr != null) {
                String initialPriceStr = item.getFormattedInitialPrice();
                // Builds the current price in red, a space, the initial price struck through, then
                // a space and the currency, for example "80.00 100.00 " followed by the currency.
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(priceStr);
                int length = priceStr.length();
                ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // the second price string, the initial price string
                ssb.append(" ").append(initialPriceStr);
                // The strikethrough span is measured back from the end right after the append, so
                // it covers exactly the initial-price text.
                ssb.setSpan(new StrikethroughSpan(), ssb.length() - initialPriceStr.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(" ").append(String.valueOf(mCurrency));

                holder.tvPrice.setText(ssb);
            }
        }

        if (item.getStatus() != null && !TextUtils.isEmpty(item.getStatus().getName())) {
            holder.tvStatus.setText(item.getStatus().getName());
            holder.tvStatus.setVisibility(View.VISIBLE);
        }

        String barcode1 = item.getBarcode1();
        if (!TextUtils.isEmpty(barcode1)) {
            holder.tvBarcode1.setVisibility(View.VISIBLE);
            holder.tvBarcode1.setText(barcode1);
        }

        // Display quantity in pack if applicable
        int quantityInPack = item.getQuantityInPack();
        // Pack size is shown when it is above 1, or when the item asks to show packs even for one
        // piece.
        if (quantityInPack > 1 || item.isShowPacksForOne()) {
            holder.tvPiecesInPack.setText(String.format(mFragment.getString(R.string.take_away_pieces_in_pack), quantityInPack));
            holder.tvPiecesInPack.setVisibility(View.VISIBLE);
            holder.tvPiecesInPackLabel.setVisibility(View.VISIBLE);
        }
        // The cart count is looked up per gadget and product id. When the pack holds more than one
        // piece, the piece total is shown too, for example 3 packs of 6 gives 18.
        int countInCart = getCountInCart(id);
        if (countInCart > 0) {
            holder.tvCountInCart.setText(String.valueOf(countInCart));
            holder.tvCountInCart.setVisibility(View.VISIBLE);
            if (item.getQuantityInPack() > 1) {
                holder.tvTotalCountInCart.setVisibility(View.VISIBLE);
                holder.tvTotalCountInCart.setText(String.valueOf(countInCart * item.getQuantityInPack()));
            }
        }
        loadImage(holder, item);

        holder.rootContainer.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClicked(item);
            }
        });

        AppContentSettings inst = AppContentSettings.getInstance();
        // In list mode with this font, the row height is set from a larger dimension resource.
        if (1 == mCurrentMode && "Courier New".equals(inst.getFont())) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = mFragment.getResources().getDimensionPixelSize(R.dimen.take_away_big_list_item);
        }
    }

    /**
     * Looks up the count in the cart for this gadget only, through the shared CartController
     * instance and this adapter's Realm.
     */
    private int getCountInCart(long id) {
        return CartController.getInstance().getTotalProductCount(mRealm, mGadgetId, id);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // With no list, the count is just the header count, so an all-items tab with a header
        // still shows that one row.
        if (mData == null) {
            count = getHeadersCount();
        } else {
            count = mData.size() + getHeadersCount();
        }
        return count;
    }

    public int getHeadersCount() {
        // Returns 1 only on the all-items tab with a header item set; other tabs never show the
        // header.
        return (mHeaderViewItem != null && mCurrentTab == TakeAwayActivity.TAB_ALL) ? 1 : 0;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * One holder class serves both category and product layouts. Ids missing from a layout give
     * null fields, so each bind path touches only the views its layout has.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvPrice;
        private TextView tvSubtitle;
        private TextView tvCount;
        private TextView tvBarcode1;
        private TextView tvBarcode2;
        private View btnRemoveFromCart;
        private View btnAddToCart;
        private ImageView imageView;
        private TextView tvDiscount;
        private TextView tvDiscountLabel;
        private TextView tvStatus;
        private TextView tvPiecesInPack;
        private TextView tvPiecesInPackLabel;
        private ViewGroup rootContainer;
        private TextView tvQuantity;
        private TextView tvQuantityLabel;
        private TextView tvCountInCart;
        private TextView tvTotalCountInCart;
        private TextView tvSaleBadge;
        private ViewGroup saleBadgeContainer;
        private TextView tvBaseQty;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            tvTitle = view.findViewById(android.R.id.text1);
            tvCount = view.findViewById(R.id.count);
            tvPrice = view.findViewById(R.id.take_away_price);
            tvSubtitle = view.findViewById(R.id.text_view_subtitle);
            tvBarcode1 = view.findViewById(R.id.tvBarcode1);
            tvBarcode2 = view.findViewById(R.id.tvBarcode2);
            btnRemoveFromCart = view.findViewById(R.id.btnRemoveFromCart);
            btnAddToCart = view.findViewById(R.id.btnAddToCart);
            tvDiscount = view.findViewById(R.id.tvDiscount);
            tvDiscountLabel = view.findViewById(R.id.tvDiscountLabel);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvPiecesInPack = view.findViewById(R.id.tvPiecesInPack);
            tvPiecesInPackLabel = view.findViewById(R.id.tvPiecesInPackLabel);
            rootContainer = view.findViewById(R.id.rootContainer);
            tvQuantity = view.findViewById(R.id.tvQuantity);
            tvQuantityLabel = view.findViewById(R.id.tvQuantityLabel);
            tvCountInCart = view.findViewById(R.id.tvCountInCart);
            tvTotalCountInCart = view.findViewById(R.id.tvTotalCountInCart);
            tvSaleBadge = view.findViewById(R.id.tvSale);
            saleBadgeContainer = view.findViewById(R.id.llSaleBadge);
            tvBaseQty = view.findViewById(R.id.tvBaseQty);
        }
    }

    /**
     * Holds the header's title, picture and HTML description views.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private CustomWebView webViewDescription;
        private ImageView ivPicture;

        public HeaderViewHolder(View view) {
            super(view);
            webViewDescription = view.findViewById(R.id.text_view_description);
            tvTitle = view.findViewById(R.id.text_view);
            ivPicture = view.findViewById(R.id.imageView);
        }
    }

    /**
     * Fills the header from mHeaderViewItem, so it must only be bound when getHeadersCount
     * returned 1.
     */
    private void setHeaderView(HeaderViewHolder headerViewHolder) {
        String title = mHeaderViewItem.getName();
        String description = mHeaderViewItem.getDescription();
        headerViewHolder.tvTitle.setText(title);

        final Photo photo = mHeaderViewItem.getPhoto();
        // The picture loads only when a photo exists and category photos are enabled: the tablet
        // image, with the large one as its thumbnail, drawn through LogoTransformation.
        if (photo != null && mShowCategoryPhoto) {
            // Caps the picture at half the screen height, for example 960 px on a 1920 px tall
            // display.
            headerViewHolder.ivPicture.setMaxHeight(mFragment.getResources().getDisplayMetrics().heightPixels / 2);
            Glide.with(mFragment)
                    .load(photo.getTablet())
                    .asBitmap()
                    .thumbnail(Glide.with(mFragment)
                            .load(photo.getLarge()).asBitmap()
                            .animate(R.anim.image_appear))
                    .dontAnimate()
                    .transform(new LogoTransformation(mFragment.getActivity()))
                    .into(headerViewHolder.ivPicture);
        }
        // The description is loaded into the web view, which is hidden when the description is
        // empty.
        if (!TextUtils.isEmpty(description)) {
            headerViewHolder.webViewDescription.loadData(description);
            headerViewHolder.webViewDescription.setVisibility(View.VISIBLE);
        } else {
            headerViewHolder.webViewDescription.setVisibility(View.GONE);
        }
    }

    public void setHeaderViewItem(RealmTakeAwayItem headerViewItem) {
        mHeaderViewItem = headerViewItem;
    }

    public void setShowCategoryPhoto(boolean showCategoryPhoto) {
        mShowCategoryPhoto = showCategoryPhoto;
    }

    public void setTakeAwayTabsGadgetItems(TakeAwayTabsGadgetItems takeAwayTabsGadgetItems) {
        mTakeAwayTabsGadgetItems = takeAwayTabsGadgetItems;
    }

    /**
     * Only records the tab and swaps mData. A tab position not listed here leaves mData unchanged,
     * and without tab data every non-all tab gets a null list.
     */
    public void showTab(int position) {
        mCurrentTab = position;
        if (position == TakeAwayActivity.TAB_ALL) {
            mData = mTakeAwayGadgetItems;
        } else {
            if (mTakeAwayTabsGadgetItems == null) {
                mData = null;
            } else {
                switch (position) {
                    case TakeAwayActivity.TAB_NEW:
                        mData = mTakeAwayTabsGadgetItems.getNewestItems();
                        break;
                    case TakeAwayActivity.TAB_HOT:
                        mData = mTakeAwayTabsGadgetItems.getHotItems();
                        break;
                    case TakeAwayActivity.TAB_SALE:
                        mData = mTakeAwayTabsGadgetItems.getDiscountedItems();
                        break;
                }
            }
        }
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * Created per product row and bound to one item and direction (add or remove). It validates
     * the click against the current cart count before forwarding it.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private RealmTakeAwayItem item;
        private boolean isAdd;

        public ButtonClickListener(RealmTakeAwayItem item, boolean isAdd) {
            this.item = item;
            this.isAdd = isAdd;
        }

        @Override
        public void onClick(View view) {
            // Without an inner-button listener, clicks do nothing at all, not even the limit
            // toasts.
            if (mOnInnerButtonClickListener != null) {
                int countInCart = getCountInCart(item.getId());
                // Removing when none are in the cart is ignored. Adding when the cart already
                // holds all limited stock shows an error toast instead.
                if (!isAdd && countInCart == 0) {
                    return;
                } else if (isAdd && !item.isRemainingQuantityNotLimited() && countInCart >= item.getRemainingQuantityForCalculations()) {
                    Toaster.showShort(mFragment.getActivity(), R.string.take_away_such_quantity_is_not_available);
                    return;
                }
                int maxQuantityPerOrder = item.getMaxQuantityPerOrderForCalc();
                // The per-order cap applies only when the item defines one. For example, with a
                // cap of 5 and 5 in the cart, adding shows the FFG or standard error text.
                if (isAdd && item.getMaxQuantityPerOrder() != null && countInCart >= maxQuantityPerOrder) {
                    int stringRes = mApplyFFG ? R.string.error_reached_max_quantity_per_order_ffg :
                            R.string.error_reached_max_quantity_per_order;
                    Toaster.showShort(mFragment.getActivity(), stringRes);
                } else {
                    mOnInnerButtonClickListener.onAddRemoveItemClicked(item, isAdd);
                }
            }
        }
    }

    public void setOnInnerButtonClicked(OnInnerButtonClickListener onInnerButtonClickListener) {
        this.mOnInnerButtonClickListener = onInnerButtonClickListener;
    }

    /**
     * Receives validated add/remove requests. Changing the cart and refreshing rows is left to the
     * implementer.
     */
    public interface OnInnerButtonClickListener {
        void onAddRemoveItemClicked(RealmTakeAwayItem item, boolean isAdd);
    }

    /**
     * Receives taps on the root container of both category and product rows.
     */
    public interface OnItemClickListener {
        void onItemClicked(RealmTakeAwayItem item);
    }
}
