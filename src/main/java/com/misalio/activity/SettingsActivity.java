/*
 * Shows the settings screen and passes its clicks, activity results and name edits to a
 * SettingsActivityPresenter, which answers through the contract methods that update the data-bound
 * layout. While started, the activity binds to MisaLioService. On connect the service supplies the
 * firmware version and the device connection state, and its Bluetooth manager is used for firmware
 * (OAD) updates. A confirmed firmware update shows an OADProgressDialog that the contract methods
 * update. onResume shows the dialog again if the manager still reports an update running. Gallery
 * picks go through the storage permission dispatcher, while camera capture starts directly.
 */
package com.misalio.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.parse.ParseFile;
import com.misalio.R;
import com.misalio.custom_views.OADProgressDialog;
import com.misalio.databinding.ActivitySettingsBinding;
import com.misalio.model.ConnectionStatus;
import com.misalio.model.OADStatusEvent;
import com.misalio.model.Profile;
import com.misalio.model.TriggerEvent;
import com.misalio.presenters.SettingsActivityPresenter;
import com.misalio.presenters.contracts.SettingsActivityPresenterContract;
import com.misalio.service.MisaLioService;
import com.misalio.utils.BitmapUtils;
import com.misalio.utils.BrowserUtils;
import com.misalio.utils.FileUtils;
import com.misalio.utils.KeyboardUtils;
import com.misalio.utils.MisaLioUtils;
import com.misalio.utils.RxBus;

import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * Settings screen. It binds to MisaLioService while started and routes gallery access through
 * SettingsActivityPermissionsDispatcher. Firmware updates are shown in an OADProgressDialog.
 */
