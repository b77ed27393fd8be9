/*
 * Robolectric tests of the settings screen, covering saving the name and developer mode, choosing
 * and uploading a photo, the storage permission answers, unpairing, logging out and disconnecting
 * the sensor device. open() builds the activity with MisaLioService unbindable and takes the data
 * binding from the content view. It then waits until the profile name is shown and records the
 * profile id that backendProfile() reads. pickFromGallery() and answerWithPng() play the two
 * halves of a photo pick: choosing the gallery from the dialog, then delivering an image as the
 * activity result. The controller field lets closeSettings() tear the screen down after each test.
 */
package com.misalio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalio.activity.BluetoothLogActivity;
import com.misalio.activity.LoginOrRegisterMenuActivity;
import com.misalio.activity.SettingsActivity;
import com.misalio.databinding.ActivitySettingsBinding;
import com.misalio.model.ConnectionStatus;
import com.misalio.model.Profile;
import com.misalio.service.MisaLioService;
import com.misalio.service.bluetooth.BluetoothManager;
import com.misalio.stubs.SensorDeviceStandIn;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    private ActivityController<SettingsActivity> controller;
    private String profileId;

    @After
    public void closeSettings() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void typedNameIsSavedOnTheProfile() throws Exception {
        ActivitySettingsBinding screen = openSettings("Ann");
        screen.etName.setText("Anna");
        // Pressing Done on the keyboard must save the typed name to the backend.
        screen.etName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("saved name", () -> "Anna".equals(backendProfile().optString("name")));
    }

    @Test
    public void nameIsSavedOnFocusLossOnlyWhenNewAndNotEmpty() throws Exception {
        ActivitySettingsBinding screen = openSettings("Ann");
        ShadowActivity activity = shadowOf(controller.get());
        // An empty name and the unchanged name are both submitted, and neither may change the
        // result code.
        screen.etName.setText("");
        screen.etName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.etName.setText("Ann");
        screen.etName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("idle", () -> true);
        assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());

        // Losing focus with a new name also saves it, and the screen must then set result code
        // 2000.
        screen.etName.requestFocus();
        screen.etName.setText("Annie");
        screen.etName.clearFocus();
        waitFor("saved name", () -> "Annie".equals(backendProfile().optString("name")));
        assertEquals(2000, activity.getResultCode());
    }

    @Test
    public void developerModeIsSavedAndShowsTheDeviceLogButton() throws Exception {
        ActivitySettingsBinding screen = openSettings("Ann");
        assertEquals(View.GONE, screen.btnOpenLog.getVisibility());
        // The log button's visibility follows the switch at once, while the flag reaches the
        // backend later.
        screen.switchDeveloperMode.performClick();
        assertEquals(View.VISIBLE, screen.btnOpenLog.getVisibility());
        waitFor("saved flag", () -> backendProfile().optBoolean("isDevModeOn"));

        screen.btnOpenLog.performClick();
        assertEquals(BluetoothLogActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryPhotoIsUploadedAndShown() throws Exception {
        // With storage already granted, the change-photo choice opens the gallery pick at once
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivitySettingsBinding screen = openSettings("Ann");
        ShadowActivity.IntentForResult pick = pickFromGallery(screen);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1001, pick.requestCode);

        // The answer is a small PNG. It must be stored on the profile as a Parse File and shown in
        // the photo view.
        answerWithPng(pick);
        waitFor("photo file", () -> backendProfile().has("photo"));
        assertEquals("File", backendProfile().getJSONObject("photo").getString("__type"));
        ImageView photo = screen.ivUserPhoto.findViewById(R.id.iv_photo);
        waitFor("shown photo", () -> photo.getDrawable() != null);
    }

    @Test
    public void photoThatCannotBeReadOrUploadedShowsItsError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivitySettingsBinding screen = openSettings("Ann");
        // A file URI that does not exist makes reading fail, which shows the generic error.
        shadowOf(controller.get()).receiveResult(pickFromGallery(screen).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/no/such/photo.png"))));
        waitFor("read error", () -> text(R.string.error_something_went_wrong)
                .equals(snackbarText(controller.get())));

        String token = ParseUser.getCurrentUser().getSessionToken();
        String session = backendQuery("_Session", "{\"sessionToken\":\"" + token + "\"}")
                .getJSONObject(0).getString("objectId");
        // Deleting the backend session makes the upload fail, so the profile keeps no photo.
        request("DELETE", "sessions/" + session, null);
        answerWithPng(pickFromGallery(screen));
        waitFor("upload error", () -> text(R.string.error_profile_photo_update_failed)
                .equals(snackbarText(controller.get())));
        assertFalse(backendProfile().has("photo"));
    }

    @Test
    public void storagePermissionAnswerOpensTheGalleryOrTheNeverAskDialog() throws Exception {
        ActivitySettingsBinding screen = openSettings("Ann");
        SettingsActivity activity = controller.get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // Without the storage grant, the pick asks for permission, and the request code returned
        // here is fed back into onRequestPermissionsResult below.
        ShadowActivity.IntentForResult request = pickFromGallery(screen);
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ShadowApplicationPackageManager packages = Shadow.extract(activity.getPackageManager());
        // Denied while a rationale may still be shown: the latest dialog is not showing, so no
        // explanation appears.
        packages.setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(request.requestCode, storage, denied);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Denied with no rationale left counts as never asking again, and shows the dialog with
        // the forever message.
        packages.setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(request.requestCode, storage, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.dialog_storage_explanation_forever_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A grant answer starts the gallery pick with request code 1001.
        activity.onRequestPermissionsResult(request.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unpairClearsBothProfilesAndDivorcesThePartnership() throws Exception {
        Profile partner = signUpPairedWith("Ann", "Ben");
        // Read before unpairing, since the profile loses its partnership pointer afterwards.
        String partnershipId = profile().getPartnership().getObjectId();

        ActivitySettingsBinding screen = open();
        assertEquals(View.VISIBLE, screen.disconnectContainer.getVisibility());
        screen.btnUnpair.performClick();
        // Unpairing marks the Partnership with divorcedAt rather than deleting it. It also clears
        // the pointer on both profiles and hides the disconnect section.
        waitFor("divorce", () -> backendGet("Partnership", partnershipId).has("divorcedAt"));
        assertFalse(backendProfile().has("partnership"));
        assertFalse(backendGet("Profile", partner.getObjectId()).has("partnership"));
        assertEquals(View.GONE, screen.disconnectContainer.getVisibility());
    }

    @Test
    public void logoutOpensTheLoginMenuAndClearsTheChannels() throws Exception {
        signUp("Ann");
        ParseDataManager.getInstance().setUserProfile(null);
        ActivitySettingsBinding screen = open();
        waitFor("installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
        String installation = ParseInstallation.getCurrentInstallation().getObjectId();
        // Once the screen is open, the installation must be subscribed to exactly this profile's
        // channel. After logout the list must be empty or missing.
        String channel = "[\"profile_" + profileId + "\"]";
        // String.valueOf turns a missing list into the text null, which keeps the wait going.
        waitFor("channel", () -> channel.equals(
                String.valueOf(backendGet("_Installation", installation).optJSONArray("channels"))));

        screen.tvLogout.performClick();
        assertEquals(LoginOrRegisterMenuActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        waitFor("no channels", () -> {
            JSONObject i = backendGet("_Installation", installation);
            return i.optJSONArray("channels") == null || i.optJSONArray("channels").length() == 0;
        });
    }

    @Test
    public void disconnectDeviceHoldsWhenTheServiceStartsAgainUntilConnectDevice() {
        ActivitySettingsBinding screen = openSettings("Ann");
        // The screen and the service run together. The device is closed by try-with-resources, and
        // the service is destroyed in finally even when a wait fails.
        ServiceController<MisaLioService> service = startService();
        BluetoothManager bluetooth = service.get().getBluetoothManager();
        try (SensorDeviceStandIn device = new SensorDeviceStandIn()) {
            waitFor("heart rate", 30, device::isHeartRateRunning);
            screen.btnDisconnectDevice.performClick();
            waitFor("disconnected", () -> !bluetooth.isConnected() && !device.isHeartRateRunning());
            // Delivers a second start command (flags 0, start id 2), as a restart would. The
            // manual disconnect must keep the status STOPPED.
            service.startCommand(0, 2);
            assertEquals(ConnectionStatus.STOPPED, bluetooth.getConnectionStatus());
            // Only the connect button resumes the heart-rate stream.
            screen.btnConnectDevice.performClick();
            waitFor("heart rate again", 30, () -> bluetooth.isConnected() && device.isHeartRateRunning());
        } finally {
            service.destroy();
        }
    }

    private ActivitySettingsBinding openSettings(String name) {
        signUp(name);
        return open();
    }

    private ActivitySettingsBinding open() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes any bind to MisaLioService fail under Robolectric, so the screen runs without a
        // bound service unless a test starts one itself.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MisaLioService.class));
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The binding's root is the first child of the content view.
        ActivitySettingsBinding screen = DataBindingUtil.getBinding(content.getChildAt(0));
        // The name field fills once the profile has loaded, so profileId is read only after that.
        waitFor("profile", () -> screen.etName.getText().length() > 0);
        profileId = profile().getObjectId();
        return screen;
    }

    private ShadowActivity.IntentForResult pickFromGallery(ActivitySettingsBinding screen) {
        screen.tvChangePhoto.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        return shadowOf(controller.get()).getNextStartedActivityForResult();
    }

    private void answerWithPng(ShadowActivity.IntentForResult pick) {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 4×4 bitmap as PNG and registers it under a content URI, so the activity reads
        // these bytes when it opens the returned URI.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(controller.get().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private String text(int id) {
        return controller.get().getString(id);
    }

    private JSONObject backendProfile() throws Exception {
        return backendGet("Profile", profileId);
    }
}
