/*
 * Shows a titled dialog that offers two image sources and runs the caller's action for the chosen
 * one.
 */
package com.misalio.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.misalio.R;

public class FileUtils {

    /**
     * Offers the gallery and the camera as the source of an image.
     */
    public static void selectImageDialog(Activity activity, Runnable galleryAction, Runnable cameraAction) {
        // Item 0 runs galleryAction and any other index runs cameraAction, so this order must
        // match the handler below.
        String[] options = {activity.getString(R.string.gallery), activity.getString(R.string.camera)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.select_photo)
                .setItems(options, (dialog, which) -> (which == 0 ? galleryAction : cameraAction).run())
                .show();
    }
}
