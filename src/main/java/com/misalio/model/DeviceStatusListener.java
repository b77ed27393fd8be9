package com.misalio.model;

/**
 * Interface used to handle changes of device status
 */
public interface DeviceStatusListener {
    /**
     * Method called when status changes
     *
     * @param newState target state of device
     */
    void onDeviceStatusChange(String newState);
}
