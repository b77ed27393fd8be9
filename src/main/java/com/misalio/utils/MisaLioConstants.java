/*
 * Holds app-wide constants as one enum. Its five constants are GATT characteristic UUIDs, each
 * parsed once when the enum loads. Static fields give the Parse server URL, the app id and client
 * key (read through getters) and three intent action strings.
 */
package com.misalio.utils;

import java.util.UUID;

/**
 * App-wide settings: the Parse backend's address and keys, the service's intent actions and the
 * sensor device's GATT characteristics.
 */
public enum MisaLioConstants {
    PILLOW_TALK_WRITE_UUID("0000fff1-0000-1000-8000-00805f9b34fb"),
    PILLOW_TALK_READ_UUID("0000fff2-0000-1000-8000-00805f9b34fb"),
    PILLOW_TALK_FIRMWARE_UUID("00002a26-0000-1000-8000-00805f9b34fb"),
    PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR("f000ffc1-0451-4000-b000-000000000000"),
    PILLOW_TALK_OAD_BLOCK_REQUEST_CHAR("f000ffc2-0451-4000-b000-000000000000");

    /**
     * Loopback address, the same server that AppTest's SERVER points at (that one with a trailing
     * slash).
     */
    public static final String PARSE_SERVER_URL = "http://127.0.0.1:1337/parse";
    private static final String PARSE_APP_ID = "misalio";
    private static final String PARSE_CLIENT_KEY = "misalio-client-key";

    public static final String START_FOREGROUND_ACTION = "com.misalio.action.START_FOREGROUND";
    public static final String STOP_FOREGROUND_ACTION = "com.misalio.action.STOP_FOREGROUND";
    public static final String OPEN_MAIN_ACTION = "com.misalio.action.OPEN_MAIN";

    private final UUID uuid;

    MisaLioConstants(String uuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string, and this runs
        // during enum initialization, so one bad literal would make the whole class fail to load.
        this.uuid = UUID.fromString(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    public static String getParseAppId() {
        return PARSE_APP_ID;
    }

    public static String getParseClientKey() {
        return PARSE_CLIENT_KEY;
    }
}
