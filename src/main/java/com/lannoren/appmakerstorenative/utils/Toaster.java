package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.widget.Toast;

// Placeholder so core compiles; its owner's version replaces it.
public class Toaster {

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
