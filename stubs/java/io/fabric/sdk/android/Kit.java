// Stand-in for Fabric's Kit base class (Crashlytics crash reporting), which no registry serves
// here: a kit that Fabric.with is handed.
package io.fabric.sdk.android;

public abstract class Kit {
}
