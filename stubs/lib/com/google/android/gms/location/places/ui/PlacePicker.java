// Stand-in for Places: the picker's Intent, and the Place its result carries (extra EXTRA_PLACE); see README.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    /** Stand-in only: the result extra holding the picked Place. */
    public static final String EXTRA_PLACE = "com.google.android.gms.location.places.ui.EXTRA_PLACE";

    public static Place getPlace(Context context, Intent intent) {
        return intent == null ? null : (Place) intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {

        /** An Intent for the picker activity, which nothing here answers unless a test does. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
