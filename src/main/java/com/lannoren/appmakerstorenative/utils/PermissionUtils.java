/*
 * Reports whether a runtime permission is granted to the app; a null context counts as not granted
 * instead of throwing.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
