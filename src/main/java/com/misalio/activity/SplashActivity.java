/*
 * Shows a splash layout, then opens the main screen for a logged-in user or the login/register
 * menu for anyone else. A logged-in user first waits for the partner profile to load, while others
 * wait a fixed one-second timer. Pausing cancels whichever wait is pending, and resuming starts it
 * again.
 */
package com.misalio.activity;

import android.os.Handler;

import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.databinding.ActivitySplashBinding;
import com.misalio.exceptions.NoProfileThrowable;
import com.misalio.model.User;

import rx.Subscription;

public class SplashActivity extends BaseActivity<ActivitySplashBinding> {

    /**
     * Delay in milliseconds passed to postDelayed, so 1000 means one second.
     */
    private static final long DELAY = 1000;

    private Handler handler = new Handler();
    /**
     * Kept in a field so that onPause removes the same Runnable instance that startTimer posted.
     */
    private Runnable runnable = this::startTargetActivity;
    private Subscription loadSubscription;

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldLoadMissingData()) {
            loadMissingData();
        } else {
            startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This cancels a pending timer and a partner-profile load in progress; onResume starts
        // either again.
        handler.removeCallbacks(runnable);
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_splash;
    }

    private boolean shouldLoadMissingData() {
        return User.isLoggedIn();
    }

    private void loadMissingData() {
        // Every outcome ends in startTargetActivity. A NoProfileThrowable first logs the user out,
        // so the login check in startTargetActivity runs after the logout.
        loadSubscription = ParseDataManager.getInstance().getPartnerProfile(true)
                .subscribe(profile -> startTargetActivity(), throwable -> {
                    if (throwable instanceof NoProfileThrowable) {
                        ParseDataManager.getInstance().logout();
                        startTargetActivity();
                    } else {
                        startTargetActivity();
                    }
                });
    }

    private void startTimer() {
        handler.postDelayed(runnable, DELAY);
    }


    private void startTargetActivity() {
        // The login state is read at navigation time, not when onResume chose which wait to use.
        startActivity(User.isLoggedIn() ? MainActivity.getStartIntent(this) : LoginOrRegisterMenuActivity.getStartIntent(this));
    }
}
