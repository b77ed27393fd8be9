/*
 * Turns sensor notifications into typed events with an integer value. The constructor parses two
 * hex strings, while the factory methods set the fields directly from already-decoded numbers.
 * Only a factory can produce SIGNAL_STRENGTH, and toString formats each type for display.
 */
package com.misalio.model;

/**
 * Event with one of the possible types of messages sent by sensor
 * Valid types are:
 * 0xA4 - power state, argument is power left in percent
 * 0xA5 - skin not touching sensor event
 * 0xA2 - heart rate update, argument is heart rate
 *
 * otherwise invalid value will be sent
 */

public class DeviceEvent {

    public enum DeviceEventType {
        POWER_LEVEL, HEART_RATE, SKIN_NOT_TOUCHING, SIGNAL_STRENGTH, INVALID
    }

    /**
     * Set by every constructor and factory, so it is never null. value stays 0 for types that take
     * no argument.
     */
    public DeviceEventType type;
    public int value;

    /**
     * Used by the static factory methods
     */
    private DeviceEvent() {
    }

    /**
     * Matches exact uppercase codes, so "a2" falls to INVALID, and a null type string throws
     * NullPointerException from the switch. For example, ("A2", "48") gives HEART_RATE with value
     * 72.
     */
    public DeviceEvent(String eventTypeHex, String eventValueHex) {

        switch (eventTypeHex) {
            case "A4":
                type = DeviceEventType.POWER_LEVEL;
                // Throws NumberFormatException when eventValueHex is not valid hex; the A5 and
                // default cases never read it.
                value = Integer.parseInt(eventValueHex, 16);
                break;
            case "A2":
                type = DeviceEventType.HEART_RATE;
                value = Integer.parseInt(eventValueHex, 16);
                break;
            case "A5":
                type = DeviceEventType.SKIN_NOT_TOUCHING;
                break;

            default:
                type = DeviceEventType.INVALID;
        }

    }

    public static DeviceEvent createPowerEvent(int powerLevel) {
        DeviceEvent tmp = new DeviceEvent();
        tmp.type = DeviceEventType.POWER_LEVEL;
        tmp.value = powerLevel;
        return tmp;
    }

    /**
     * The parsing constructor has no case for signal strength, so this is the only way to build a
     * SIGNAL_STRENGTH event.
     */
    public static DeviceEvent createConnectionEvent(int signalStrength) {
        DeviceEvent tmp = new DeviceEvent();
        tmp.type = DeviceEventType.SIGNAL_STRENGTH;
        tmp.value = signalStrength;
        return tmp;
    }

    public static DeviceEvent createSkinNotTouchingEvent() {
        DeviceEvent tmp = new DeviceEvent();
        tmp.type = DeviceEventType.SKIN_NOT_TOUCHING;
        return tmp;
    }

    public static DeviceEvent createHeartRateEvent(int heartRate) {
        DeviceEvent tmp = new DeviceEvent();
        tmp.type = DeviceEventType.HEART_RATE;
        tmp.value = heartRate;
        return tmp;
    }

    public static DeviceEvent createInvalidEvent() {
        DeviceEvent tmp = new DeviceEvent();
        tmp.type = DeviceEventType.INVALID;
        return tmp;
    }

    @Override
    public String toString() {
        String output;
        // For example, a POWER_LEVEL event with value 80 prints "PWR: 80%", and INVALID falls to
        // the default text.
        switch (type) {
            case POWER_LEVEL:
                output = "PWR: " + String.valueOf(value) + "%";
                break;
            case HEART_RATE:
                output = "HR: " + String.valueOf(value) + "bpm";
                break;
            case SKIN_NOT_TOUCHING:
                output = "Sensor is not touching skin!";
                break;
            case SIGNAL_STRENGTH:
                output = "RSSI: " + String.valueOf(value) + "dBm";
                break;
            default:
                output = "State error";
        }
        return output;
    }

}
