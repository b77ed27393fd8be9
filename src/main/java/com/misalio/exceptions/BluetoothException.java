/*
 * Checked exception that carries only a plain text message for Bluetooth failures.
 */
package com.misalio.exceptions;

public class BluetoothException extends Exception {
    public BluetoothException(String message) {
        super(message);
    }
}
