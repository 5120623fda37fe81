// Stand-in for AdMob: ad events; none come, as nothing loads here; see README.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
