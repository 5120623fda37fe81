/*
 * Wraps three Glide loads so a caller passes a context, a source and the target ImageView in one
 * call; each starts an asynchronous load bound to that context's lifecycle and puts the result
 * into the view.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Short forms of the Glide loads the screens use.
 */
public class Glider {

    public static void show(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void show(Context context, File file, ImageView imageView) {
        Glide.with(context).load(file).into(imageView);
    }

    public static void showWithPlaceholder(Context context, String url, ImageView imageView, @DrawableRes int placeholder) {
        // The placeholder drawable shows in the view until the image arrives.
        Glide.with(context).load(url).placeholder(placeholder).into(imageView);
    }
}
