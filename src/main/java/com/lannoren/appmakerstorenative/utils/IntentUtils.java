/*
 * Each public method builds an implicit intent for its action and URI scheme and hands it to
 * start. A null context drops the request, and a device with no app for the action gets an error
 * toast instead of a crash.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.R;

/**
 * Hands a link, e-mail address or phone number to the app that handles it.
 */
public class IntentUtils {

    public static void openLink(Context context, String url) {
        // A null or empty url is ignored with no feedback; any other string is parsed as given,
        // with no scheme check.
        if (!TextUtils.isEmpty(url)) start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String email) {
        // Uri.fromParts puts the address in the scheme-specific part and encodes it, so characters
        // such as spaces don't break the URI.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)));
    }

    // Opens the dialer with the number, so no call permission is needed
    public static void callPhone(Context context, String phone) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    public static void sendSms(Context context, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null));
        // sms_body is the extra that messaging apps read to prefill the message text.
        intent.putExtra("sms_body", text);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (context == null) return;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(context, R.string.utils_no_app_for_action);
        }
    }
}
