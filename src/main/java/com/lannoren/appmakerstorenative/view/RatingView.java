/*
 * Builds a horizontal strip of image views, one per rating point, each sized from the stored item
 * size. Every setter stores its field and then calls rebuild, which throws away all children and
 * creates them again, so the setters may be called in any order and the last values win.
 */
package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

/**
 * A row of as many rating images as the rating (1 to 5), each a square of the given size. The
 * gadget's rating image is used, or a star when it has none.
 */
public class RatingView extends LinearLayout {
    private int mItemSize;
    private int mRating;
    private String mImageUrl;

    /**
     * Built from XML, the rating starts at 0, so the row stays empty until setRating is called.
     */
    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public RatingView(Context context, int itemSize, int rating) {
        super(context);
        setOrientation(HORIZONTAL);
        mItemSize = itemSize;
        mRating = rating;
        rebuild();
    }

    public void setRating(int rating) {
        mRating = rating;
        rebuild();
    }

    public void setHeight(int height) {
        mItemSize = height;
        rebuild();
    }

    public void loadImage(String url) {
        mImageUrl = url;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        // A rating of 0 or less adds no images; a rating of 3 adds three.
        for (int i = 0; i < mRating; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // An item size of 0 or less lets each image take its content's size instead of a fixed
            // square.
            int size = mItemSize > 0 ? mItemSize : LayoutParams.WRAP_CONTENT;
            addView(imageView, new LayoutParams(size, size));
            // Without a URL each image shows the platform's big star drawable; with one, Glide
            // loads the same URL into each image separately.
            if (mImageUrl == null) {
                imageView.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                Glide.with(getContext()).load(mImageUrl).into(imageView);
            }
        }
    }
}
