/*
 * Event carrying one firmware-update status, where each Status constant is tied to a string
 * resource holding its user-facing message. Callers use isUpdateTerminated to tell ongoing steps
 * from final ones, and the event simply delegates that check to its Status.
 */
package com.misalio.model;

import android.support.annotation.StringRes;

import com.misalio.R;

public class OADStatusEvent {

    public enum Status {
        NO_CONNECTED_DEVICE(R.string.no_connected_device),
        CHECKING_FIRMWARE_VERSION(R.string.checking_firmware_version),
        ERROR_FETCHING_OAD_VERSION(R.string.unable_to_fetch_oad_version),
        DEVICE_IS_UP_TO_DATE(R.string.your_device_up_to_date),
        FETCHING_FIRMWARE_VERSION(R.string.fetching_firmware_version),
        ERROR_FETCHING_FIRMWARE_IMAGE(R.string.unable_to_retrieve_image),
        INSTALLING_UPDATES_ON_IMAGE_B(R.string.installing_updates_to_b),
        INSTALLING_UPDATES_ON_IMAGE_A(R.string.installing_updates_to_a),
        DEVICE_NOT_READY(R.string.device_not_ready),
        UPDATE_COMPLETE(R.string.update_complete),
        CONNECTION_LOST_DURING_UPGRADE(R.string.connection_lost_during_upgrade);

        @StringRes
        private final int message;

        Status(@StringRes int message) {
            this.message = message;
        }

        @StringRes public int getMessage() {
            return message;
        }

        /**
         * Only the checking, fetching and two installing statuses count as ongoing; every other
         * constant, whether an error, up-to-date, not-ready or complete, ends the update. A newly
         * added constant falls into the terminated branch unless it is listed among these cases.
         */
        public boolean isUpdateTerminated() {
            switch (this) {
                case CHECKING_FIRMWARE_VERSION:
                case FETCHING_FIRMWARE_VERSION:
                case INSTALLING_UPDATES_ON_IMAGE_A:
                case INSTALLING_UPDATES_ON_IMAGE_B:
                    return false;
                default:
                    return true;
            }
        }
    }

    private Status status;
    public OADStatusEvent(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isUpdateTerminated() {
        return status.isUpdateTerminated();
    }
}
