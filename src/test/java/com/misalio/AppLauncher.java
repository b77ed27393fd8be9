/*
 * Drives a launch under Robolectric: it sets up SplashActivity, polls until that activity starts
 * another, and builds that activity from the recorded intent. It then walks the decor view tree
 * collecting the text of visible, non-empty TextViews and prints them after the screen's class
 * name.
 */
package com.misalio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalio.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (README: the start command): MisaLioApplication, then
 * SplashActivity, then the screen that it opens, and prints that screen's visible texts.
 */
public class AppLauncher extends AppTest {

    @Test
    public void launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The lambda stores the intent as it tests it, because getNextStartedActivity removes the
        // intent from the shadow's queue and a second call would not return it.
        waitFor("the first screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity screen = Robolectric.buildActivity(activityClass(next[0]), next[0]).setup().get();
        // An always-true condition skips the polling loop, so waitFor just idles the main looper
        // once and lets work posted during setup run before the views are read.
        waitFor("the screen to settle", () -> true);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view returns before its children are visited, so text under an invisible parent
        // is never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
