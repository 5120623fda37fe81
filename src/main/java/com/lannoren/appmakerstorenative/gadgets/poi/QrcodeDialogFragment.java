/*
 * Builds the dialog's view in code as a single image sized from the screen width. The image URL
 * travels through the arguments set in newInstance, and Glide loads it, showing the no-image
 * drawable when loading fails.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannoren.appmakerstorenative.R;

/**
 * Shows a POI's QR code image; a tap closes it.
 */
public class QrcodeDialogFragment extends DialogFragment {

    private static final String ARG_IMAGE_URL = "image_url";

    public static QrcodeDialogFragment newInstance(@Nullable String imageUrl) {
        Bundle args = new Bundle();
        // A null URL is stored as it is; nothing here checks it before Glide gets it.
        args.putString(ARG_IMAGE_URL, imageUrl);
        QrcodeDialogFragment fragment = new QrcodeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        // Three quarters of the screen width. For example, a width of 1080 px gives 810 px, used
        // for both sides.
        int size = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        // The dialog lays its view out MATCH_PARENT, so the size is kept as the image's minimum.
        imageView.setMinimumWidth(size);
        imageView.setMinimumHeight(size);
        imageView.setOnClickListener(v -> dismiss());
        Glide.with(this)
                .load(getArguments().getString(ARG_IMAGE_URL))
                .error(R.drawable.ic_no_image)
                .into(imageView);
        return imageView;
    }
}
