/*
 * Provides the screen for submitting a rating on one information item. newInstance stores the
 * gadget and item ids, which onViewCreated reads back while it wires the clicks, sets the default
 * of five stars and loads the gadget's rating image. Tapping the stars opens a dialog listing one
 * to five stars. Send posts name, comment and rate as JSON through the spice manager. On success
 * it records the item as rated for a signed-in user, stores the rating locally only if it comes
 * back confirmed, and leaves the screen.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.request.InfoRatingCreateRequest;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.data.realm.RatedInfoItem;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.view.RatingView;
import com.google.gson.JsonObject;

import io.realm.Realm;

public class InfoCreateRatingFragment extends BaseAppFragment implements View.OnClickListener {

    /**
     * Matches RatingAdapter.MAX_RATE, so a new rating starts at the highest value.
     */
    public static final int DEFAULT_RATING = 5;
    private long mItemId;
    private long mGadgetId;
    /**
     * Stays 0 unless a signed-in user is found in initUserName; the success path checks userId > 0
     * before marking the item as rated.
     */
    private long userId;

    private EditText etName;
    private EditText etComment;
    private RatingView ratingView;
    /**
     * Always kept within 1..MAX_RATE because every write goes through setCurrentRating.
     */
    private int mCurrentRating;
    private int mRatingSize;
    private String mImagePath;

    /**
     * The bundle keys must match the ones onViewCreated reads; a missing key yields 0 from
     * getLong.
     */
    public static InfoCreateRatingFragment newInstance(long gadgetId, long itemId) {
        Bundle args = new Bundle();
        args.putLong("gadget_id", gadgetId);
        args.putLong("current_item_id", itemId);
        InfoCreateRatingFragment fragment = new InfoCreateRatingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gadget_information_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etName = view.findViewById(R.id.etName);
        etComment = view.findViewById(R.id.etComment);
        mItemId = getArguments().getLong("current_item_id");
        mGadgetId = getArguments().getLong("gadget_id");
        // The name field is made visible only for anonymous users. For signed-in users,
        // initUserName fills it and its text is still sent.
        if (!UserToken.isAuthorized()) {
            etName.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnSend).setOnClickListener(this);
        view.findViewById(R.id.flRating).setOnClickListener(this);
        // Only sets the field here; the view receives the value once ratingView is looked up
        // below.
        setCurrentRating(DEFAULT_RATING);

        mRatingSize = getResources().getDimensionPixelSize(R.dimen.info_gadget_rating_img_size);
        mImagePath = RatingBarUtils.getImageUrl(getRealm(), mGadgetId);

        ratingView = view.findViewById(R.id.ratingView);
        ratingView.setRating(mCurrentRating);
        ratingView.setHeight(mRatingSize);
        ratingView.loadImage(mImagePath);

        initUserName();
    }

    /**
     * The dialog starts with no row checked (-1). Row positions 0..4 map to ratings 1..5, so
     * tapping the third row sets 3 and dismisses the dialog.
     */
    private void openRatingChooser() {
        BaseAdapter adapter = new RatingAdapter();
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int rating) {
                        setCurrentRating(rating + 1);
                        ratingView.setRating(mCurrentRating);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Builds "First Last" from the stored user. With only a first name, "First " is trimmed to
     * "First"; with neither name, the field is set to an empty string.
     */
    private void initUserName() {
        if (UserToken.isAuthorized()) {
            RealmUser user = RealmUser.getUser();
            if (user != null) {
                userId = user.getId();
                String firstName = user.getFirstName();
                String lastName = user.getLastName();
                String userName = "";
                if (!TextUtils.isEmpty(firstName)) {
                    userName = firstName + " ";
                }
                if (!TextUtils.isEmpty(lastName)) {
                    userName += lastName;
                }
                etName.setText(userName.trim());
            }
        }
    }

    /**
     * Clamps to 1..MAX_RATE: 0 becomes 1 and 7 becomes 5.
     */
    private void setCurrentRating(int currentRating) {
        mCurrentRating = currentRating;
        if (mCurrentRating < 1) {
            mCurrentRating = 1;
        } else if (mCurrentRating > RatingAdapter.MAX_RATE) {
            mCurrentRating = RatingAdapter.MAX_RATE;
        }
    }

    /**
     * Progress starts before the request, and each of the three callbacks stops it, so the
     * indicator cannot stay on after any outcome.
     */
    private void createRating() {
        JsonObject body = new JsonObject();
        body.addProperty("name", etName.getText().toString());
        body.addProperty("comment", etComment.getText().toString());
        body.addProperty("rate", mCurrentRating);
        startProgress();
        getSpiceManager().execute(new InfoRatingCreateRequest(getActivity(), mGadgetId, mItemId, body),
                new AppSpiceManager.ErrorRequestListener<InfoRating>() {
                    @Override
                    public void onRequestFailure(int code, ErrorResponse errorResponse) {
                        stopProgress(false);
                    }

                    @Override
                    public void onRequestSuccess(InfoRating infoRating) {
                        stopProgress(false);
                        if (UserToken.isAuthorized() && userId > 0) {
                            checkRatingAsAdded();
                        }
                        // Only confirmed ratings are added to the stored item; an unconfirmed one
                        // is known locally only through the rated-item record written above.
                        boolean isConfirmed = infoRating.isConfirmed();
                        if (isConfirmed) {
                            addRatingToRealm(infoRating);
                        }
                        // The screen closes only on success; after a failure or with no network
                        // the user stays on the form with their input intact.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onNoNetwork() {
                        stopProgress(false);
                    }
                });
    }

    /**
     * Keeps one RatedInfoItem per user id. The record is created on the user's first rating and
     * then gets this item id appended inside the same transaction.
     */
    private void checkRatingAsAdded() {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RatedInfoItem ratingItem = getRealm().where(RatedInfoItem.class).equalTo("userId", userId).findFirst();
                if (ratingItem == null) {
                    ratingItem = realm.copyToRealmOrUpdate(new RatedInfoItem(userId));
                    ratingItem.addRatedItem(mItemId);
                } else {
                    ratingItem.addRatedItem(mItemId);
                }
            }
        });
    }

    /**
     * Appends the returned rating to the stored item's list inside a transaction; if the item is
     * not in Realm, nothing is written.
     */
    private void addRatingToRealm(final InfoRating infoRating) {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmInformationItem infoItem = realm.where(RealmInformationItem.class)
                        .equalTo("id", mItemId).findFirst();
                if (infoItem != null) {
                    infoItem.getRatings().add(infoRating);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnCancel:
                getActivity().onBackPressed();
                break;
            case R.id.btnSend:
                createRating();
                break;
            case R.id.flRating:
                openRatingChooser();
                break;
        }
    }

    /**
     * Supplies the dialog rows: row i shows i + 1 stars at the configured height, using the
     * gadget's image. getItem returns null because the dialog only uses the row position.
     */
    private class RatingAdapter extends BaseAdapter {

        final static int MAX_RATE = 5;

        @Override
        public int getCount() {
            return MAX_RATE;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_gadget_information_rate_spinner_item, viewGroup, false);
            RatingView ratingView = view.findViewById(R.id.ratingView);
            ratingView.setRating(i + 1);
            ratingView.setHeight(mRatingSize);
            ratingView.loadImage(mImagePath);
            return view;
        }
    }
}
