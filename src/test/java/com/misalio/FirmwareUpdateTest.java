/*
 * Runs the firmware update end to end. A user signs up, MisaLioService is started, a
 * SensorDeviceStandIn reports a firmware version, and SettingsActivity is bound to the service.
 * Tests press the update button, confirm the dialog, then wait on snackbar texts, the progress
 * dialog's bar, or the statuses on the bus. Received bytes are compared with image B, fetched from
 * the backend's latest OAD record. The fields keep what each test created, so closeAll tears down
 * only those.
 */
package com.misalio;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.misalio.activity.SettingsActivity;
import com.misalio.custom_views.OADProgressDialog;
import com.misalio.model.OADStatusEvent;
import com.misalio.service.MisaLioService;
import com.misalio.stubs.SensorDeviceStandIn;
import com.misalio.utils.RxBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;

import static com.misalio.model.OADStatusEvent.Status.CONNECTION_LOST_DURING_UPGRADE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Firmware update over the air from the settings screen, against the backend's latest (2.0.0). */
public class FirmwareUpdateTest extends AppTest {

    private ServiceController<MisaLioService> service;
    private SensorDeviceStandIn device;
    private ActivityController<SettingsActivity> settings;
    private Subscription bus;

    @After
    public void closeAll() {
        // Each field stays null if its test never created it, for example no device when the
        // firmware is null.
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (bus != null) {
            bus.unsubscribe();
        }
        if (service != null) {
            service.destroy();
        }
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void installsImageBWithProgressOnADeviceRunningImageA() throws Exception {
        startWithDevice("1.0.0");
        SettingsActivity screen = openSettings();
        update(screen);
        int[] progress = {0};
        // Allows 90 seconds for the transfer. Each poll keeps the highest progress seen, because
        // dialogProgress gives 0 once no progress dialog is showing.
        waitFor("update complete", 90, () -> {
            progress[0] = Math.max(progress[0], dialogProgress(screen));
            return screen.getString(R.string.update_complete).equals(snackbarText(screen));
        });
        assertTrue("progress " + progress[0], progress[0] > 0);
        byte[] imageB;
        // Reads the image B file from the URL stored on the OAD record marked as latest.
        try (InputStream in = new URL(backendQuery("OAD", "{\"isLatestVersion\":true}")
                .getJSONObject(0).getJSONObject("imageB").getString("url")).openStream()) {
            imageB = in.readAllBytes();
        }
        // copyOfRange's end is exclusive, so the device's OAD header must equal the image's 8
        // bytes at indexes 4 to 11.
        assertArrayEquals(Arrays.copyOfRange(imageB, 4, 12), device.getOadHeader());
        // The whole image must have arrived, byte for byte.
        assertArrayEquals(imageB, device.getReceivedImageData());
    }

    @Test
    public void reportsNoDeviceThenUpToDate() {
        // With no device, the first update press must report that no device is connected.
        startWithDevice(null);
        SettingsActivity screen = openSettings();
        update(screen);
        waitFor("no device", () -> screen.getString(R.string.no_connected_device).equals(snackbarText(screen)));

        // The device comes after the service started. The test waits until the service has read
        // the version, and with 2.0.0 being the latest the second press must report the device as
        // up to date.
        device = new SensorDeviceStandIn().setFirmwareVersion("2.0.0");
        waitFor("firmware read", 30, () -> service.get().getBluetoothDeviceFirmwareVersion() != null);
        update(screen);
        waitFor("up to date", 30, () -> screen.getString(R.string.your_device_up_to_date).equals(snackbarText(screen)));
    }

    @Test
    public void blockRequestPastTheEndOrMalformedOrAFailedBlockWriteEndsAsConnectionLost() {
        // A copy-on-write list lets statuses be appended from whichever thread sends on the bus
        // while the test thread streams over the list.
        List<OADStatusEvent.Status> statuses = new CopyOnWriteArrayList<>();
        // Subscribing before the service starts means no status from the first run is missed.
        bus = RxBus.getInstance().toObserverable().ofType(OADStatusEvent.class)
                .subscribe(event -> statuses.add(event.getStatus()));
        startWithDevice("1.0.0");
        // Replaces the next block requests with a two-byte one and a one-byte one. The third run
        // instead makes block writes fail.
        device.overrideNextBlockRequests(new byte[] {64, 0}, new byte[] {1});
        for (int run = 1; run <= 3; run++) {
            if (run == 3) {
                device.failBlockWrites();
            }
            // Starts each update directly on the service's Bluetooth manager, without the settings
            // screen.
            service.get().getBluetoothManager().checkForOADUpdate();
            int runs = run;
            // Waits until the run-th terminating status has arrived, so each run ends before the
            // next starts, and the newest status must be a lost connection.
            waitFor("update ended", 30, () -> statuses.stream().filter(s -> s.isUpdateTerminated()).count() == runs);
            assertEquals(CONNECTION_LOST_DURING_UPGRADE, statuses.get(statuses.size() - 1));
        }
        // No run may have delivered any image bytes to the device.
        assertEquals(0, device.getReceivedImageData().length);
    }

    /** A user, the started service and a device of that firmware (null: none), connected. */
    private void startWithDevice(String firmware) {
        signUp("Ann");
        service = startService();
        if (firmware != null) {
            device = new SensorDeviceStandIn().setFirmwareVersion(firmware);
            // Waits until the service reports the same version that the device was given.
            waitFor("firmware read", 30, () -> firmware.equals(service.get().getBluetoothDeviceFirmwareVersion()));
        }
    }

    /** Settings, bound to the service. */
    private SettingsActivity openSettings() {
        // Registers the running service's binder with the shadow application, so
        // SettingsActivity's bind to MisaLioService receives this service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MisaLioService.class),
                service.get().onBind(null));
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        return settings.get();
    }

    private static void update(SettingsActivity screen) {
        screen.findViewById(R.id.btn_update_firmware).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int dialogProgress(SettingsActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // A fragment's view is null until it has been created. With no progress dialog
            // showing, the method returns 0.
            if (fragment instanceof OADProgressDialog && fragment.getView() != null) {
                return ((ProgressBar) fragment.getView().findViewById(R.id.progress_bar)).getProgress();
            }
        }
        return 0;
    }
}
