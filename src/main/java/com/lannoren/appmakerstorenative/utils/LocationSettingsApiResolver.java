/*
 * Holds one activity. connectAndResolve asks LocationManager whether GPS or network location is
 * on; if so it runs the callback at once, otherwise it shows a dialog whose OK button opens the
 * system location settings.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.lannoren.appmakerstorenative.R;

/**
 * Checks that location is switched on; if not, offers the system location settings.
 */
public class LocationSettingsApiResolver {

    private final FragmentActivity mActivity;

    public LocationSettingsApiResolver(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * @param onEnabled run when location is already on; may be null
     */
    public void connectAndResolve(@Nullable Runnable onEnabled) {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough, so network-only location also counts as on.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (onEnabled != null) onEnabled.run();
            return;
        }
        // Once the dialog is shown the callback is not run, even if the user then turns location
        // on in settings; the caller has to check again.
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.location_settings_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
