// Stand-in for Fabric's Kit base class (Crashlytics crash reporting), which no registry serves
// here: it only holds the context that Fabric.with hands it.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    Context context;

    public Context getContext() {
        return context;
    }
}
