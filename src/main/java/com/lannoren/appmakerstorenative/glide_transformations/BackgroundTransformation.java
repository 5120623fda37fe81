/*
 * A Glide bitmap transformation that center-crops the loaded picture to the size of a given view,
 * measured when the transformation is built. transform uses Glide's requested size when the view
 * had no size yet. It borrows a bitmap from the pool and gives it back if centerCrop did not use
 * it.
 */
package com.lannoren.appmakerstorenative.glide_transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Crops the background picture to the proportions of the view it fills, so it is not stretched.
 * The view must already be laid out.
 */
public class BackgroundTransformation extends BitmapTransformation {
    private final int mWidth;
    private final int mHeight;

    public BackgroundTransformation(Context context, View view) {
        super(context);
        // Measured once here. A view that is not laid out yet gives 0, and transform treats 0 as
        // unknown.
        mWidth = view.getWidth();
        mHeight = view.getHeight();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = mWidth > 0 ? mWidth : outWidth;
        int height = mHeight > 0 ? mHeight : outHeight;
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap toReuse = pool.get(width, height, config);
        Bitmap result = TransformationUtils.centerCrop(toReuse, toTransform, width, height);
        // If centerCrop did not use the pooled bitmap, it goes back to the pool, or is recycled
        // when the pool refuses it.
        if (toReuse != null && toReuse != result && !pool.put(toReuse)) {
            toReuse.recycle();
        }
        return result;
    }

    @Override
    public String getId() {
        // The size is part of the id, so results cropped for different view sizes are cached
        // apart.
        return "BackgroundTransformation" + mWidth + "x" + mHeight;
    }
}
