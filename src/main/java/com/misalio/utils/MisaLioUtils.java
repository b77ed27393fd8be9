package com.misalio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.misalio.model.DeviceEvent;

/**
 * The device's frames, in hex: start 2002, two length bytes (payload length + 2), the payload,
 * two check bytes (CRC-16/XMODEM over the length and payload bytes), end 2003. A command's
 * payload is F1, the command and its argument (20020005F102000E452003 starts heart rate); an
 * event's payload is its type code (A2 heart rate, A4 power level, A5 skin not touching) and its
 * value byte, e.g. 20020004A2486E102003 is a heart rate of 72.
 */
public class MisaLioUtils {

    private static final String FRAME_START = "2002";
    private static final int TYPE_OFFSET = 8;
    private static final int VALUE_OFFSET = 10;

    public static boolean isBatteryEvent(String frame) {
        return "A4".equals(eventType(frame));
    }

    public static boolean isHeartRateEvent(String frame) {
        return "A2".equals(eventType(frame));
    }

    public static boolean isSkinNotTouchingEvent(String frame) {
        return "A5".equals(eventType(frame));
    }

    public static DeviceEvent extractDeviceEventFromDataString(String frame) {
        return new DeviceEvent(frame.substring(TYPE_OFFSET, VALUE_OFFSET),
                frame.substring(VALUE_OFFSET, VALUE_OFFSET + 2));
    }

    /**
     * The type code of an upper-case event frame, or null for anything too short or not framed.
     */
    private static String eventType(String frame) {
        if (frame == null || !frame.startsWith(FRAME_START) || frame.length() < VALUE_OFFSET + 2) {
            return null;
        }
        return frame.substring(TYPE_OFFSET, VALUE_OFFSET);
    }

    public static void startInstalledAppDetails(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