@RuntimePermissions
public class SettingsActivity extends BasePresenterActivity<ActivitySettingsBinding, SettingsActivityPresenter>
        implements View.OnClickListener, SettingsActivityPresenterContract {

    /**
     * Null until the user confirms a firmware update in showUpdateFirmwareDialog. The hide and
     * update methods check for null and isAdded, so they do nothing when no dialog is attached.
     */
    private OADProgressDialog oadProgressDialog;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the layout's click bindings to onClick, which passes only the view id on to the
        // presenter.
        binding.setListener(this);
    }

    //Service connections
    @Override
    protected void onStart() {
        super.onStart();

        Intent backgroundService = new Intent(this, MisaLioService.class);
        // Binding is asynchronous, so misaLioService stays null until onServiceConnected runs.
        // Code running before that, such as the first onResume, must check it for null.
        bindService(backgroundService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before unbinding so that setDeveloperModeButtonVisibility stops calling the
        // service once the activity is stopped.
        isServiceBound = false;

        // unbindService throws IllegalArgumentException when the connection is no longer
        // registered, for example after stopService has already unbound it. That case is ignored
        // here.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // Service already unbound
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MisaLioService.MisaLioBinder binder = (MisaLioService.MisaLioBinder) service;
            misaLioService = binder.getService();
            isServiceBound = true;

            // The firmware version is read only while the device reports CONNECTED; otherwise the
            // binding keeps whatever firmware value it already had.
            if (misaLioService.getBluetoothDeviceConnectionStatus() == ConnectionStatus.CONNECTED) {
                String version = misaLioService.getBluetoothDeviceFirmwareVersion();
                binding.setFirmware(version);
            }

            // Shows the connection state as soon as the service is available, whatever the
            // firmware branch above did.
            setConnectedToDevice(misaLioService.isBluetoothDeviceConnected());
        }

        // Only the flag is cleared here. misaLioService keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            isServiceBound = false;
        }
    };


    //Lifecycle events
    @Override
    protected void onResume() {
        super.onResume();

        // The service is still null on the first resume because binding finishes later. On a later
        // resume with an OAD update still running, the progress dialog is shown again and the
        // presenter is handed the manager and the dialog.
        if (misaLioService != null && misaLioService.getBluetoothManager().isOADUpdateRunning) {
            oadProgressDialog.show(getSupportFragmentManager());
            presenter.onResume(misaLioService.getBluetoothManager(), oadProgressDialog);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed on every pause, and onResume shows it again only if the update
        // is still running.
        hideOADProgressDialog();
        presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        // If the service was ever connected, the manager's OAD status is reset to DEVICE_NOT_READY
        // when this screen is destroyed.
        if (misaLioService != null) {
            misaLioService.getBluetoothManager().updateOADStatus(OADStatusEvent.Status.DEVICE_NOT_READY);
        }
        super.onDestroy();
    }

    //Permission handling
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher acts only on its own request code and ignores any other.
        SettingsActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected SettingsActivityPresenter getPresenter() {
        return new SettingsActivityPresenter(this);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_settings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results (request code 1000) and gallery results (1001) both arrive here and go
        // unfiltered, with their request code, to the presenter.
        presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        presenter.handleClickEvent(v.getId());
    }

    @Override
    public boolean showToolbar() {
        return true;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    //SettingsActivityPresenterContract implementation
    @Override
    public void showPhotoChooserDialog() {
        // The gallery option passes through the storage permission check first; the camera option
        // starts capture with no check.
        FileUtils.selectImageDialog(this, this::startGalleryPermissionCheck, this::takePhoto);
    }

    @Override
    public void navigateToLoginOrRegisterMenu() {
        startActivity(LoginOrRegisterMenuActivity.getStartIntent(this, true));
        // finish() keeps this screen from staying under the login menu on the back stack.
        finish();
    }

    @Override
    public void navigateToTermsAndConditions() {
        BrowserUtils.openWebsite(this, "http://www.pillowvendor.example/terms-and-conditions/");
    }

    @Override
    public void navigateToDeviceLog() {
        startActivity(BluetoothLogActivity.getStartIntent(getApplicationContext()));
    }

    @Override
    public void stopService() {
        // Unbinds only while bound, then stops the service. The later unbind in onStop then
        // reaches the ignored IllegalArgumentException.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }

        stopService(new Intent(getApplicationContext(), MisaLioService.class));
    }

    @Override
    public void disconnectFromDevice() {
        // The toggle is sent as a TriggerEvent on RxBus, not as a direct service call, so it is
        // carried out by whatever listens for that event.
        RxBus.getInstance().send(new TriggerEvent(TriggerEvent.TriggerType.TOGGLE_CONNECTION_OFF));
    }

    @Override
    public void connectToDevice() {
        RxBus.getInstance().send(new TriggerEvent(TriggerEvent.TriggerType.TOGGLE_CONNECTION_ON));
    }

    @Override
    public Bitmap getBitmapFromUri(Uri data) throws IOException {
        return BitmapUtils.getBitmapFromUri(this, data);
    }

    @Override
    public void setAppVersion(String versionName) {
        binding.setAppVersion(versionName);
    }

    @Override
    public void setFirmwareVersion(String version) {
        binding.setFirmware(version);
    }

    @Override
    public void setProfilePhoto(ParseFile photo) {
        binding.ivUserPhoto.loadImage(photo);
    }

    @Override
    public void setConnectedToDevice(boolean connected) {
        binding.setConnectedToDevice(connected);
    }

    @Override
    public void initDisconnectButton(boolean isConnected) {
        // GONE rather than hidden, so the disconnect section takes no layout space when no device
        // is connected.
        binding.disconnectContainer.setVisibility(isConnected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDeveloperModeButtonVisibility(boolean visible) {
        binding.btnOpenLog.setVisibility(visible ? View.VISIBLE : View.GONE);

        // set development mode in pillow talk service
        if (isServiceBound) {
            // Skipped while the service is not bound, so a toggle made before binding completes,
            // or after onStop, changes only the button visibility.
            misaLioService.setDevelopmentMode(visible);
        }
    }

    @Override
    public void initDevelopmentModeToggle(boolean enabled) {
        binding.switchDeveloperMode.setChecked(enabled);
        // The listener is attached after setChecked, so setting the initial state does not call
        // presenter.onDeveloperModeChanged.
        binding.switchDeveloperMode.setOnCheckedChangeListener(presenter::onDeveloperModeChanged);
    }

    @Override
    public void initNameInput(Profile profile) {
        // With a null profile the field stays empty and gets no listeners, so no name edit is ever
        // sent to the presenter.
        if (profile != null) {
            binding.etName.setText(profile.getName());
            // The name is saved either when the field loses focus or when the keyboard's Done
            // action fires. Both paths pass the same field to updateProfileName.
            binding.etName.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    presenter.updateProfileName(binding.etName);
                }
            });
            binding.etName.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    presenter.updateProfileName(binding.etName);
                    handled = true;
                }
                // Returning false for any action other than Done lets the default editor handling
                // run.
                return handled;
            });
        }
    }

    @Override
    public void hideSoftKeyboard() {
        KeyboardUtils.hideSoftKeyboard(this);
    }

    @Override
    public void finishWithResult(int result) {
        // The result is set before finish so that the calling activity receives it.
        setResult(result);
        finish();
    }

    @Override
    public void showUpdateFirmwareDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.check_for_updates)
            .setMessage(R.string.are_you_sure_to_update)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                // show updating dialog
                oadProgressDialog = OADProgressDialog.newInstance();
                // Each confirmation creates a fresh dialog that replaces any earlier one. The
                // presenter then starts the update on the service's Bluetooth manager, and its
                // progress is shown through the OAD methods at the end of the class.
                oadProgressDialog.show(getSupportFragmentManager());
                presenter.updateFirmware(misaLioService.getBluetoothManager());
            })
            .show();
    }


    //Support methods
    @NeedsPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    void choosePhotoFromGallery() {
        // The pick reads from the external image collection. Request code 1001 tags the result
        // that comes back to onActivityResult as a gallery pick.
        final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, 1001);
    }

    @OnNeverAskAgain(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    void showNeverAskForStorage() {
        // Called by the dispatcher when the permission is denied and the system will no longer
        // ask. The dialog cannot be cancelled, so the user must choose either cancel or the
        // settings button, which calls MisaLioUtils.startInstalledAppDetails.
        new AlertDialog.Builder(this).setMessage(R.string.dialog_storage_explanation_forever_message)
            .setPositiveButton(getString(R.string.dialog_open_settings),
                    (dialog, which) -> MisaLioUtils.startInstalledAppDetails(getApplicationContext()))
            .setNegativeButton(getString(R.string.dialog_cancel), null)
            .setCancelable(false)
            .show();
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 1000 separates camera results from gallery results (1001) in
        // onActivityResult.
        startActivityForResult(intent, 1000);
    }

    private void startGalleryPermissionCheck() {
        SettingsActivityPermissionsDispatcher.choosePhotoFromGalleryWithPermissionCheck(this);
    }

    // error handler
    @Override
    public void onError(Throwable throwable) {
        handleError(throwable);
    }

    // Firmware update to hide or update progress bar
    @Override
    public void hideOADProgressDialog() {
        // isAdded prevents dismissing a dialog that exists but is not attached, for example one
        // that onPause has already dismissed.
        if (oadProgressDialog != null && oadProgressDialog.isAdded()) {
            oadProgressDialog.dismiss();
        }
    }

    @Override
    public void updateOADProgressDialog(float progress) {
        if (oadProgressDialog != null && oadProgressDialog.isAdded()) {
            oadProgressDialog.updateProgress(progress);
        }
    }

    @Override
    public void updateProgressBarStatus(int message) {
        if (oadProgressDialog != null && oadProgressDialog.isAdded()) {
            // message is a string resource id and is resolved to text here before display.
            oadProgressDialog.updateStatus(getString(message));
        }
    }

    //Fields
    MisaLioService misaLioService;
    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected. misaLioService
     * itself is never set back to null, so it can be non-null while this flag is false.
     */
    boolean isServiceBound = false;
}
