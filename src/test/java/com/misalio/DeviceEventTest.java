/*
 * Checks the frame helpers in MisaLioUtils and the DeviceEvent and OADStatusEvent types as a plain
 * JUnit class, with no app or backend. Frames are written as hex strings. The tests confirm that
 * each frame is recognized by its own type code only and that extraction yields the expected event
 * text or type.
 */
package com.misalio;

import com.misalio.model.DeviceEvent;
import com.misalio.model.OADStatusEvent;
import com.misalio.utils.MisaLioUtils;

import org.junit.Test;

import java.util.EnumSet;

import static com.misalio.model.DeviceEvent.DeviceEventType.INVALID;
import static com.misalio.model.DeviceEvent.DeviceEventType.SKIN_NOT_TOUCHING;
import static com.misalio.model.OADStatusEvent.Status.CHECKING_FIRMWARE_VERSION;
import static com.misalio.model.OADStatusEvent.Status.FETCHING_FIRMWARE_VERSION;
import static com.misalio.model.OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_A;
import static com.misalio.model.OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device's frames and events, and which firmware update statuses end an update. */
public class DeviceEventTest {

    private static final String HEART_RATE_72 = "20020004A2486E102003";
    private static final String BATTERY_88 = "20020004A458D6872003";
    private static final String SKIN_NOT_TOUCHING_FRAME = "20020004A5003E4B2003";

    @Test
    public void framesAreToldApartAndReadAsEvents() {
        assertTrue(MisaLioUtils.isHeartRateEvent(HEART_RATE_72));
        assertTrue(MisaLioUtils.isBatteryEvent(BATTERY_88));
        assertTrue(MisaLioUtils.isSkinNotTouchingEvent(SKIN_NOT_TOUCHING_FRAME));
        // Rejected as heart rate: the other event types, a command frame whose type position holds
        // F1, a payload without framing that is too short and lacks the 2002 start, and null.
        for (String other : new String[] {BATTERY_88, SKIN_NOT_TOUCHING_FRAME, "20020005F102000E452003", "A2486E", null}) {
            assertFalse(other, MisaLioUtils.isHeartRateEvent(other));
        }
        assertFalse(MisaLioUtils.isBatteryEvent(HEART_RATE_72));
        assertFalse(MisaLioUtils.isSkinNotTouchingEvent(HEART_RATE_72));

        assertEquals("HR: 72bpm", MisaLioUtils.extractDeviceEventFromDataString(HEART_RATE_72).toString());
        assertEquals("PWR: 88%", MisaLioUtils.extractDeviceEventFromDataString(BATTERY_88).toString());
        assertEquals(SKIN_NOT_TOUCHING, MisaLioUtils.extractDeviceEventFromDataString(SKIN_NOT_TOUCHING_FRAME).type);
    }

    @Test
    public void hexEventTypesAndValues() {
        // FF reads as 255, so the value byte is taken as unsigned hex.
        assertEquals("HR: 255bpm", new DeviceEvent("A2", "FF").toString());
        DeviceEvent skin = new DeviceEvent("A5", "3C");
        assertEquals(SKIN_NOT_TOUCHING, skin.type);
        // A skin-not-touching event carries 0 whatever its value byte holds.
        assertEquals(0, skin.value);
        // A3 is not one of the known type codes, so the event's type is INVALID.
        assertEquals(INVALID, new DeviceEvent("A3", "05").type);
    }

    @Test
    public void onlyCheckingFetchingAndInstallingLeaveAnUpdateRunning() {
        EnumSet<OADStatusEvent.Status> running = EnumSet.of(CHECKING_FIRMWARE_VERSION,
                FETCHING_FIRMWARE_VERSION, INSTALLING_UPDATES_ON_IMAGE_A, INSTALLING_UPDATES_ON_IMAGE_B);
        for (OADStatusEvent.Status status : OADStatusEvent.Status.values()) {
            // Loops over every status, so any status added later must also fit the rule:
            // isUpdateTerminated is false only for the four running statuses.
            assertEquals(status.name(), !running.contains(status), new OADStatusEvent(status).isUpdateTerminated());
        }
    }
}
