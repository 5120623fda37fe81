/*
 * Feeds a RecyclerView with promo content: an optional header row from a RealmPromoItem, then rows
 * flattened from PromoGadget groups into ListItem entries. Each position's view type comes from
 * the header count, whether the row has an item, the item's category flag and the current list or
 * grid mode, and onBindViewHolder hands each type to its own binder. Cart counts are read through
 * CartController with the shared Realm each time a row binds, so badges reflect the cart as of the
 * last bind. Add and remove taps go through ButtonClickListener, which checks the cart, stock and
 * per-order limits before passing the request to the inner-button listener. The header item and
 * the mode only take effect on the next bind, since their setters do not notify.
 */
package com.lannoren.appmakerstorenative.gadgets.promo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPromoItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.realm.PromoGadget;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.managers.CartController;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PromoFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Caps how many items of each gadget setData(List) adds after that gadget's group header; for
     * example, a gadget with 10 items yields 1 header row and 6 item rows.
     */
    private static final int ITEMS_LIMIT = 6;
    /**
     * VIEW_TYPE_LIST and VIEW_TYPE_GRID also serve as mCurrentMode values, so getItemViewType can
     * return the mode directly for plain item rows.
     */
    public static final int VIEW_TYPE_HEADER = 0;

    private static final int VIEW_TYPE_LIST = 1;
    private static final int VIEW_TYPE_GRID = 2;
    public static final int VIEW_TYPE_PROGRESS = 3;
    public static final int VIEW_TYPE_GROUP_HEADER = 4;

    public static final int VIEW_TYPE_LIST_CATEGORY = 5;
    public static final int VIEW_TYPE_GRID_CATEGORY = 6;

    /**
     * getItemViewType only compares this against VIEW_TYPE_LIST, so for category rows any other
     * value selects the grid category layout.
     */
    private int mCurrentMode = VIEW_TYPE_LIST;
    /**
     * Holds the rows below the optional top header, so adapter positions map into it offset by
     * getHeadersCount(); it stays null until a setter runs, and getItemCount treats null as empty.
     */
    private List<ListItem> mData;
    /**
     * When non-null, position 0 becomes a header row bound from this item, and every other row
     * shifts down by one.
     */
    private RealmPromoItem mHeaderViewItem;
    private OnItemClickListener mOnItemClickListener;
    private OnInnerButtonClickListener mOnInnerButtonClickListener;
    private long mGadgetId;
    private Realm mRealm;
    private Context mContext;

    /**
     * A row whose promoItem is null is the group header for gadget; otherwise it is an item row
     * that carries its gadget for the currency symbol and cart lookups.
     */
    public static class ListItem {
        RealmTakeAwayItem promoItem;
        PromoGadget gadget;

        public ListItem(RealmTakeAwayItem promoItem, PromoGadget gadget) {
            this.promoItem = promoItem;
            this.gadget = gadget;
        }
    }

    public PromoFragmentAdapter(Context context, Realm realm, long gadgetId) {
        mContext = context;
        mRealm = realm;
        mGadgetId = gadgetId;
    }

    /**
     * Rebuilds all rows: each gadget with items gets a group header row followed by at most
     * ITEMS_LIMIT item rows, and gadgets with null or empty items add nothing. For example,
     * gadgets with 3, 0 and 8 items give 4 + 0 + 7 = 11 rows, and null data leaves an empty list.
     */
    public void setData(List<PromoGadget> data) {
        mData = new ArrayList<>();

        if (data != null) {

            for (PromoGadget gadget : data) {

                List<RealmTakeAwayItem> items = gadget.getItems();

                if (items != null && !items.isEmpty()) {
                    mData.add(new ListItem(null, gadget));

                    for (int i = 0; i < items.size() && i < ITEMS_LIMIT; i++) {
                        RealmTakeAwayItem item = items.get(i);
                        mData.add(new ListItem(item, gadget));
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps only the gadget whose id equals gadgetId and adds all of its items with no group
     * header row and no limit, so every row is an item or category row; the gadgetId argument is
     * only compared here and is not stored in mGadgetId.
     */
    public void setData(List<PromoGadget> data, long gadgetId) {
        mData = new ArrayList<>();

        if (data != null) {

            for (PromoGadget gadget : data) {

                List<RealmTakeAwayItem> items = gadget.getItems();

                if (items != null && !items.isEmpty() && gadgetId == gadget.getId()) {

                    for (int i = 0; i < items.size(); i++) {
                        RealmTakeAwayItem item = items.get(i);
                        mData.add(new ListItem(item, gadget));
                    }
                }
            }
        }

        notifyDataSetChanged();
    }


    /**
     * Adopts the caller's list object as is, so a later addListData appends into that same list.
     */
    public void setListData(List<ListItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current rows, creating the list first if no data was set; data must be
     * non-null because addAll is called on it directly.
     */
    public void addListData(List<ListItem> data) {
        if (mData == null) {
            mData = new ArrayList<>();
        }

        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Only stores the mode and notifies nothing, so already-bound rows keep their layout until
     * they are rebound, for example after a data setter calls notifyDataSetChanged.
     */
    public void setCurrentMode(int currentMode) {
        mCurrentMode = currentMode;
    }

    /**
     * The order of checks matters: header positions come first, then a null promoItem means a
     * group header, then the category flag. With a header item set, position 0 is HEADER and
     * position 1 reads mData.get(0).
     */
    @Override
    public int getItemViewType(int position) {
        if (position < getHeadersCount()) {
            return VIEW_TYPE_HEADER;
        }
        if (getItem(position).promoItem == null) {
            return VIEW_TYPE_GROUP_HEADER;
        }

        if (getItem(position).promoItem.isCategory()) {
            return mCurrentMode == VIEW_TYPE_LIST ? VIEW_TYPE_LIST_CATEGORY : VIEW_TYPE_GRID_CATEGORY;
        }

        return mCurrentMode;
    }

    /**
     * Each view type gets its own layout, and both category types reuse ViewHolder with category
     * layouts; any view type without a case here returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new HeaderViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_promo_header, parent, false));

            case VIEW_TYPE_LIST:
                return new ViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_take_away_item, parent, false));

            case VIEW_TYPE_GRID:
                return new ViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_take_away_grid_item, parent, false));

            case VIEW_TYPE_LIST_CATEGORY:
                return new ViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_take_away_item_category, parent, false));

            case VIEW_TYPE_GRID_CATEGORY:
                return new ViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_take_away_grid_item_category, parent, false));

            case VIEW_TYPE_GROUP_HEADER:
                return new GroupHeaderViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_promo_group_header, parent, false));

        }

        return null;
    }

    /**
     * Recomputes the view type for the position, so each cast matches the holder that
     * onCreateViewHolder built for that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {

            case VIEW_TYPE_HEADER:
                setHeaderView((HeaderViewHolder) holder);
                break;

            case VIEW_TYPE_GROUP_HEADER:
                setGroupHeader((GroupHeaderViewHolder) holder, position);
                break;

            case VIEW_TYPE_LIST:
            case VIEW_TYPE_GRID:
                setRecyclerViewItem((ViewHolder) holder, position);
                break;

            case VIEW_TYPE_LIST_CATEGORY:
            case VIEW_TYPE_GRID_CATEGORY:
                setRecyclerViewCategoryItem((ViewHolder) holder, position);
                break;
        }

    }

    /**
     * Binds a gadget's group header: the title, More and cart buttons each report this gadget to
     * the item listener, the background comes from the app settings, and a count badge shows only
     * when the gadget has something in the cart.
     */
    private void setGroupHeader(GroupHeaderViewHolder holder, int position) {
        final PromoGadget gadget = getItem(position).gadget;

        holder.tvTitle.setText(gadget.getTitle());
        holder.tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onMoreClicked(gadget);
                }
            }
        });

        holder.btnCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onCartClicked(gadget);
                }
            }
        });

        ColorDrawable backgroundColor = new ColorDrawable(AppContentSettings.getInstance().getBackgroundColor());
        ViewCompat.setBackground(holder.itemView, backgroundColor);

        // The gadget-wide cart total is queried on every bind, so the badge changes only when this
        // row is rebound.
        int totalCount = CartController.getInstance().getTotalCount(mRealm, gadget.getId());

        if (totalCount > 0) {
            holder.tvCountInCart.setVisibility(View.VISIBLE);
            holder.tvCountInCart.setText(String.valueOf(totalCount));
        } else {
            holder.tvCountInCart.setVisibility(View.GONE);
        }
    }

    /**
     * Converts an adapter position to an mData index by subtracting the header row, so it must not
     * be called for the header position itself.
     */
    private ListItem getItem(int position) {
        return mData.get(position - getHeadersCount());
    }


    /**
     * Sets every optional field of a recycled holder to one visibility, so fields shown for a
     * previous item do not carry over; setRecyclerViewItem passes GONE and then turns on only what
     * the current item supplies.
     */
    private void initViewHolder(ViewHolder holder, int visibility) {
        holder.tvPrice.setVisibility(visibility);
        holder.tvStatus.setVisibility(visibility);
        holder.tvPiecesInPack.setVisibility(visibility);
        holder.tvPiecesInPackLabel.setVisibility(visibility);
        holder.tvBarcode1.setVisibility(visibility);
        holder.tvQuantity.setVisibility(visibility);
        holder.tvQuantityLabel.setVisibility(visibility);
        holder.saleBadgeContainer.setVisibility(visibility);
        holder.tvDiscount.setVisibility(visibility);
        holder.tvDiscountLabel.setVisibility(visibility);
        holder.tvSubtitle.setVisibility(visibility);
        holder.tvCountInCart.setVisibility(visibility);
        holder.tvTotalCountInCart.setVisibility(visibility);
        holder.tvBaseQty.setVisibility(visibility);

    }

    /**
     * Binds a category row with its title, subtitle, the count of items inside it, and its image;
     * a tap reports the category through onItemClicked. An empty subtitle becomes INVISIBLE rather
     * than GONE, so it still takes up its space.
     */
    private void setRecyclerViewCategoryItem(ViewHolder holder, int position) {

        final RealmTakeAwayItem item = getItem(position).promoItem;

        holder.tvTitle.setText(item.getName());

        String subtitle = item.getSubtitle();
        if (!TextUtils.isEmpty(subtitle)) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(subtitle);
        } else {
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
     * Starts a separate request for the small photo as a thumbnail that is shown until the large
     * photo arrives, and dontAnimate skips the fade. When there is no large photo, the image view
     * is hidden even if a small photo exists.
     */
    private void loadImage(ViewHolder holder, RealmTakeAwayItem item) {
        String path = item.getLargePhoto();

        if (!TextUtils.isEmpty(path)) {
            holder.imageView.setVisibility(View.VISIBLE);
            Glide.with(mContext)
                    .load(path)
                    .thumbnail(Glide.with(mContext).load(item.getSmallPhoto()))
                    .dontAnimate()
                    .into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a plain list or grid item row, starting with every optional field hidden and then
     * showing each one the item has.
     */
    private void setRecyclerViewItem(ViewHolder holder, int position) {
        final RealmTakeAwayItem item = getItem(position).promoItem;
        final PromoGadget gadget = getItem(position).gadget;
        final String currencySymbol = gadget.getCurrencySymbol();
        final long itemId = item.getId();

        initViewHolder(holder, View.GONE);

        holder.tvTitle.setText(item.getName());

        String subtitle = item.getSubtitle();

        if (!TextUtils.isEmpty(subtitle)) {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText(subtitle);
        }

        float price = item.getPrice();
        float discount = item.getDiscount();
        // Items priced by sizes show their first size's price with two decimals in the default
        // locale, for example 12.5 becomes "12.50", or "12,50" where the locale uses a comma.
        boolean isSizes = item.getPricedSizes() != null && !item.getPricedSizes().isEmpty();
        String priceText = null;

        if (isSizes) {
            float value = item.getPricedSizes().get(0).getPrice();
            priceText = String.format(Locale.getDefault(), "%.2f", value);

        } else if (price > 0) {
            priceText = item.getFormattedPrice();
        }

        // True only when stock is limited and none is left.
        boolean isStockLimit = !item.isRemainingQuantityNotLimited() && item.getRemainingQuantityForCalculations() == 0;

        // The add and remove buttons are hidden for items priced at 0, items priced by sizes and
        // items out of stock; otherwise both are shown, with listeners bound to this row's gadget
        // and item.
        if (price == 0 || isSizes || isStockLimit) {
            holder.btnAddToCart.setVisibility(View.GONE);
            holder.btnRemoveFromCart.setVisibility(View.GONE);

        } else {
            holder.btnAddToCart.setVisibility(View.VISIBLE);
            holder.btnRemoveFromCart.setVisibility(View.VISIBLE);

            holder.btnAddToCart.setOnClickListener(new ButtonClickListener(gadget, item, true));
            holder.btnRemoveFromCart.setOnClickListener(new ButtonClickListener(gadget, item, false));

            // The minimum-order hint appears only when the buttons are shown and the base quantity
            // is above 1.
            if (item.getBaseQty() != null && item.getBaseQty() > 1) {
                holder.tvBaseQty.setVisibility(View.VISIBLE);
                holder.tvBaseQty.setText(mContext.getString(R.string.minimum_amount_to_order_is_d, item.getBaseQty()));
            }
        }

        if (priceText != null) {
            holder.tvPrice.setVisibility(View.VISIBLE);
            holder.tvPrice.setText(priceText + " " + currencySymbol);
        }

        // In list mode the discount appears as a text with its label, and in any other mode it
        // appears as the sale badge.
        if (discount > 0) {
            String discountStr = item.getFormattedDiscount() + "%";
            if (mCurrentMode == VIEW_TYPE_LIST) {
                holder.tvDiscount.setVisibility(View.VISIBLE);
                holder.tvDiscountLabel.setVisibility(View.VISIBLE);
                holder.tvDiscount.setText(discountStr);
            } else {
                holder.saleBadgeContainer.setVisibility(View.VISIBLE);
                holder.tvSaleBadge.setText(discountStr);
            }

            // Replaces the plain price with a red current price, a struck-through initial price,
            // then the currency. For example, "8.00", "10.00" and "$" give "8.00 10.00 $", with
            // characters 0 to 4 red and 5 to 10 struck through. SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // each span from growing over text appended after it.
            if (priceText != null) {
                String initialPrice = item.getFormattedInitialPrice();
                SpannableStringBuilder priceWithDiscount = new SpannableStringBuilder();
                priceWithDiscount.append(priceText);
                priceWithDiscount.setSpan(new ForegroundColorSpan(Color.RED), 0, priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceWithDiscount.append(" ");
                priceWithDiscount.append(initialPrice);
                priceWithDiscount.setSpan(new StrikethroughSpan(),
                        priceWithDiscount.length() - initialPrice.length(),
                        priceWithDiscount.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceWithDiscount.append(" ");
                priceWithDiscount.append(String.valueOf(currencySymbol));

                holder.tvPrice.setText(priceWithDiscount);
            }
        }

        // The status label appears only when a status exists and its name is non-empty.
        if (item.getStatus() != null && !TextUtils.isEmpty(item.getStatus().getName())) {
            holder.tvStatus.setText(item.getStatus().getName());
            holder.tvStatus.setVisibility(View.VISIBLE);
        }

        String barcode1 = item.getBarcode1();
        if (!TextUtils.isEmpty(barcode1)) {
            holder.tvBarcode1.setVisibility(View.VISIBLE);
            holder.tvBarcode1.setText(barcode1);
        }

        int quantityInPack = item.getQuantityInPack();

        // The pieces-in-pack text and its label appear only when a pack holds more than one piece,
        // with the count formatted into the string resource.
        if (quantityInPack > 1) {
            holder.tvPiecesInPack.setText(String.format(mContext.getString(R.string.take_away_pieces_in_pack), quantityInPack));
            holder.tvPiecesInPack.setVisibility(View.VISIBLE);
            holder.tvPiecesInPackLabel.setVisibility(View.VISIBLE);
        }

        // The cart count is looked up under this row's gadget id, as its group header's badge is.
        int quantity = getCountInCart(gadget.getId(), itemId);

        // When packs hold several pieces, the row also shows the total pieces in the cart, for
        // example 3 packs of 6 shows 18.
        if (quantity > 0) {
            holder.tvCountInCart.setText(String.valueOf(quantity));
            holder.tvCountInCart.setVisibility(View.VISIBLE);

            if (item.getQuantityInPack() > 1) {
                holder.tvTotalCountInCart.setVisibility(View.VISIBLE);
                holder.tvTotalCountInCart.setText(String.valueOf(quantity * item.getQuantityInPack()));
            }
        }

        loadImage(holder, item);

        // A tap anywhere on the row reports the item through onItemClicked, the same callback that
        // category rows use.
        holder.rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(item);
                }
            }
        });

        // In list mode with the "Courier New" font setting, the row's layout height is set to the
        // big list-item dimension.
        if (mCurrentMode == VIEW_TYPE_LIST && "Courier New".equals(AppContentSettings.getInstance().getFont())) {
            holder.itemView.getLayoutParams().height = mContext.getResources().getDimensionPixelSize(R.dimen.take_away_big_list_item);
        }
    }

    /**
     * Reads how many of one item are in the cart for a gadget through the shared Realm; binding
     * and ButtonClickListener both use it.
     */
    private int getCountInCart(long gadgetId, long itemId) {
        return CartController.getInstance().getTotalProductCount(mRealm, gadgetId, itemId);
    }

    /**
     * Counts the header row, if any, plus the data rows, so null data yields 0 or 1.
     */
    @Override
    public int getItemCount() {
        return mData == null ? getHeadersCount() : mData.size() + getHeadersCount();
    }

    private int getHeadersCount() {
        return mHeaderViewItem == null ? 0 : 1;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Binds the top header. The photo is loaded as a bitmap through LogoTransformation only when
     * it is non-empty, and otherwise ivPicture is left as it was. The description string is loaded
     * into the CustomWebView, or the web view is hidden when the description is empty.
     */
    private void setHeaderView(HeaderViewHolder holder) {
        String description = mHeaderViewItem.getDescription();
        String iconUrl = mHeaderViewItem.getOriginalPhoto();

        if (!TextUtils.isEmpty(mHeaderViewItem.getOriginalPhoto())) {
            Glide.with(mContext)
                    .load(iconUrl)
                    .asBitmap()
                    .transform(new LogoTransformation(mContext))
                    .into(holder.ivPicture);
        }

        if (!TextUtils.isEmpty(description)) {
            holder.webViewDescription.loadData(description);
            holder.webViewDescription.setVisibility(View.VISIBLE);

        } else {
            holder.webViewDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Changes getHeadersCount and so shifts every data position by one; it does not notify, so it
     * should be set before the data setters run.
     */
    public void setHeaderViewItem(RealmPromoItem headerViewItem) {
        mHeaderViewItem = headerViewItem;
    }


    /**
     * Receives add and remove requests that pass ButtonClickListener's checks; while this is null,
     * button taps do nothing at all, not even the limit toasts.
     */
    public void setOnInnerButtonClicked(OnInnerButtonClickListener onInnerButtonClickListener) {
        mOnInnerButtonClickListener = onInnerButtonClickListener;
    }

    /**
     * Holds the header's description web view and picture, each looked up once when the holder is
     * created.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private CustomWebView webViewDescription;
        private ImageView ivPicture;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            webViewDescription = (CustomWebView) itemView.findViewById(R.id.webViewDescription);
            ivPicture = (ImageView) itemView.findViewById(R.id.ivPicture);
        }
    }

    /**
     * Holds a group header's title, More link, cart count badge and cart button.
     */
    public static class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private TextView tvMore;
        private TextView tvCountInCart;
        private ImageButton btnCart;

        public GroupHeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvCountInCart = (TextView) itemView.findViewById(R.id.tvCountInCart);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            btnCart = (ImageButton) itemView.findViewById(R.id.btnCart);
        }
    }

    /**
     * Shared by the list, grid and both category layouts, each field looked up by id once at
     * creation; the category binder uses only the title, subtitle, count, image and root
     * container.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView tvTitle;
        private TextView tvSubtitle;
        private TextView tvPrice;
        private TextView tvCount;
        private TextView tvBarcode1;
        private TextView tvBarcode2;
        private TextView tvPiecesInPack;
        private TextView tvPiecesInPackLabel;
        private TextView tvSaleBadge;
        private TextView tvDiscount;
        private TextView tvDiscountLabel;
        private TextView tvStatus;
        private TextView tvQuantity;
        private TextView tvQuantityLabel;
        private TextView tvCountInCart;
        private TextView tvTotalCountInCart;
        private TextView tvBaseQty;
        private View btnAddToCart;
        private View btnRemoveFromCart;
        private ViewGroup rootContainer;
        private ViewGroup saleBadgeContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            tvTitle = (TextView) itemView.findViewById(android.R.id.text1);
            tvCount = (TextView) itemView.findViewById(R.id.count);
            tvPrice = (TextView) itemView.findViewById(R.id.take_away_price);
            tvSubtitle = (TextView) itemView.findViewById(R.id.text_view_subtitle);
            tvBarcode1 = (TextView) itemView.findViewById(R.id.tvBarcode1);
            tvBarcode2 = (TextView) itemView.findViewById(R.id.tvBarcode2);
            btnRemoveFromCart = itemView.findViewById(R.id.btnRemoveFromCart);
            btnAddToCart = itemView.findViewById(R.id.btnAddToCart);
            tvDiscount = (TextView) itemView.findViewById(R.id.tvDiscount);
            tvDiscountLabel = (TextView) itemView.findViewById(R.id.tvDiscountLabel);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            tvPiecesInPack = (TextView) itemView.findViewById(R.id.tvPiecesInPack);
            tvPiecesInPackLabel = (TextView) itemView.findViewById(R.id.tvPiecesInPackLabel);
            rootContainer = (ViewGroup) itemView.findViewById(R.id.rootContainer);
            tvQuantity = (TextView) itemView.findViewById(R.id.tvQuantity);
            tvQuantityLabel = (TextView) itemView.findViewById(R.id.tvQuantityLabel);
            tvCountInCart = (TextView) itemView.findViewById(R.id.tvCountInCart);
            tvTotalCountInCart = (TextView) itemView.findViewById(R.id.tvTotalCountInCart);
            tvSaleBadge = (TextView) itemView.findViewById(R.id.tvSale);
            saleBadgeContainer = (ViewGroup) itemView.findViewById(R.id.llSaleBadge);
            tvBaseQty = (TextView) itemView.findViewById(R.id.tvBaseQty);

        }
    }

    /**
     * Item-level callbacks: an item or category was tapped, or a group's More or cart control was
     * tapped.
     */
    public interface OnItemClickListener {
        void onItemClicked(RealmTakeAwayItem item);
        void onMoreClicked(PromoGadget gadget);
        void onCartClicked(PromoGadget gadget);
    }

    /**
     * Called with add set to true or false once a cart change has passed the quantity checks.
     */
    public interface OnInnerButtonClickListener {
        void onAddRemoveItemClicked(PromoGadget gadget, RealmTakeAwayItem item, boolean add);
    }

    /**
     * Bound to one item row as an add (isAdd true) or remove button; each click reads the current
     * cart count again instead of using the value from bind time.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private boolean isAdd;
        private RealmTakeAwayItem item;
        private PromoGadget gadget;

        public ButtonClickListener(PromoGadget gadget, RealmTakeAwayItem item, boolean isAdd) {
            this.isAdd = isAdd;
            this.gadget = gadget;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (mOnInnerButtonClickListener != null) {
                int quantity = getCountInCart(gadget.getId(), item.getId());

                // A remove request with nothing in the cart is dropped without a message.
                if (!isAdd && quantity == 0) {
                    return;
                }

                // An add is refused with a toast when stock is limited and the cart already holds
                // the remaining quantity, for example 3 in the cart with 3 remaining; mContext
                // must be an Activity because of the cast.
                if (isAdd && !item.isRemainingQuantityNotLimited() && quantity >= item.getRemainingQuantityForCalculations()) {
                    Toaster.showShort((Activity) mContext, R.string.take_away_such_quantity_is_not_available);
                    return;
                }

                // The per-order maximum applies only when getMaxQuantityPerOrder is non-null, and
                // the comparison uses the calculated value. With a maximum of 5, an add at 5 shows
                // a toast, while an add at 4 reaches the listener; removals always reach it once
                // the count is above 0.
                int maxQuantity = item.getMaxQuantityPerOrderForCalc();

                if (isAdd && item.getMaxQuantityPerOrder() != null && quantity >= maxQuantity) {
                    Toaster.showShort((Activity) mContext, R.string.error_reached_max_quantity_per_order);
                } else {
                    mOnInnerButtonClickListener.onAddRemoveItemClicked(gadget, item, isAdd);
                }
            }
        }
    }

}
