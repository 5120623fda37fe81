/*
 * Shows a popup for one map entry given by id, with its title, address, photo and ratings, plus
 * phone and delete buttons when they apply. onCreateView binds the views, then extractArgs loads a
 * detached copy of the entry and setViews fills the views from it, so extractArgs must run first.
 * onClick handles every tap: route and the background close the popup, and the details area opens
 * the entry in a new gadget screen. Delete tells the host, removes the stored entry and closes the
 * popup.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.RealmContact;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.view.RatingView;
import com.bumptech.glide.Glide;

import java.util.List;

public class MapPopupFragment extends BaseAppFragment implements View.OnClickListener {

    /**
     * Argument key for the entry id, set by newInstance.
     */
    public static final String ARG_ITEM = "arg_item";
    private long mItemId;
    private View flRootContainer;
    private RelativeLayout rlDetailsContainer;
    private TextView tvTitle, tvRatingsCount, tvAddress;
    private Button btnRoute, btnPhone;
    private ImageView ivIcon;
    private RatingView ratingView;
    private LinearLayout llRating;
    /**
     * Number shown by setViews and dialed on click; null when the entry has no phone contact.
     */
    private String phone;
    private RealmInformationItem mItem;
    private View btnDelete;

    public static MapPopupFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM, itemId);
        MapPopupFragment fragment = new MapPopupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_popup, container, false);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvRatingsCount = rootView.findViewById(R.id.tvRatingsCount);
        tvAddress = rootView.findViewById(R.id.tvAddress);
        btnRoute = rootView.findViewById(R.id.btnRoute);
        btnPhone = rootView.findViewById(R.id.btnPhone);
        flRootContainer = rootView.findViewById(R.id.flRootContainer);
        rlDetailsContainer = rootView.findViewById(R.id.rlDetailsContainer);
        ivIcon = rootView.findViewById(R.id.ivIcon);
        ratingView = rootView.findViewById(R.id.ratingView);
        llRating = rootView.findViewById(R.id.llRating);
        btnDelete = rootView.findViewById(R.id.btnDelete);
        extractArgs();
        setViews();
        btnRoute.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        flRootContainer.setOnClickListener(this);
        rlDetailsContainer.setOnClickListener(this);
        return rootView;
    }

    /**
     * With no entry loaded nothing is filled; each optional view is made visible only when its
     * data exists, otherwise it keeps its layout state.
     */
    private void setViews() {
        if (mItem != null) {
            tvTitle.setText(mItem.getTitle());
            tvAddress.setText(mItem.getAddress());
            String originalPhoto = mItem.getOriginalPhoto();
            if (!TextUtils.isEmpty(originalPhoto)) {
                Glide.with(this)
                        .load(originalPhoto)
                        .into(ivIcon);
                ivIcon.setVisibility(View.VISIBLE);
            }
            phone = getPhone();
            if (!TextUtils.isEmpty(phone)) {
                btnPhone.setVisibility(View.VISIBLE);
            }
            // Example: three ratings show their average and the count text "(3)".
            if (mItem.getRatings() != null && !mItem.getRatings().isEmpty()) {
                llRating.setVisibility(View.VISIBLE);
                ratingView.setHeight(getResources().getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size));
                ratingView.setRating(RatingBarUtils.getAverageRating(mItem.getRatings()));
                ratingView.loadImage(RatingBarUtils.getImageUrl(getRealm(), mItem.getGadgetId()));
                tvRatingsCount.setText("(" + mItem.getRatings().size() + ")");
            }
            // Delete is offered only to team members and only for non-category entries, and its
            // listener is attached only then.
            if (RealmUser.getUser() != null && RealmUser.getUser().isTeamMember() && !mItem.isCategory()) {
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(this);
            }
        }
    }

    @Nullable
    private String getPhone() {
        // Returns the value of the first contact typed "phone", or null when there is none.
        List<RealmContact> contacts = mItem.getContacts();
        if (contacts != null) {
            for (RealmContact contact : contacts) {
                if ("phone".equals(contact.getItemType())) {
                    return contact.getValue();
                }
            }
        }
        return null;
    }

    private void extractArgs() {
        // The id comes from the arguments set by newInstance; an id with no stored entry leaves
        // mItem null.
        mItemId = getArguments().getLong(ARG_ITEM);
        mItem = getRealm().where(RealmInformationItem.class)
                .equalTo("id", mItemId)
                .findFirst();
        if (mItem != null) {
            // The detached copy stays readable after deleteItem removes the stored record.
            mItem = getRealm().copyFromRealm(mItem);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
                deleteItem();
                break;
            case R.id.btnPhone:
                IntentUtils.callPhone(getActivity(), phone);
                break;
            case R.id.btnRoute:
                // Routing happens only when hosted in RouteActivity and the entry is still stored.
                // The popup closes either way.
                if (getActivity() instanceof RouteActivity && mItem != null) {
                    ((RouteActivity) getActivity()).route(mItem.getLatitude(), mItem.getLongitude());
                }
                getFragmentManager().popBackStack();
                break;
            case R.id.flRootContainer:
                // A tap on the background closes the popup.
                getFragmentManager().popBackStack();
                break;
            case R.id.rlDetailsContainer:
                openItemDetails();
                break;
        }
    }

    private void deleteItem() {
        // The host hears about the removal first, while the entry is still stored. Then
        // deleteCascade and deleteFromRealm run in one transaction, and the popup closes.
        if (getActivity() instanceof MapPopupCallback) {
            ((MapPopupCallback) getActivity()).onItemRemove(mItemId);
        }
        getRealm().executeTransaction(realm -> {
            RealmInformationItem item = realm.where(RealmInformationItem.class)
                    .equalTo("id", mItemId)
                    .findFirst();
            if (item != null) {
                item.deleteCascade();
                item.deleteFromRealm();
            }
        });
        getFragmentManager().popBackStack();
    }

    private void openItemDetails() {
        if (mItem != null) {
            Bundle args = new Bundle();
            // Opens InformationMainFragment with this entry's gadget id and its own id as
            // arguments.
            args.putLong("gadget_id", mItem.getGadgetId());
            args.putLong("param_id", mItem.getId());
            GadgetActivity.start(getActivity(), InformationMainFragment.class.getName(), args);
        }
    }

    /**
     * Implemented by a host activity that needs to hear of a deletion before the entry is removed.
     */
    public interface MapPopupCallback {
        void onItemRemove(long itemId);
    }
}
