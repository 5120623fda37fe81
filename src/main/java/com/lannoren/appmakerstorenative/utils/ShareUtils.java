/*
 * Offers plain text to any app that accepts it, through a system chooser titled from a string
 * resource; a null context does nothing.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;

import com.lannoren.appmakerstorenative.R;

public class ShareUtils {

    // Plain-text share through the system chooser
    public static void shareText(Context context, String text) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.utils_share_via)));
    }
}
