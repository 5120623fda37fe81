/*
 * A Glide view target that sets the loaded drawable as the view's background, through ViewCompat,
 * instead of as an ImageView's image.
 */
package com.lannoren.appmakerstorenative.glide_transformations;

import android.support.v4.view.ViewCompat;
import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * Puts the loaded picture as the view's background.
 */
public class GlideBackgroundTarget extends ViewTarget<View, GlideDrawable> {

    public GlideBackgroundTarget(View view) {
        super(view);
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
        // The Glide animation argument is ignored, so the background changes without a transition.
        ViewCompat.setBackground(view, resource);
    }
}
