// Stand-in for Fabric, the kit loader of Crashlytics crash reporting, which no registry serves
// here: it only hands each kit the application context; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric singleton;

    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    /** Sets up the given kits with the application context; later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context.getApplicationContext());
            for (Kit kit : kits) {
                kit.context = singleton.context;
            }
        }
        return singleton;
    }
}
