// Stand-in for Fabric: base of the kits passed to Fabric.with; see README.
package io.fabric.sdk.android;

public abstract class Kit {
}
