/*
 * Checks READ_EXTERNAL_STORAGE before a gallery pick. If the permission is already granted it
 * calls choosePhotoFromGallery at once; otherwise it requests the permission with request code 1.
 * The activity forwards permission results here, and a grant opens the gallery.
 */
package com.misalio.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SettingsActivityPermissionsDispatcher {
  private static final int REQUEST_CHOOSEPHOTOFROMGALLERY = 1;

  private static final String[] PERMISSION_CHOOSEPHOTOFROMGALLERY = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

  private SettingsActivityPermissionsDispatcher() {
  }

  static void choosePhotoFromGalleryWithPermissionCheck(SettingsActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEPHOTOFROMGALLERY)) {
      target.choosePhotoFromGallery();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPHOTOFROMGALLERY, REQUEST_CHOOSEPHOTOFROMGALLERY);
    }
  }

  static void onRequestPermissionsResult(SettingsActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHOOSEPHOTOFROMGALLERY:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.choosePhotoFromGallery();
        } else {
          // This branch is a denial. If a rationale should no longer be shown, the never-ask-again
          // dialog appears; otherwise the denial does nothing.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPHOTOFROMGALLERY)) {
            target.showNeverAskForStorage();
          }
        }
        break;
      default:
        break;
    }
  }
}
