// Stand-in for Fabric, the kit loader of Crashlytics crash reporting, which no registry serves
// here: nothing is set up and nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    /** Nothing to set up: the kits write to the Android log only. */
    public static void with(Context context, Kit... kits) {
    }
}
