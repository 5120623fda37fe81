/*
 * Collects location fixes from the enabled providers and hands them to the callback on the main
 * thread. connect() checks permission, chooses the providers, registers this object for updates
 * and posts the newest last known fix. onLocationChanged() records each fix; in address mode it
 * disconnects and passes the fix to a background geocoder, whose result or failure is posted back
 * through the same main-thread handler. The mConnected flag gates every fix, so fixes that arrive
 * after disconnect() are dropped. Errors and fixes reach only a callback that is set when they are
 * delivered, so set it before connect().
 */
package com.lannoren.appmakerstorenative.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.lannoren.appmakerstorenative.utils.PermissionUtils;
import com.lannoren.appmakerstorenative.utils.TagLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Follows the device location through the location providers. With address resolving on, the
 * first fix is turned into an address and the checker stops; otherwise it follows the location
 * until disconnect().
 */
public class LocationChecker implements LocationListener {
    /**
     * Passed to requestLocationUpdates: a new update is asked for only after 10 s and a move of 10
     * m since the last one.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Errors, the cached fix and geocoder results are all posted here, so callers get them on the
     * main thread whichever thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationCheckerCallback mCallback;
    /**
     * The last fix accepted while connected; it is null until the first fix and stays after
     * disconnect().
     */
    private Location mCurrentLocation;
    /**
     * Read on each fix; when set, the first accepted fix ends the session.
     */
    private boolean mResolveAddress;
    /**
     * True between a successful connect() and disconnect(); onLocationChanged ignores fixes while
     * it is false.
     */
    private boolean mConnected;

    public interface LocationCheckerCallback {
        void onLocationChanged(@NonNull Location location);

        void onAddressReceived(Address address);

        void onError();
    }

    public LocationChecker(Context context) {
        // The application context is used, so the checker holds no activity.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCallback(LocationCheckerCallback callback) {
        mCallback = callback;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * @param gpsOnly        use the GPS provider only, not the network one
     * @param resolveAddress look up the address of the first fix, then stop
     */
    @SuppressLint("MissingPermission")
    public void connect(boolean gpsOnly, boolean resolveAddress) {
        mResolveAddress = resolveAddress;
        // Either location permission is enough; without both, connect() posts onError and
        // registers nothing.
        boolean permitted = PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<String> providers = new ArrayList<>();
        if (mLocationManager != null) {
            // Only enabled providers are listed. gpsOnly keeps just GPS; otherwise every provider
            // except passive is kept, since passive only relays fixes that others request.
            for (String provider : mLocationManager.getProviders(true)) {
                if (gpsOnly ? LocationManager.GPS_PROVIDER.equals(provider) : !LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    providers.add(provider);
                }
            }
        }
        // Missing permission, a missing manager or no matching provider (e.g. GPS off with
        // gpsOnly) ends here; the error is posted, so the callback gets it after connect()
        // returns.
        if (!permitted || providers.isEmpty()) {
            postError();
            return;
        }
        // Set before the cached fix is posted, because onLocationChanged drops fixes while not
        // connected.
        mConnected = true;
        // The newest last known fix answers at once; updates follow
        Location lastKnown = null;
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time across providers; e.g. fixes timed 1000 and 2000
            // keep the 2000 one.
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
            // Each chosen provider is registered, including one with no last known fix.
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        }
        if (lastKnown != null) {
            final Location location = lastKnown;
            // Posted rather than called, so the callback sees it after connect() returns; in
            // address mode, whichever fix is delivered first triggers the lookup.
            mHandler.post(() -> onLocationChanged(location));
        }
    }

    public void disconnect() {
        // Cleared before updates are removed, so a fix already queued on the main looper is
        // dropped.
        mConnected = false;
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
    }

    /**
     * Called by the platform for each update and by connect() for the cached fix. The callback
     * gets the fix before the address lookup; disconnecting first makes later queued fixes return
     * early, so each connect() runs at most one lookup.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!mConnected || location == null) return;
        mCurrentLocation = location;
        if (mCallback != null) mCallback.onLocationChanged(location);
        if (mResolveAddress) {
            disconnect();
            resolveAddress(location);
        }
    }

    // The geocoder may reach the network, so it runs off the main thread
    private void resolveAddress(final Location location) {
        // A new thread for each lookup; the result is handed back through mHandler, where
        // onAddressReceived or onError is chosen.
        new Thread(() -> {
            Address address = null;
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) address = addresses.get(0);
            } catch (IOException | IllegalArgumentException e) {
                // IOException covers an unreachable geocoder service; IllegalArgumentException
                // covers coordinates out of range.
                TagLog.e(this, "No address: " + e.getMessage());
            }
            final Address result = address;
            mHandler.post(() -> {
                // The callback is read when the runnable runs, so if setCallback(null) was called
                // in the meantime, nothing is delivered.
                if (mCallback == null) return;
                if (result != null) mCallback.onAddressReceived(result);
                else mCallback.onError();
            });
        }).start();
    }

    private void postError() {
        mHandler.post(() -> {
            if (mCallback != null) mCallback.onError();
        });
    }

    // The address lines joined by commas
    public static String getAddressAsString(Address address) {
        if (address == null) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(address.getAddressLine(i));
        }
        return builder.toString();
    }

    /**
     * The provider callbacks are left empty, so provider changes after connect() are not acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
