package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.lannoren.appmakerstorenative.utils.AppContentSettings;

public class ActionBarUtils {

    // Paints the action bar in the app's colour; a missing action bar is skipped
    public static void setColor(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(AppContentSettings.getInstance().getBackgroundColor()));
        }
    }

    public static void show(Activity activity, boolean show) {
        ActionBar actionBar = getActionBar(activity);
        if (actionBar == null) return;
        if (show) actionBar.show();
        else actionBar.hide();
    }

    // Sets the title through the activity, not on the action bar: a title set on the action bar
    // itself would hide every later Activity.setTitle
    public static void setTitle(Activity activity, String title) {
        if (activity != null) activity.setTitle(title);
    }

    private static ActionBar getActionBar(Activity activity) {
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }
}
