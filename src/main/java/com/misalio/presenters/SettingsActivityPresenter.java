/*
 * Presenter for the settings screen. On init it loads the user profile from ParseDataManager and
 * pushes the photo, name, partnership and development-mode state into the view contract, then sets
 * the version fields right away. Click ids, activity results and toggle changes go either straight
 * to the view or to the interactor, which reports back through the callbacks this class
 * implements; those callbacks update the view, and profile changes also set
 * RESULT_PROFILE_CHANGED. Firmware-update events arrive over RxBus through two subscriptions that
 * subscribeToOAD creates, onPause cancels, and onResume re-creates while the Bluetooth manager
 * reports an update running.
 */
package com.misalio.presenters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.parse.ParseFile;
import com.misalio.BuildConfig;
import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.activity.MainActivity;
import com.misalio.custom_views.FormInputEditText;
import com.misalio.custom_views.OADProgressDialog;
import com.misalio.exceptions.NoProfileThrowable;
import com.misalio.interactors.SettingsActivityInteractor;
import com.misalio.interactors.contracts.SettingsActivityInteractorContract;
import com.misalio.model.OADProgress;
import com.misalio.model.OADStatusEvent;
import com.misalio.model.Profile;
import com.misalio.presenters.contracts.SettingsActivityPresenterContract;
import com.misalio.service.bluetooth.BluetoothManager;
import com.misalio.utils.RxBus;

