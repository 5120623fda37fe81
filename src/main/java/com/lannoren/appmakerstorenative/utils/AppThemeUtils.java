package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Rounded backgrounds in the app's colours.
 */
public class AppThemeUtils {

    private static final float CORNER_DP = 8f;

    /**
     * Home screen boxes: the main background colour.
     */
    public static void setMainRoundedDrawable(Context context, View view) {
        view.setBackground(getRoundedDrawable(context, AppContentSettings.getInstance().getMainBackgroundColor()));
    }

    /**
     * Buttons on gadget screens: the gadget background colour.
     */
    public static Drawable getRoundedButtonDrawable(Context context) {
        return getRoundedDrawable(context, AppContentSettings.getInstance().getBackgroundColor());
    }

    private static Drawable getRoundedDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(CORNER_DP * context.getResources().getDisplayMetrics().density);
        return drawable;
    }
}
