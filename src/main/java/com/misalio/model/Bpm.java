/*
 * Parse object of class BPM that stores a heart rate under "bpm" and a pointer to the owning
 * Profile under "owner".
 */
package com.misalio.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * This class represents Bpm object in parse.com
 */
@ParseClassName("BPM")
public class Bpm extends ParseObject {
    private static final String KEY_BPM = "bpm";
    private static final String KEY_OWNER = "owner";

    /**
     * The Parse SDK needs a public no-argument constructor so it can instantiate this subclass
     * when loading objects.
     */
    public Bpm() {
    }

    public Bpm(int heartRate, Profile owner) {
        setHeartRate(heartRate);
        setOwner(owner);
    }

    public int getHeartRate() {
        // Parse's getInt returns 0 when the key is absent.
        return getInt(KEY_BPM);
    }

    public void setHeartRate(int bpm) {
        put(KEY_BPM, bpm);
    }

    public Profile getOwner() {
        return (Profile) getParseObject(KEY_OWNER);
    }

    public void setOwner(Profile owner) {
        put(KEY_OWNER, owner);
    }

}
