/*
 * Stages of the sensor connection, in order from scanning through connected to stopped.
 */
package com.misalio.model;

public enum ConnectionStatus {
    SCANNING, CONNECTING, CONNECTED, STOPPED
}
