/*
 * View operations the settings presenter drives: initialising controls from the profile, dialogs,
 * snackbars, navigation, firmware-update progress and the device connection. Besides reporting
 * errors, the view must decode a picked image URI into a bitmap, throwing IOException on failure,
 * and return the Snackbar it shows. Messages are passed as string resource ids, and setResult
 * records the code the screen reports back to its caller.
 */
package com.misalio.presenters.contracts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;

import com.parse.ParseFile;
import com.misalio.model.Profile;

import java.io.IOException;

public interface SettingsActivityPresenterContract extends BasePresenterContract {
    void initDisconnectButton(boolean isVisible);

    void initDevelopmentModeToggle(boolean developmentModeEnabled);

    void setDeveloperModeButtonVisibility(boolean isVisible);

    void setAppVersion(String appVersion);

    void setFirmwareVersion(String firmwareVersion);

    void showPhotoChooserDialog();

    /**
     * Called on the presenter's thread when an image result arrives; a thrown IOException is
     * turned into a generic error message.
     */
    Bitmap getBitmapFromUri(Uri uri) throws IOException;

    void navigateToLoginOrRegisterMenu();

    void navigateToTermsAndConditions();

    void hideSoftKeyboard();

    void initNameInput(Profile profile);

    void setResult(int resultCode);

    void setProfilePhoto(ParseFile profilePhoto);

    void showProgressDialog();

    void hideProgressDialog();

    void hideOADProgressDialog();

    Snackbar showSnackbarMessage(@StringRes int messageId);

    void showUpdateFirmwareDialog();

    void stopService();

    void finishWithResult(int resultCode);

    /**
     * Takes a string resource id, as supplied by the OAD status messages.
     */
    void updateProgressBarStatus(@StringRes int statusMessage);

    void updateOADProgressDialog(float progress);

    void connectToDevice();

    void disconnectFromDevice();

    void setConnectedToDevice(boolean isConnected);

    void navigateToDeviceLog();

}
