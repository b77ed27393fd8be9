/*
 * Hides the soft keyboard for the activity's focused view, and does nothing when no view has
 * focus.
 */
package com.misalio.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideSoftKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The focused view's window token identifies the window whose input is hidden.
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
