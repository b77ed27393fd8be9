/*
 * Parse-backed profile holding a display name, share code, photo, developer-mode flag, last-online
 * time, a pointer to the current Partnership and the owning User. Setters return this so calls can
 * be chained. The share code is derived from the object id, so generateCode needs an id to be
 * assigned first: it calls toUpperCase on getObjectId(), which would throw on null.
 * getProfilePicture turns the stored photo into a URL or null.
 */
package com.misalio.model;

import android.support.annotation.NonNull;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

import io.reactivex.annotations.Nullable;

import java.util.Date;

@ParseClassName("Profile")
public class Profile extends ParseObject {

    public Profile() {

    }

    public Profile(User parseUser) {
        put(KEY_USER, parseUser);
    }

    private static final String KEY_NAME = "name";
    public static final String KEY_CODE = "code";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_DEVELOPMENT_MODE = "isDevModeOn";
    public static final String KEY_PARTNERSHIP = "partnership";
    private static final String KEY_PARTNER = "partner";
    public static final String KEY_USER = "user";
    private static final String KEY_PROPOSAL = "proposal";
    private static final String KEY_LAST_ONLINE = "lastOnlineAt";

    public String getName() {
        return getString(KEY_NAME);
    }

    public Profile setName(String name) {
        put(KEY_NAME, name);
        return this;
    }

    public String getCode() {
        return getString(KEY_CODE);
    }

    /**
     * Private, so the code can only be set through generateCode; the value is upper-cased again
     * here.
     */
    private Profile setCode(String code) {
        put(KEY_CODE, code.toUpperCase());
        return this;
    }

    /**
     * Example: an object id of "aB3x" becomes the code "AB3X", and the second upper-casing in
     * setCode changes nothing.
     */
    public Profile generateCode() {
        return setCode(getObjectId().toUpperCase());
    }

    public ParseFile getPhoto() {
        return getParseFile(KEY_PHOTO);
    }

    public Profile setPhoto(ParseFile photo) {
        put(KEY_PHOTO, photo);
        return this;
    }

    public Profile setDevelopmentMode(boolean developmentMode) {
        put(KEY_DEVELOPMENT_MODE, developmentMode);
        return this;
    }

    public boolean isDevelopmentMode() {
        return getBoolean(KEY_DEVELOPMENT_MODE);
    }

    public Partnership getPartnership() {
        return (Partnership) getParseObject(KEY_PARTNERSHIP);
    }

    /**
     * Removes the key rather than storing null, so getPartnership returns null afterwards.
     */
    public Profile removePartnership() {
        remove(KEY_PARTNERSHIP);
        return this;
    }

    public Profile setPartnership(@NonNull Partnership partnership) {
        put(KEY_PARTNERSHIP, partnership);
        return this;
    }

    public Date getLastOnline() {
        return getDate(KEY_LAST_ONLINE);
    }

    public Profile setLastOnline(Date date) {
        put(KEY_LAST_ONLINE, date);
        return this;
    }

    @Nullable
    public String getProfilePicture() {
        // Null when no photo file is stored; otherwise it is the file's URL.
        return getPhoto() != null ? getPhoto().getUrl() : null;
    }
}
