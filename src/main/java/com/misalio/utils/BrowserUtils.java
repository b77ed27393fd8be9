/*
 * Opens a URL by starting an ACTION_VIEW intent from the given context.
 */
package com.misalio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtils {

    public static void openWebsite(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
