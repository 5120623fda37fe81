package com.lannoren.appmakerstorenative;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.lannoren.appmakerstorenative.data.network.ApiSpiceService;
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity class
 * <p></p>
 * Each activity should extend this class, as it takes handling of {@link Crashlytics} reports
 * Also it initializes {@link AppSpiceManager} for handling web requests
 * <p></p>
 * Web requests are bound to activity life cycle, so requests will stop when you close app
 */
public abstract class BaseAppActivity extends AppCompatActivity {

    /**
     * One manager per activity. It runs only between onStart and onStop, so its requests are tied
     * to the visible period of the activity.
     */
    private AppSpiceManager spiceManager = new AppSpiceManager(ApiSpiceService.class);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        // Started before super.onStart, so the manager is already running when fragments start and
        // make requests.
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this stays ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        checkForCrashes();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void checkForCrashes() {
        Fabric.with(this, new Crashlytics());
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    public AppSpiceManager getSpiceManager() {
        return spiceManager;
    }
}
