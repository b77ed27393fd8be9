/*
 * Builds its collaborators in onCreate. It then listens on RxBus for TriggerEvents on the main
 * thread and records a last-online time on an io thread every five seconds. onStartCommand handles
 * the start and stop actions. The in-memory flag shouldStayDisconnectedFromDevice, set by the
 * connection toggle events, keeps a later start request from scanning. Teardown runs in onDestroy:
 * the interval, the foreground state, the device link, the heartbeat manager, the receiver and the
 * bus subscription.
 */
package com.misalio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.misalio.ParseDataManager;
import com.misalio.model.ConnectionStatus;
import com.misalio.model.DeviceStatusListener;
import com.misalio.model.HeartbeatManager;
import com.misalio.model.NotificationActionListener;
import com.misalio.model.NotificationHandler;
import com.misalio.model.TriggerEvent;
import com.misalio.service.bluetooth.BluetoothManager;
import com.misalio.utils.MisaLioConstants;
import com.misalio.utils.RxBus;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Long-running service that owns the Bluetooth link, the heartbeat manager and the status
 * notification. It also relays TriggerEvents from the bus to the device. Bound clients reach it
 * through MisaLioBinder.
 */
public class MisaLioService extends Service implements NotificationActionListener, DeviceStatusListener {

    /**
     * One binder instance is returned to every client. Its getService hands back this service
     * object, so clients call the public methods below directly.
     */
    private final IBinder misaLioBinder = new MisaLioBinder();

    private BluetoothManager bluetoothManager;

    private HeartbeatManager heartbeatManager;

    private NotificationHandler notificationHandler;

    private ParseDataManager dataManager;
    private Subscription uiEventSubscription;
    private Subscription updateTimeSubscription;
    /**
     * Lives only in memory, so a newly created service instance starts with it false again.
     */
    private boolean shouldStayDisconnectedFromDevice = false;

    /**
     * Always sends START_FOREGROUND_ACTION, which makes onStartCommand scan when no device is
     * connected and the user has not turned the connection off.
     */
    public static void start(Context context) {
        Intent startIntent = new Intent(context, MisaLioService.class);
        startIntent.setAction(MisaLioConstants.START_FOREGROUND_ACTION);
        context.startService(startIntent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MisaLioService.class));
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler must exist before the receiver registration below. The Bluetooth manager
        // gets this service as its DeviceStatusListener, so its status texts come back through
        // onDeviceStatusChange.
        notificationHandler = new NotificationHandler(getApplicationContext(), this);
        heartbeatManager = new HeartbeatManager(getApplicationContext());
        bluetoothManager = new BluetoothManager(getApplicationContext(), this);
        dataManager = ParseDataManager.getInstance();

        registerReceiver(notificationHandler.getNotificationBroadcastReceiver(),
                notificationHandler.getBroadcastIntentFilter());

        uiEventSubscription = RxBus.getInstance()
                .toObserverable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event instanceof TriggerEvent)
                .map(event -> (TriggerEvent) event)
                .subscribe(this::respondToUiEvents, Timber::e);

        // The first tick fires immediately, then one every five seconds, so a minute of running
        // gives 13 updates. Failures are passed to onUpdateLastOnlineFailed, which only logs them.
        updateTimeSubscription = Observable.interval(0, 5, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                    // Update last online status.

                    dataManager.updateLastOnline();
                }, this::onUpdateLastOnlineFailed);

        // Timber's tag applies to the following log call only.
        Timber.tag("MisaLio Service");
        Timber.d("onCreate called");
    }

    private void respondToUiEvents(TriggerEvent triggerEvent) {

        switch (triggerEvent.getTriggerType()) {

            case START_HR:
                bluetoothManager.sendStartHeartRateEventToDevice();
                break;

            case STOP_HR:
                bluetoothManager.sendStopHeartRateEventToDevice();
                break;

            case TRIGGER_PWR:
                bluetoothManager.sendBatteryStatusEventToDevice();
                break;

            // Clears the stay-disconnected flag and scans only if no device is connected.
            case TOGGLE_CONNECTION_ON:
                shouldStayDisconnectedFromDevice=false;
                if (!bluetoothManager.isConnected())
                    bluetoothManager.scanForDevice();
                break;

            case TOGGLE_CONNECTION_OFF:
                // The flag outlives this event, so later START_FOREGROUND_ACTION intents skip
                // scanning until TOGGLE_CONNECTION_ON arrives.
                shouldStayDisconnectedFromDevice = true;
                if (bluetoothManager.isConnected())
                    bluetoothManager.disconnectFromDevice();
                break;

            default:
                break;

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system passes a null intent, so nothing happens until a
        // new start request arrives.
        if (intent != null) {
            if (MisaLioConstants.START_FOREGROUND_ACTION.equals(intent.getAction())) {
                Timber.d("Received Start Foreground Service Intent ");
                // When already connected, neither startForeground nor a scan happens.
                if (!bluetoothManager.isConnected()){
                    // startForeground requires the notification id to be non-zero.
                    startForeground(NotificationHandler.NOTIFICATION_ID,
                            notificationHandler.prepareNotificationBuilder().build());
                    if (!shouldStayDisconnectedFromDevice) {
                        bluetoothManager.scanForDevice();
                    }
                }else {
                    Timber.d("We're already connected to the device, skip scan.");
                }
            } else if (MisaLioConstants.STOP_FOREGROUND_ACTION.equals(intent.getAction())) {
                Timber.d("Received Stop Foreground Intent");
                onStopAction();
            }
        }
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return misaLioBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy called");
        // This subscription is cancelled here, while the bus subscription is cancelled in
        // destroyResources.
        updateTimeSubscription.unsubscribe();
        stopForeground(true);
        destroyResources();
    }

    @Override
    public void onStopAction() {
        // Reached from a notification action and from STOP_FOREGROUND_ACTION; onDestroy then
        // performs the cleanup.
        stopSelf();
    }

    @Override
    public void onDeviceStatusChange(String statusText) {
        // Status texts from the Bluetooth manager replace the notification's text.
        notificationHandler.showNotificationWithText(statusText);
    }

    public void setDevelopmentMode(final boolean enabled) {
        // Passes the flag to the heartbeat manager's setShouldListenToSelf.
        heartbeatManager.setShouldListenToSelf(enabled);
    }

    public boolean isBluetoothDeviceConnected() {
        return bluetoothManager.isConnected();
    }

    public String getBluetoothDeviceFirmwareVersion() {
        return bluetoothManager.getDeviceFirmwareVersion();
    }

    public ConnectionStatus getBluetoothDeviceConnectionStatus() {
        return bluetoothManager.getConnectionStatus();
    }

    private void destroyResources() {
        // Disconnects before disposing the heartbeat manager. The receiver unregistered here is
        // the one registered in onCreate, so this runs once per service instance.
        bluetoothManager.disconnectFromDevice();
        heartbeatManager.dispose();
        unregisterReceiver(notificationHandler.getNotificationBroadcastReceiver());
        uiEventSubscription.unsubscribe();
    }

    public class MisaLioBinder extends Binder {
        public MisaLioService getService() {
            return MisaLioService.this;
        }
    }

    private void onUpdateLastOnlineFailed(Throwable throwable) {
        // Errors are logged at debug level only.
        Timber.d(throwable);
    }
}
