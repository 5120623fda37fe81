/*
 * Opens a contact value in whatever app handles an ACTION_VIEW intent for it. The value is first
 * normalised by the ContactsValueNormalizer constant whose name equals the type string.
 */
package com.lannoren.appmakerstorenative.gadgets.information;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.gadgets.about_us.ContactsValueNormalizer;
import com.lannoren.appmakerstorenative.utils.Toaster;

class ContactClickListener implements View.OnClickListener {
    private final String mType;
    private final String mValue;
    private Activity mActivity;

    public ContactClickListener(Activity activity, String value, String type) {
        mActivity = activity;
        mType = type;
        mValue = value;
    }

    @Override
    public void onClick(View v) {
        String value = null;
        try {
            // mValue is assigned before the lookup. If valueOf throws because the type names no
            // constant, the raw value is still used.
            value = mValue;
            value =  ContactsValueNormalizer.valueOf(mType).normalize(value);
        } catch (IllegalArgumentException e) {
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));

        // When no app can handle the intent, the exception becomes an error toast instead of a
        // crash.
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(mActivity, R.string.error_activity_not_found);
        }
    }
}