import java.io.IOException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SettingsActivityPresenter
        extends BasePresenter<SettingsActivityPresenterContract, SettingsActivityInteractor>
        implements SettingsActivityInteractorContract {

    /**
     * Kept as fields so onPause can cancel them and subscribeToOAD can tell whether a live
     * listener already exists.
     */
    private Subscription oadStatusUpdateSubscription;
    private Subscription oadProgressUpdateSubscription;

    public SettingsActivityPresenter(SettingsActivityPresenterContract contract) {
        super(contract);
    }

    @Override
    public SettingsActivityInteractor getInteractor() {
        // Passes this presenter as the interactor's callback contract, so completion callbacks
        // such as onUnpairCompleted and onPhotoUpdated land here.
        return new SettingsActivityInteractor(this);
    }

    @Override
    public void init() {
        // The profile arrives in a callback, so the contract is null-checked there; the
        // subscription itself is not stored.
        ParseDataManager.getInstance().getUserProfile().subscribe(profile -> {
            if (this.contract != null) {
                setProfilePhoto(profile);

                initNameInput(profile);

                initDisconnectButton(profile);

                initDevelopmentModeToggle(profile);
            }
        }, this::onError);
        // These three run at once, without waiting for the profile load above.
        contract.setAppVersion(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        contract.setFirmwareVersion("1.0");
        contract.setConnectedToDevice(false);
    }

    @Override
    public void onError(Throwable throwable) {
        // Only NoProfileThrowable reaches the view's own error handler. Any other failure shows
        // the generic snackbar, including an IOException from handleActivityResult.
        if (this.contract != null) {
            if (throwable instanceof NoProfileThrowable) {
                contract.onError(throwable);
            } else {
                contract.showSnackbarMessage(R.string.error_something_went_wrong);
            }
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or missing intent ends here. A request code other than 1000 or 1001
        // falls through the switch and does nothing.
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            return;
        }
        Bitmap bitmap;
        switch (requestCode) {
            case 1000:
                bitmap = data.getParcelableExtra("data");
                updateImage(bitmap);
                break;
            case 1001:
                try {
                    // The view decodes the URI; an IOException is routed to onError, which shows
                    // the generic message.
                    bitmap = contract.getBitmapFromUri(data.getData());
                    updateImage(bitmap);
                } catch (IOException e) {
                    onError(e);
                }
                break;
        }
    }

    public void handleClickEvent(int id) {
        switch (id) {
            case R.id.iv_user_photo:
            case R.id.tv_change_photo:
                contract.showPhotoChooserDialog();
                break;

            case R.id.tv_logout:
                onLogout();
                break;

            case R.id.btn_unpair:
                onUnpair();
                break;

            case R.id.tv_terms_and_conditions:
                contract.navigateToTermsAndConditions();
                break;

            case R.id.btn_update_firmware:
                onUpdateFirmware();
                break;

            case R.id.btn_disconnect_device:
                onDisconnectFromService();
                // The view is marked disconnected right after the request, without waiting for any
                // device status.
                contract.setConnectedToDevice(false);
                break;

            case R.id.btn_connect_device:
                contract.connectToDevice();
                break;

            case R.id.btn_open_log:
                contract.navigateToDeviceLog();
                break;

            default:
                break;
        }
    }

    public void onDeveloperModeChanged(CompoundButton compoundButton, boolean isChecked) {
        // The new mode is persisted through the interactor, and the developer button's visibility
        // follows the toggle immediately.
        interactor.changeDevelopmentMode(isChecked);
        contract.setDeveloperModeButtonVisibility(isChecked);
    }

    @Override
    public void onUnpairCompleted() {
        contract.initDisconnectButton(false);
        contract.hideProgressDialog();
        // Every profile change (unpair, photo, name) sets this result so the caller can tell
        // settings changed.
        contract.setResult(MainActivity.RESULT_PROFILE_CHANGED);
    }

    @Override
    public void onUnpairFailed(Throwable throwable) {
        contract.hideProgressDialog();
        contract.showSnackbarMessage(R.string.error_something_went_wrong);
    }

    @Override
    public void onPhotoUpdated(ParseFile parseFile) {
        contract.showSnackbarMessage(R.string.profile_photo_updated);
        contract.setProfilePhoto(parseFile);
        contract.setResult(MainActivity.RESULT_PROFILE_CHANGED);
    }

    @Override
    public void onUpdatePhotoFailed() {
        contract.showSnackbarMessage(R.string.error_profile_photo_update_failed);
    }

    /**
     * Invalid input stops here. Otherwise the keyboard is hidden and the current profile is
     * fetched for comparison, so an unchanged name such as "Ana" against a stored "Ana" saves
     * nothing and sets no result.
     */
    public void updateProfileName(FormInputEditText formInput) {
        if (formInput.isValid()) {
            contract.hideSoftKeyboard();
            final String newName = formInput.getInput();
            ParseDataManager.getInstance().getUserProfile().subscribe(profile -> {
                if (shouldUpdateName(profile, newName)) {
                    interactor.updateProfileName(newName);
                    contract.setResult(MainActivity.RESULT_PROFILE_CHANGED);
                }
            }, this::onError);
        }
    }

    public void updateFirmware(BluetoothManager bluetoothManager) {
        // The bus listeners are set up before the check is started on the manager.
        subscribeToOAD();
        bluetoothManager.checkForOADUpdate();
    }

    private void respondToOADStatusEvent(OADStatusEvent oadStatusEvent) {
        // A terminated update closes the progress dialog and shows the status message as a
        // snackbar. Any other status only replaces the progress bar text.
        if (oadStatusEvent.isUpdateTerminated()) {
            contract.hideOADProgressDialog();
            contract.showSnackbarMessage(oadStatusEvent.getStatus().getMessage());
        } else {
            contract.updateProgressBarStatus(oadStatusEvent.getStatus().getMessage());
        }
    }

    private void respondToOADProgress(OADProgress oadProgress) {
        // The event is built only to pick its message: if image A is installed the update goes to
        // image B, otherwise to image A. The numeric progress goes to the dialog separately.
        OADStatusEvent oadStatusEvent = new OADStatusEvent(oadProgress.isImageAInstalled() ?
                OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_B :
                OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_A);
        contract.updateProgressBarStatus(oadStatusEvent.getStatus().getMessage());
        contract.updateOADProgressDialog(oadProgress.getProgress());
    }

    private boolean shouldUpdateName(Profile profile, String name) {
        // TextUtils.equals treats two nulls as equal, so a null name against a null profile name
        // counts as unchanged.
        return !TextUtils.equals(name, profile.getName());
    }

    private void updateImage(Bitmap bitmap) {
        contract.showSnackbarMessage(R.string.updating_profile_photo);
        interactor.updateProfilePhoto(bitmap);
    }

    private void onUnpair() {
        contract.showProgressDialog();
        interactor.unpairPartners();
    }

    private void onUpdateFirmware() {
        contract.showUpdateFirmwareDialog();
    }

    private void initDisconnectButton(Profile profile) {
        // The disconnect button is initialised as visible only when the profile has a partnership.
        contract.initDisconnectButton(profile.getPartnership() != null);
    }

    private void initDevelopmentModeToggle(Profile profile) {
        contract.initDevelopmentModeToggle(profile.isDevelopmentMode());
        contract.setDeveloperModeButtonVisibility(profile.isDevelopmentMode());
    }

    private void initNameInput(Profile profile) {
        contract.initNameInput(profile);
    }

    /**
     * Logs out of the data manager first, then leaves the screen and stops the background service.
     */
    private void onLogout() {
        ParseDataManager.getInstance().logout();
        contract.navigateToLoginOrRegisterMenu();
        contract.stopService();
    }

    private void onDisconnectFromService() {
        contract.disconnectFromDevice();
    }

    private void setProfilePhoto(Profile profile) {
        contract.setProfilePhoto(profile.getPhoto());
    }

    /**
     * Cancelling stops bus events from reaching the view while paused. The fields stay set, so the
     * isUnsubscribed checks in subscribeToOAD will re-create them.
     */
    public void onPause() {
        if (oadProgressUpdateSubscription != null && !oadProgressUpdateSubscription.isUnsubscribed())
            oadProgressUpdateSubscription.unsubscribe();

        if (oadStatusUpdateSubscription != null && !oadStatusUpdateSubscription.isUnsubscribed())
            oadStatusUpdateSubscription.unsubscribe();

    }

    public void onResume(BluetoothManager bluetoothManager, OADProgressDialog oadProgressDialog) {
        // Re-subscribes only if an update is still in progress; the dialog argument is not read.
        if (bluetoothManager.isOADUpdateRunning)
            subscribeToOAD();
    }

    private void subscribeToOAD() {
        // The null-or-unsubscribed check keeps repeated calls from stacking a second listener for
        // the same event type. Each chain filters the shared bus by type, casts, and delivers on
        // the main thread; its error handler is empty.
        if (oadStatusUpdateSubscription == null || oadStatusUpdateSubscription.isUnsubscribed()) {
            oadStatusUpdateSubscription = RxBus.getInstance().toObserverable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(event -> event instanceof OADStatusEvent)
                    .map(event -> (OADStatusEvent) event)
                    .subscribe(this::respondToOADStatusEvent, error -> {
                    });
        }

        if (oadProgressUpdateSubscription == null || oadProgressUpdateSubscription.isUnsubscribed()) {
            oadProgressUpdateSubscription = RxBus.getInstance().toObserverable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter(event -> event instanceof OADProgress)
                    .map(event -> (OADProgress) event)
                    .subscribe(this::respondToOADProgress, error -> {
                    });
        }
    }
}
