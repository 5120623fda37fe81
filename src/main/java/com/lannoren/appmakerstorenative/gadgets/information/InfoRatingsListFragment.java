/*
 * Shows every rating of one information item in a RecyclerView with dividers, under a header that
 * shows the average stars, the rating count and a "rate it" button. The item is looked up in Realm
 * by id, and its ratings are copied out into a plain list that feeds both the average and
 * InfoRatingsAdapter. The button opens the create-rating screen through the host activity, using
 * the same gadget and item ids this fragment received.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.InfoRatingsAdapter;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.realm.InfoRating;
import com.lannoren.appmakerstorenative.fragments.OnGadgetChildFragmentInteractionListener;
import com.lannoren.appmakerstorenative.view.RatingView;

import java.util.List;

public class InfoRatingsListFragment extends BaseAppFragment {

    private long mGadgetId;
    private long mItemId;

    public static InfoRatingsListFragment newInstance(long gadgetId, long itemId) {
        Bundle args = new Bundle();
        args.putLong("gadget_id", gadgetId);
        args.putLong("current_item_id", itemId);
        InfoRatingsListFragment fragment = new InfoRatingsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_information_ratings_list, container, false);
        // Must run before the ids are used below, because the image URL and the item lookup both
        // depend on them.
        extractArgs();
        RecyclerView rvRatings = rootView.findViewById(R.id.rvRatings);
        rvRatings.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvRatings.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        String imageUrl = RatingBarUtils.getImageUrl(getRealm(), mGadgetId);
        final InfoRatingsAdapter adapter = new InfoRatingsAdapter(getActivity(), imageUrl);
        // Inflated with rvRatings as parent for layout params but not attached; the adapter takes
        // it as its header view.
        View headerView = inflater.inflate(R.layout.fragment_gadget_information_ratings_header, rvRatings, false);
        LinearLayout llRating = headerView.findViewById(R.id.llRating);
        adapter.setHeaderView(headerView);
        RealmInformationItem infoItem = getRealm().where(RealmInformationItem.class)
                .equalTo("id", mItemId).findFirst();
        // copyFromRealm detaches the ratings into plain objects, so the list and the average are a
        // snapshot and do not follow later Realm changes until the view is rebuilt.
        List<InfoRating> ratings = getRealm().copyFromRealm(infoItem.getRatings());
        int rate = RatingBarUtils.getAverageRating(ratings);

        int itemSize = getResources().getDimensionPixelSize(R.dimen.info_gadget_rating_img_size);
        RatingView bar = new RatingView(getActivity(), itemSize, rate);
        bar.loadImage(imageUrl);
        llRating.addView(bar);

        TextView tvCount = new TextView(getActivity());
        // Same format as the header row in the item view: three ratings give " (3)".
        String text = " (" + ratings.size() + ")";
        tvCount.setText(text);
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        llRating.addView(tvCount);

        adapter.setData(ratings);
        rvRatings.setAdapter(adapter);

        // Three cases: rated with no confirmed ratings shows the moderation text with no click
        // handler; rated with ratings does not make the button visible here; not yet rated shows a
        // button that opens the create screen.
        boolean isItemRated = RatingBarUtils.isItemRated(getRealm(), mItemId);
        Button btnRateIt = headerView.findViewById(R.id.btnRateIt);
        if (isItemRated) {
            if (ratings.isEmpty()) {
                btnRateIt.setVisibility(View.VISIBLE);
                btnRateIt.setText(R.string.your_feedback_is_waiting_for_moderation);
            }
        } else {
            btnRateIt.setVisibility(View.VISIBLE);
            btnRateIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateRatingFragment();
                }
            });
        }
        return rootView;
    }

    private void extractArgs() {
        mGadgetId = getArguments().getLong("gadget_id");
        mItemId = getArguments().getLong("current_item_id");
    }

    /**
     * Does nothing unless the host activity implements OnGadgetChildFragmentInteractionListener.
     * The fragment instance is built only to produce its class and argument bundle for the host.
     */
    private void openCreateRatingFragment() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OnGadgetChildFragmentInteractionListener) {
            InfoCreateRatingFragment fragment = InfoCreateRatingFragment.newInstance(mGadgetId, mItemId);
            ((OnGadgetChildFragmentInteractionListener) activity)
                    .onGadgetChildSelected(fragment.getClass(), fragment.getArguments(), true);
        }
    }

}
