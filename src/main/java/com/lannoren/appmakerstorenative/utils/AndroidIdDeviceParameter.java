package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The device id sent to the server for anonymous users.
 */
public class AndroidIdDeviceParameter {

    private static final String PREFS = "device";
    private static final String KEY_ID = "generated_id";

    /**
     * The platform's ANDROID_ID; a device without one gets a random id, kept for later calls.
     */
    public static String generateAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) return androidId;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }
}
