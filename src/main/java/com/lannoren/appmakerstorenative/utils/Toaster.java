/*
 * Each public method ends in show, which needs a non-null context and builds the toast from the
 * application context. The overloads that take a resource id check the context first, because they
 * resolve the string on it before show runs.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows the app's toast messages. A null context (a detached fragment) shows nothing.
 */
public class Toaster {

    public static void showShort(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT, 0);
    }

    public static void showShort(Context context, @StringRes int resId) {
        if (context != null) showShort(context, context.getString(resId));
    }

    public static void showLong(Context context, @StringRes int resId) {
        if (context != null) show(context, context.getString(resId), Toast.LENGTH_LONG, 0);
    }

    public static void showLongAndGravity(Context context, String message, int gravity) {
        show(context, message, Toast.LENGTH_LONG, gravity);
    }

    // Errors stay long so they can be read
    public static void showError(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG, 0);
    }

    public static void showError(Context context, @StringRes int resId) {
        if (context != null) showError(context, context.getString(resId));
    }

    private static void show(Context context, String message, int duration, int gravity) {
        if (context == null) return;
        // The application context means the toast holds no reference to the activity that asked
        // for it.
        Toast toast = Toast.makeText(context.getApplicationContext(), message, duration);
        // Gravity 0 keeps the platform's default position; any other value places the toast with
        // zero offsets.
        if (gravity != 0) toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
