/*
 * Drives MisaLioService against the SensorDeviceStandIn sensor device and the backend. The setup
 * signs a user up, subscribes to DeviceEvent on the bus, starts the service and waits until the
 * device's heart-rate stream runs. The teardown destroys the service before closing the device.
 * Every event goes into events, and all but battery and signal events also go into windows, which
 * nextWindow() reads in order as heart-rate window results. bpms() and lastOnline() read what the
 * service wrote to the backend.
 */
package com.misalio;

import android.app.Notification;

import com.misalio.model.DeviceEvent;
import com.misalio.service.MisaLioService;
import com.misalio.stubs.SensorDeviceStandIn;
import com.misalio.utils.RxBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;

import static com.misalio.model.DeviceEvent.DeviceEventType.INVALID;
import static com.misalio.model.DeviceEvent.DeviceEventType.POWER_LEVEL;
import static com.misalio.model.DeviceEvent.DeviceEventType.SIGNAL_STRENGTH;
import static com.misalio.model.DeviceEvent.DeviceEventType.SKIN_NOT_TOUCHING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service with the sensor device: heart-rate windows, uploads, battery, RSSI, stop. */
public class ServiceTest extends AppTest {

    private final List<DeviceEvent> events = new CopyOnWriteArrayList<>();
    private final List<DeviceEvent> windows = new CopyOnWriteArrayList<>();
    private Subscription bus;
    private ServiceController<MisaLioService> service;
    private SensorDeviceStandIn device;
    private String profileId;

    @Before
    public void startServiceAndDevice() throws Exception {
        signUp("Ann");
        profileId = profile().getObjectId();
        bus = RxBus.getInstance().toObserverable().ofType(DeviceEvent.class).subscribe(event -> {
            events.add(event);
            // Battery and signal events arrive on their own schedule, so only window results are
            // kept in windows.
            if (event.type != POWER_LEVEL && event.type != SIGNAL_STRENGTH) {
                windows.add(event);
            }
        });
        service = startService();
        device = new SensorDeviceStandIn();
        waitFor("heart rate started", 30, device::isHeartRateRunning);
    }

    @After
    public void stopServiceAndDevice() {
        service.destroy();
        device.close();
        bus.unsubscribe();
    }

    @Test
    public void averagesUploadsReportsAndStopsFromItsNotification() throws Exception {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull("foreground notification", notification);
        waitFor("last-online time", () -> !lastOnline().isEmpty());
        String firstOnline = lastOnline();
        // Skips the window already open when the test starts, so both readings fall into one fresh
        // window.
        nextWindow();
        assertTrue(device.reportHeartRate(60, 64));
        // 60 and 64 average to 62, which must also be uploaded as a BPM row.
        assertEquals("HR: 62bpm", nextWindow().toString());
        waitFor("uploaded bpm", 30, () -> bpms().contains(62));
        waitFor("battery and signal", 30, () -> events.stream().anyMatch(e -> e.type == POWER_LEVEL
                && e.value == SensorDeviceStandIn.BATTERY_LEVEL) && events.stream().anyMatch(e ->
                e.type == SIGNAL_STRENGTH && e.value == SensorDeviceStandIn.RSSI));
        // Both values are ISO text in the same format, so string order matches time order. The
        // later value must therefore be newer.
        assertTrue(firstOnline + " then " + lastOnline(), lastOnline().compareTo(firstOnline) > 0);

        // The notification's first action must make the service stop itself.
        notification.actions[0].actionIntent.send();
        waitFor("stopped by its notification", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void windowAveragesPositiveReadingsElseReportsSkinOrInvalid() throws Exception {
        nextWindow();
        // The zero is left out, so only 60 and 63 count. Their average of 61.5 is shown as 61.
        assertTrue(device.reportHeartRate(60, 0, 63));
        assertEquals("HR: 61bpm", nextWindow().toString());
        assertTrue(device.reportSkinNotTouching() && device.reportHeartRate(0));
        assertEquals(SKIN_NOT_TOUCHING, nextWindow().type);
        // The window after that, with no readings, reports INVALID. Only the 61 reaches the
        // backend.
        assertEquals(INVALID, nextWindow().type);
        assertEquals("[61]", bpms().toString());
    }

    /** The next heart-rate window's event (windows close every 5 s). */
    private DeviceEvent nextWindow() {
        // Counting before the wait makes this return the first window that closes after the call,
        // not the latest one.
        int count = windows.size();
        waitFor("heart-rate window", 30, () -> windows.size() > count);
        return windows.get(count);
    }

    private List<Integer> bpms() throws Exception {
        JSONArray results = backendQuery("BPM", "{\"owner\":{\"__type\":\"Pointer\",\"className\":"
                + "\"Profile\",\"objectId\":\"" + profileId + "\"}}");
        List<Integer> bpms = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            bpms.add(results.getJSONObject(i).getInt("bpm"));
        }
        return bpms;
    }

    private String lastOnline() throws Exception {
        JSONObject online = backendGet("Profile", profileId).optJSONObject("lastOnlineAt");
        // Empty until the service has written lastOnlineAt.
        return online == null ? "" : online.getString("iso");
    }
}
