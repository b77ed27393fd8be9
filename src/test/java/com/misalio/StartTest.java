/*
 * Checks app startup against the Parse backend: the installation gets an object id, and the splash
 * screen opens the login menu when signed out or the main screen after sign-up.
 * nextActivityOfSplash builds the splash activity, polls with the inherited waitFor until it
 * starts another activity, then tears it down and returns that activity's class name.
 */
package com.misalio;

import android.content.Intent;

import com.parse.ParseInstallation;
import com.misalio.activity.LoginOrRegisterMenuActivity;
import com.misalio.activity.MainActivity;
import com.misalio.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void installationIsSavedOnTheBackend() {
        waitFor("installation save", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
    }

    @Test
    public void splashOpensLoginMenuWhenLoggedOut() {
        assertEquals(LoginOrRegisterMenuActivity.class.getName(), nextActivityOfSplash());
    }

    @Test
    public void splashOpensMainScreenWhenLoggedInAfterLoadingPartner() {
        signUp("Ann");
        // Clears the data manager's user profile, so the splash starts without one held.
        ParseDataManager.getInstance().setUserProfile(null);
        assertEquals(MainActivity.class.getName(), nextActivityOfSplash());
    }

    private String nextActivityOfSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand back the intent.
        Intent[] next = new Intent[1];
        waitFor("next screen", () -> {
            next[0] = shadowOf(splash.get()).getNextStartedActivity();
            return next[0] != null;
        });
        // Ends the splash's lifecycle once its next intent is caught, so the activity does not
        // outlive this call.
        splash.pause().stop().destroy();
        return next[0].getComponent().getClassName();
    }
}
