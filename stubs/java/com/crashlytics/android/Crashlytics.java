// Stand-in for Crashlytics crash reporting, which no registry serves here: records nothing
// remote, it writes each reported exception to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    /** Writes the throwable to the Android log (error level) instead of the crash-report service. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
