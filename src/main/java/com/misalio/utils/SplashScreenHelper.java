package com.misalio.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.misalio.R;

/**
 * The launch theme shows the splash as the window background while the app starts; each activity
 * takes it off as it is created.
 */
public class SplashScreenHelper implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activity.getWindow().setBackgroundDrawableResource(R.color.colorBackground);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
