/*
 * Checks that BluetoothLogActivity lists DeviceEvents sent on RxBus, each as a time of day with
 * milliseconds, then " : " and the event's text. The field initializer sets up a fresh activity
 * for each test, and closeLog tears it down afterwards.
 */
package com.misalio;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.misalio.activity.BluetoothLogActivity;
import com.misalio.model.DeviceEvent;
import com.misalio.utils.RxBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceLogTest extends AppTest {

    private final ActivityController<BluetoothLogActivity> controller =
            Robolectric.buildActivity(BluetoothLogActivity.class).setup();

    @After
    public void closeLog() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsEachDeviceEventWithItsTime() {
        RxBus.getInstance().send(DeviceEvent.createHeartRateEvent(72));
        waitFor("log line", () -> lines().getCount() == 1);
        String line = (String) lines().getItem(0);
        // The regex requires hours, minutes and seconds of two digits each plus three millisecond
        // digits before the event text.
        assertTrue(line, line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} : HR: 72bpm"));
    }

    @Test
    public void listsOnlyDeviceEventsAndOnlyWhileOpen() {
        // Anything on the bus that is not a DeviceEvent must be ignored while the log is open.
        RxBus.getInstance().send("not a device event");
        controller.pause().stop();
        RxBus.getInstance().send(DeviceEvent.createPowerEvent(90));
        // An always-true condition only idles the looper, so any late delivery would already have
        // happened before the count is checked.
        waitFor("idle", () -> true);
        assertEquals(0, lines().getCount());

        // Once restarted and resumed, the log must list events again.
        controller.restart().resume();
        RxBus.getInstance().send(DeviceEvent.createSkinNotTouchingEvent());
        waitFor("log line", () -> lines().getCount() == 1);
        assertTrue(((String) lines().getItem(0)).endsWith(" : Sensor is not touching skin!"));
    }

    private ListAdapter lines() {
        return ((ListView) controller.get().findViewById(R.id.console_printout)).getAdapter();
    }
}
