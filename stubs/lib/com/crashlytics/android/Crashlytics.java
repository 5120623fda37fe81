// Stand-in for Crashlytics: a kit that reports nothing; see README.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
