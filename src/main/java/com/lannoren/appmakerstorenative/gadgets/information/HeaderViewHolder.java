/*
 * Binds the header row of an information item inside a RecyclerView: it fills the title, an HTML
 * description in a web view, a photo loaded by Glide with tap-to-zoom, the address, one button row
 * per contact and the tag line. Besides setHeaderView, the holder offers package-private steps for
 * the rating row, a map button and hiding the main fields. Contact rows and the map button share
 * the llContacts container. setHeaderView clears that container, so initMapButton has to run after
 * it or its button is wiped out. All views are looked up once in the constructor and reused across
 * rebinds.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.ZoomImageViewerActivity;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.lannoren.appmakerstorenative.view.RatingView;
import com.bumptech.glide.Glide;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView tvTitle;
    private CustomWebView webViewDescription;
    private TextView tvTags;
    private ImageView ivPicture;
    private TextView tvAddress;
    private LinearLayout llContacts;
    private LinearLayout llRating;
    private Button btnRateIt;

    /**
     * Looks up every child view once so rebinding a recycled holder costs no further findViewById
     * calls; each id must exist in the inflated layout, or the matching field is null.
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.tvTitle);
        webViewDescription = itemView.findViewById(R.id.webViewDescription);
        tvTags = itemView.findViewById(R.id.tvTags);
        ivPicture = itemView.findViewById(R.id.ivPicture);
        tvAddress = itemView.findViewById(R.id.tvAddress);
        llContacts = itemView.findViewById(R.id.llInformationContacts);
        llRating = itemView.findViewById(R.id.llRating);
        btnRateIt = itemView.findViewById(R.id.btnRateIt);
    }

    /**
     * Resets llContacts first because a recycled holder still holds the rows of the item it showed
     * before. The activity serves both as the Glide context and as the launcher for the zoom
     * screen.
     */
    public void setHeaderView(final Activity activity, @NotNull RealmInformationItem infoItem) {
        llContacts.removeAllViews();
        String title = infoItem.getTitle();
        String description = infoItem.getDescription();
        String address = infoItem.getAddress();

        tvTitle.setText(title);
        // The title is shown again on every bind because hideViews may have set it to GONE on an
        // earlier pass.
        tvTitle.setVisibility(View.VISIBLE);

        // TextUtils.isEmpty treats null and "" alike, so an item without a description collapses
        // the web view instead of loading empty content.
        if (!TextUtils.isEmpty(description)) {
            webViewDescription.setVisibility(View.VISIBLE);
            webViewDescription.loadData(description);
        } else {
            webViewDescription.setVisibility(View.GONE);
        }

        // Declared final because the click lambda below captures it to open the same URL full
        // screen.
        final String originalPhoto = infoItem.getOriginalPhoto();
        if (!TextUtils.isEmpty(originalPhoto)) {
            ivPicture.setVisibility(View.VISIBLE);
            // The image is decoded as a bitmap and passed through LogoTransformation before
            // display; Glide.with(activity) ties the load to the activity's lifecycle.
            Glide.with(activity)
                    .load(originalPhoto)
                    .asBitmap()
                    .transform(new LogoTransformation(activity))
                    .into(ivPicture);
            ivPicture.setOnClickListener(v -> ZoomImageViewerActivity.start(activity, originalPhoto));
        } else {
            ivPicture.setVisibility(View.GONE);
        }

        // A null or empty address hides the row, so no blank line is left in the header.
        if (address != null && !TextUtils.isEmpty(address)) {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(address);
        } else {
            tvAddress.setVisibility(View.GONE);
        }

        // Contacts are appended to llContacts, which was cleared at the top of this method, and
        // tags are set last.
        initContacts(activity, infoItem);
        initTagsText(infoItem);
    }

    /**
     * Hides only the picture, address, description and title; tags, contacts and the rating row
     * keep their current state. A later setHeaderView makes these fields visible again.
     */
    void hideViews() {
        ivPicture.setVisibility(View.GONE);
        tvAddress.setVisibility(View.GONE);
        webViewDescription.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * Builds one clickable row per contact. If the list is null or empty, nothing is added and
     * llContacts keeps whatever visibility it had before.
     */
    private void initContacts(Activity activity, RealmInformationItem infoItem) {
        List<RealmContact> contacts = infoItem.getContacts();
        if (!ListUtils.isEmpty(contacts)) {
            llContacts.setVisibility(View.VISIBLE);
            // The order of this array fixes the getDrawable indices below: 0 is email, 1 is phone,
            // 2 is link.
            final int[] attrs = {R.attr.emailDrawable, R.attr.phoneDrawable, R.attr.linkDrawable};
            TypedArray ta = activity.getTheme().obtainStyledAttributes(attrs);
            Drawable emailDrawable = ta.getDrawable(0);
            Drawable phoneDrawable = ta.getDrawable(1);
            Drawable linkDrawable = ta.getDrawable(2);
            // The drawables are read before recycle, because the TypedArray must not be used once
            // it has been recycled.
            ta.recycle();
            for (RealmContact contact : contacts) {
                View buttonView = getButtonView(activity);
                String title = contact.getLabel();
                String text = contact.getValue();
                String itemType = contact.getItemType();
                // The listener receives the raw value and its type, so what a tap does is decided
                // by the type string, not by the label.
                buttonView.setOnClickListener(new ContactClickListener(activity, text, itemType));
                ((TextView) buttonView.findViewById(R.id.text1)).setText(title);
                ((TextView) buttonView.findViewById(R.id.text2)).setText(text);
                ImageView icon = buttonView.findViewById(R.id.ivIcon);
                // Unknown contact types get no icon
                switch (itemType) {
                    case "email":
                        icon.setImageDrawable(emailDrawable);
                        break;
                    case "link":
                        icon.setImageDrawable(linkDrawable);
                        break;
                    case "phone":
                        icon.setImageDrawable(phoneDrawable);
                        break;
                    default:
                        icon.setVisibility(View.GONE);
                        break;
                }
                // Rows are appended in list order, so the contacts appear in the order stored on
                // the item.
                llContacts.addView(buttonView);
            }
        }
    }

    /**
     * The tag line is filled from the item's own formatted string; a null or empty tag list hides
     * it.
     */
    private void initTagsText(RealmInformationItem infoItem) {
        if (!ListUtils.isEmpty(infoItem.getTags())) {
            tvTags.setVisibility(View.VISIBLE);
            tvTags.setText(infoItem.getTagsFromList());
        } else {
            tvTags.setVisibility(View.GONE);
        }
    }

    /**
     * Works in two modes. With no ratings, the "rate it" button is shown and the star row is
     * hidden; if the item is already rated, the button shows the moderation message and gets no
     * click handler. With ratings, the star row shows the average and the count, and a tap
     * anywhere on it triggers onRatingClick.
     */
    void initRatingBar(final Activity activity, RealmInformationItem infoItem, String imageUrl, final InformationFragmentAdapter.OnItemClickListener itemClickListener,
                       boolean isItemRated) {
        final List<InfoRating> ratings = infoItem.getRatings();
        // itemClickListener may be null; the check makes a tap do nothing in that case instead of
        // failing.
        View.OnClickListener ratingClickListener = v -> {
            if (itemClickListener != null) {
                itemClickListener.onRatingClick();
            }
        };
        if (ratings.isEmpty()) {
            if (isItemRated) {
                btnRateIt.setText(R.string.your_feedback_is_waiting_for_moderation);
                btnRateIt.setOnClickListener(null);
            } else {
                btnRateIt.setOnClickListener(ratingClickListener);
            }

            btnRateIt.setVisibility(View.VISIBLE);
            llRating.setVisibility(View.GONE);
        } else {
            // Cleared before adding because a recycled holder may already contain a bar and count
            // from an earlier bind.
            llRating.removeAllViews();
            llRating.setVisibility(View.VISIBLE);
            llRating.setOnClickListener(ratingClickListener);

            // The average comes back as an int, so the bar shows whole units only.
            int rate = RatingBarUtils.getAverageRating(ratings);

            int itemSize = activity.getResources().getDimensionPixelSize(R.dimen.info_gadget_rating_img_size);
            RatingView bar = new RatingView(activity, itemSize, rate);
            bar.loadImage(imageUrl);
            llRating.addView(bar);

            TextView tvCount = new TextView(activity);
            // With three ratings the text is " (3)"; the leading space separates the count from
            // the star images.
            String text = " (" + ratings.size() + ")";
            tvCount.setText(text);
            tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            llRating.addView(tvCount);
        }
    }

    /**
     * Inflates one contact-style row with llContacts as parent, which supplies the layout params,
     * but with attachToRoot false so the caller decides when to add it. Its background is the
     * app's rounded button drawable.
     */
    private View getButtonView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_gadget_info_contact_item, llContacts, false);
        ViewCompat.setBackground(view, AppThemeUtils.getRoundedButtonDrawable(context));
        return view;
    }

    /**
     * Adds a single map row only when both coordinates are non-null; if either is missing, nothing
     * changes. It makes llContacts visible even when the item has no contacts.
     */
    void initMapButton(Context context, Double latitude, Double longitude, final InformationFragmentAdapter.OnItemClickListener itemClickListener) {
        if (latitude != null && longitude != null) {
            llContacts.setVisibility(View.VISIBLE);
            int[] attrs = new int[]{R.attr.pinDrawable};
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            Drawable pinDrawable = ta.getDrawable(0);
            ta.recycle();
            View button = getButtonView(context);
            button.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onShowMapClick();
                }
            });
            ((TextView) button.findViewById(R.id.text1)).setText(R.string.poi_open_on_map);
            // The map row has only a label, so the second text line is hidden.
            button.findViewById(R.id.text2).setVisibility(View.GONE);
            ImageView icon = button.findViewById(R.id.ivIcon);
            icon.setImageDrawable(pinDrawable);
            llContacts.addView(button);
        }
    }
}
