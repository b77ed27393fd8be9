/*
 * Event wrapper carrying one TriggerType request, such as START_HR or TOGGLE_CONNECTION_OFF, set
 * once in the constructor.
 */
package com.misalio.model;

public class TriggerEvent {

    public enum TriggerType {
        START_HR,
        STOP_HR,
        TRIGGER_PWR,
        TOGGLE_CONNECTION_ON,
        TOGGLE_CONNECTION_OFF
    }

    private TriggerType type;
    public TriggerEvent(TriggerType triggerType) {
        this.type = triggerType;
    }

    public TriggerType getTriggerType() {
        return type;
    }
}
