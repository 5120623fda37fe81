/*
 * Shows one goods item read through getContentGadgetItem. Building the view reads the item's name,
 * original photo URL, HTML description and link, and fills the title, action bar, image and web
 * view with them. The photo URL and link are kept in fields, which the menu callbacks then read.
 * As a result, the share action appears only when a photo URL was found, and sharing sends that
 * URL as plain text.
 */
package com.lannoren.appmakerstorenative.gadgets.goods;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;

public class GoodsContentFragment extends BaseRealmGadgetFragment {
    public static final String ARG_ITEM = "arg_item";
    public static final String APPM = "/appm/";
    public static final String GOODS = "#goods-";
    private String mUrlImage;
    private String mLink;

    /**
     * No values are put into the arguments bundle here.
     */
    public static GoodsContentFragment newInstance() {
        Bundle args = new Bundle();
        GoodsContentFragment fragment = new GoodsContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gadget_goods_content, container, false);

        TextView tvTitle = (TextView) view.findViewById(R.id.textViewNameGoodsContent);
        ImageView ivImage = (ImageView) view.findViewById(R.id.imageViewGoodsContent);
        CustomWebView htmlTextView = (CustomWebView) view.findViewById(R.id.htmlTextViewGoodsContent);

        // When no item is found, the fragment returns a null view. mUrlImage and mLink stay unset,
        // which also keeps the share action out of the menu.
        RealmGoodsItem realmGoodsItem = getContentGadgetItem(RealmGoodsItem.class);
        if (realmGoodsItem == null) {
            return null;
        } else {
            String title = realmGoodsItem.getName();
            // A missing photo leaves mUrlImage null; Glide is still called with it, and the share
            // menu item is later skipped.
            mUrlImage = realmGoodsItem.getPhoto() != null ? realmGoodsItem.getPhoto().getOriginal() : null;
            mLink = realmGoodsItem.getLink();
            tvTitle.setText(title);
            ActionBarUtils.setTitle(getActivity(), title);
            Glide.with(getActivity())
                    .load(mUrlImage)
                    .asBitmap()
                    .transform(new LogoTransformation(getActivity()))
                    .into(ivImage);

            htmlTextView.loadData(realmGoodsItem.getDescription());

            if (!TextUtils.isEmpty(mLink)) {
                if (!mLink.startsWith("http") && !mLink.startsWith("https")) {
                    mLink = "http://" + mLink;
                }
                // The button is shown only when a link exists. Its click reads mLink at click
                // time, after the prefix has been added.
                View btnGo = view.findViewById(R.id.btnGo);
                btnGo.setVisibility(View.VISIBLE);
                btnGo.setOnClickListener(v -> IntentUtils.openLink(getActivity(), mLink));
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share action depends on mUrlImage having been set by onCreateView; with no photo
        // URL, no share item is added.
        if (!TextUtils.isEmpty(mUrlImage)) {
            inflater.inflate(R.menu.share_action, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here, and it shares the photo URL text, not the link.
        if (item.getItemId() != R.id.menu_item_share) {
            return super.onOptionsItemSelected(item);
        } else {
            ShareUtils.shareText(getActivity(), mUrlImage);
            return true;
        }
    }

}
