/*
 * Message that either wraps a Bpm reading or, when built with stop set to true, tells consumers to
 * stop. Events built from a boolean carry a null Bpm.
 */
package com.misalio.model;

public class BpmEvent {
    private Bpm bpm;
    private boolean stop;

    private BpmEvent() {
    }

    public BpmEvent(boolean stop) {
        this.stop = stop;
    }

    public BpmEvent(Bpm bpm) {
        this.bpm = bpm;
        this.stop = false;
    }

    public Bpm getBpm() {
        return bpm;
    }

    public boolean shouldStop() {
        return stop;
    }
}
