/*
 * Parse-backed record of a firmware release: a latest-version flag, a version string and two
 * firmware image files, one for each image slot.
 */
package com.misalio.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("OAD")
public class OAD extends ParseObject {

    public static final String KEY_IS_LATEST_VERSION = "isLatestVersion";
    public static final String KEY_IMAGE_A = "imageA";
    public static final String KEY_IMAGE_B = "imageB";
    public static final String KEY_FIRMWARE_VERSION = "firmwareVersion";

    public boolean isLatestVersion() {
        return getBoolean(KEY_IS_LATEST_VERSION);
    }

    public String getFirmwareVersion() {
        return getString(KEY_FIRMWARE_VERSION);
    }

    public ParseFile getImageA() {
        return getParseFile(KEY_IMAGE_A);
    }

    public ParseFile getImageB() {
        return getParseFile(KEY_IMAGE_B);
    }

    /**
     * Picks the image for the opposite slot: true (image A installed) returns imageB, and false
     * returns imageA.
     */
    public ParseFile getImage(boolean isImageAInstalled) {
        return isImageAInstalled ? getImageB() : getImageA();
    }

}
