/*
 * Callbacks a main-screen presenter calls on its view. They cover user actions (nudge, invite,
 * settings and add-photo clicks), prerequisites such as Bluetooth being disabled and location
 * permission checks, and starting the service. They also carry device readings for heartbeats,
 * signal strength, battery capacity and connection state. The user's and the partner's profiles
 * are delivered separately, and the partner profile may be null.
 */
package com.misalio.presenters.contracts;

import android.support.annotation.Nullable;

import com.misalio.enums.HeartBeatSensorState;
import com.misalio.model.Profile;

public interface MainActivityPresenterContract extends BasePresenterContract {
    void onInvalidEvent();

    void onBluetoothDisabled();

    void onNudgeClicked();

    void onInviteClicked();

    void checkLocationPermissions();

    void startService();

    void onHeartBeatsSensorStateChanged(HeartBeatSensorState heartBeatSensorState);

    void onUserHeartBeatEvent(int heartBeat);

    void onPartnerHeartBeatEvent(int heartBeat);

    void onSettingsClicked();

    void onAddPhotoClicked();

    void onSignalStrengthEvent(float signalStrength);

    void onBatteryCapacityEvent(float batteryCapacity);

    void onUserConnectionStatusChanged(boolean isConnected);

    void onPartnerConnectionStatusChanged(boolean isConnected);

    void onUserProfileReceived(Profile myProfile);

    void onPartnerProfileReceived(@Nullable Profile partnerProfile);
}
