/*
 * Sets up process-wide services when the app starts. It registers the model subclasses with Parse
 * and initialises Parse against the configured server with the app id and client key. It then
 * saves the device installation record with a sender id, starts Crashlytics through Fabric and
 * installs the splash-screen lifecycle callbacks.
 */
package com.misalio;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.misalio.model.Bpm;
import com.misalio.model.OAD;
import com.misalio.model.Partnership;
import com.misalio.model.Profile;
import com.misalio.model.User;
import com.misalio.utils.MisaLioConstants;
import com.misalio.utils.SplashScreenHelper;

import io.fabric.sdk.android.Fabric;

public class MisaLioApplication extends Application {

    @Override public void onCreate() {
        super.onCreate();

        // These registrations come before Parse.initialize, so objects that Parse returns are
        // created as these model classes.
        ParseUser.registerSubclass(User.class);
        ParseObject.registerSubclass(Bpm.class);
        ParseObject.registerSubclass(Profile.class);
        ParseObject.registerSubclass(Partnership.class);
        ParseObject.registerSubclass(OAD.class);

        // Initialize Parse
        Parse.initialize(
                new Parse.Configuration.Builder(this).applicationId(MisaLioConstants.getParseAppId())
                        .server(MisaLioConstants.PARSE_SERVER_URL)
                        .clientKey(MisaLioConstants.getParseClientKey())
                        .build());

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        // The save runs in the background, so onCreate does not wait on the network, and its
        // result is not checked here.
        installation.saveInBackground();

        Fabric.with(this, new Crashlytics());
        registerActivityLifecycleCallbacks(new SplashScreenHelper());
    }
}
