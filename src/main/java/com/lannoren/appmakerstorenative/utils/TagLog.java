package com.lannoren.appmakerstorenative.utils;

import android.util.Log;

/**
 * Logs under the simple class name of the object that logs.
 */
public class TagLog {

    public static void d(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void e(Object source, String message) {
        Log.e(tag(source), message);
    }

    private static String tag(Object source) {
        return source == null ? "TagLog" : source.getClass().getSimpleName();
    }
}
