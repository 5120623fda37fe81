// Stand-in for the Facebook SDK: keeps the app id; init callbacks run on the main looper; see README.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FacebookSdk {

    private static volatile String sApplicationId;
    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static void sdkInitialize(Context context) {
        sdkInitialize(context, null);
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onInitialized);
    }

    public interface InitializeCallback {
        void onInitialized();
    }
}
