/*
 * Value object pairing a progress value with whether image A is the installed slot; both are set
 * only in the constructor and have no setters.
 */
package com.misalio.model;

public class OADProgress {

    private float progress;
    private boolean isImageAInstalled;

    public OADProgress(float progress, boolean isImageAInstalled) {
        this.progress = progress;
        this.isImageAInstalled = isImageAInstalled;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isImageAInstalled() {
        return isImageAInstalled;
    }
}
