/*
 * Finds a BLE device by its advertised name, connects to it, streams its heart-rate, battery and
 * signal-strength events to the app-wide RxBus, and runs an over-the-air firmware upgrade. Control
 * starts at scanForDevice. On a name match it builds one shared connection observable that every
 * later read, write and notification reuses. onDeviceConnected then reads the firmware version and
 * subscribes to notifications, and the notification set-up sends the start commands. The upgrade
 * needs that version first: checkForOADUpdate asks which image slot is installed, fetches the
 * other slot's image through ParseDataManager, and answers the device's block requests one 16-byte
 * block at a time. Connection and upgrade state are posted on RxBus, and disconnectTriggerSubject
 * ends the shared connection and the periodic writes.
 */
package com.misalio.service.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.exceptions.BluetoothException;
import com.misalio.model.ConnectionStatus;
import com.misalio.model.DeviceEvent;
import com.misalio.model.DeviceStatusListener;
import com.misalio.model.GattCacheRefreshOperation;
import com.misalio.model.OAD;
import com.misalio.model.OADProgress;
import com.misalio.model.OADStatusEvent;
import com.misalio.utils.HexString;
import com.misalio.utils.MisaLioConstants;
import com.misalio.utils.MisaLioUtils;
import com.misalio.utils.RxBus;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.internal.RxBleLog;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * One instance tracks at most one device at a time: rxBleDevice and connectionObservable are
 * replaced whenever a matching device is found.
 */
public class BluetoothManager {

    /**
     * Length of each window over which heart-rate and skin-contact events are collected and
     * reduced to one event by processHeartRateEmitter.
     */
    public static final int HEART_RATE_BUFFER_WINDOW_IN_SECONDS = 5;
    private static final int PWR_SAMPLE_PERIOD_IN_SECONDS = 10;
    /**
     * Seconds between RSSI reads; the first read comes one full period after the connection is
     * ready, because interval with a single argument waits a period before its first tick.
     */
    private static final int SIGNAL_STRENGTH_SAMPLE_PERIOD_IN_SECONDS = 10;
    /**
     * Period of the repeated battery-status write; the first write is sent at once.
     */
    private static final int POWER_SAMPLE_PERIOD_IN_SECONDS = 10;
    /**
     * Bytes of image data per block; block index n covers bytes 16n to 16n+15 of imageData, e.g.
     * block 3 covers bytes 48 to 63.
     */
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * Values expected at index 4 of an image-identify notification; either code selects the
     * installed slot, and any other value ends the check with ERROR_FETCHING_OAD_VERSION.
     */
    private static final int IMAGE_A_INSTALLED_CODE = 0x41;
    private static final int IMAGE_B_INSTALLED_CODE = 0x42;

    /**
     * Emitting on this ends the shared connection through takeUntil and also stops the periodic
     * battery writes; it is never completed, so it can fire again for a later connection.
     */
    private final PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    private RxBleClient rxBleClient;
    private Context appContext;
    private Subscription scanSubscription;
    private RxBleDevice rxBleDevice;
    /**
     * Built once per matched device; every read, write and notification in this class subscribes
     * to this same observable.
     */
    private Observable<RxBleConnection> connectionObservable;
    private Subscription hearRateEventSubscription;
    private Subscription powerEventSubscription;
    private Subscription signalStrengthSubscription;
    private ParseDataManager dataManager;
    private Handler toastHandler;
    private DeviceStatusListener statusListener;
    /**
     * Number of whole-percent steps already published as OADProgress; reset to 0 when an upgrade
     * ends.
     */
    private int oadUpdatePercentageCounter = 0;
    private String deviceFirmwareVersion;
    private Subscription imageBlockRequestSubscription;
    private Subscription writeSubscription;
    /**
     * Set from the identify notification; the new image goes to the other slot, so true means
     * image B is fetched and sent.
     */
    private boolean isImageAInstalled = true;
    /**
     * Set when an upgrade check starts and cleared in updateOADStatus when the status counts as
     * terminated.
     */
    public boolean isOADUpdateRunning = false;
    private Subscription imageIdentifyCharSubscription;
    /**
     * Firmware image being sent; null outside an upgrade, and a block request that arrives while
     * it is null is reported as a lost connection.
     */
    private byte[] imageData;
    /**
     * Local state that gates scanForDevice; it is kept by updateConnectionStatus, not read from
     * the device, which isConnected does instead.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.STOPPED;

    /**
     * The two logging calls are static, so they set the library's log level to ERROR and route its
     * messages through Timber for the whole process.
     */
    public BluetoothManager(Context appContext, DeviceStatusListener listener) {
        this.statusListener = listener;
        this.appContext = appContext;
        this.rxBleClient = RxBleClient.create(this.appContext);
        this.dataManager = ParseDataManager.getInstance();
        // Handler bound to the main looper so toasts can be shown from callbacks on any thread.
        toastHandler = new Handler(Looper.getMainLooper());

        RxBleClient.setLogLevel(RxBleLog.ERROR);
        RxBleLog.setLogger((priority, tag, msg) -> Timber.tag(tag).log(priority, msg));
    }

    /**
     * establishConnection(false) connects directly instead of waiting for auto-connect, takeUntil
     * closes the connection when disconnectTriggerSubject emits, and ConnectionSharingAdapter lets
     * every subscriber share one connection rather than each opening its own.
     */
    private Observable<RxBleConnection> prepareConnectionObservable() {
        return rxBleDevice
                .establishConnection(false)
                .takeUntil(disconnectTriggerSubject)
                .compose(new ConnectionSharingAdapter());
    }

    /**
     * Reads the device's live state, so it can be false while connectionStatus still says
     * CONNECTED or CONNECTING; the write and read paths check this first and do nothing when it is
     * false.
     */
    public boolean isConnected() {
        return this.rxBleDevice != null && this.rxBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;

    }

    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    public String getDeviceFirmwareVersion() {
        return this.deviceFirmwareVersion;
    }

    /**
     * A scan starts only from STOPPED; while SCANNING this just shows a toast again, and in any
     * other status it does nothing.
     */
    public void scanForDevice() {
        if (this.connectionStatus == ConnectionStatus.STOPPED) {
            // Low-latency mode with an empty filter reports every advertising device for all
            // matches; the name check happens in onDeviceFound.
            scanSubscription = (rxBleClient.scanBleDevices(new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build(), new ScanFilter.Builder().build()))
                    .doOnSubscribe(() -> {
                        showToastWithMessage(this.appContext.getString(R.string.searching_for_device));
                        updateSystemNotificationWithText(this.appContext.getString(R.string.searching_for_device));
                        // Status changes on subscription, before any result arrives, so a second
                        // call during the scan takes the SCANNING branch.
                        updateConnectionStatus(ConnectionStatus.SCANNING);
                    })
                    .subscribe(this::onDeviceFound,
                            this::onScanFailure

                    );
        } else if (this.connectionStatus == ConnectionStatus.SCANNING) {
            showToastWithMessage(this.appContext.getString(R.string.still_searching_for_device));
        }


    }

    /**
     * Called for every scan result; only a device with the exact expected name stops the scan and
     * starts a connection, while others are only logged.
     */
    private void onDeviceFound(ScanResult scanResult) {
        RxBleDevice bluetoothDevice = scanResult.getBleDevice();
        if (bluetoothDevice != null && "Pillow Talk".equals(bluetoothDevice.getName())) {
            rxBleDevice = bluetoothDevice;
            // Ending the scan here keeps later results from replacing rxBleDevice while the
            // connection is being made.
            scanSubscription.unsubscribe();
            // Rebuilt for each match because the observable is bound to this particular device.
            connectionObservable = prepareConnectionObservable();
            connectToDevice();
        }
        Timber.d("Device found, mac address: %s, device name: %s", bluetoothDevice.getMacAddress(), bluetoothDevice.getName());

    }

    /**
     * Only BleScanException gets a message and a status change; other throwables end the scan with
     * neither.
     */
    private void onScanFailure(Throwable throwable) {
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    /**
     * The first item arrives only after the GattCacheRefreshOperation queued on the new connection
     * emits, and that is what calls onDeviceConnected; any error, including a later disconnect,
     * goes to onConnectionFinished.
     */
    private void connectToDevice() {
        if (isConnected()) {
            Timber.d("Already connected!");
        } else {
            // Set before subscribing; when already connected the status is left as it is.
            updateConnectionStatus(ConnectionStatus.CONNECTING);
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.queue(new GattCacheRefreshOperation()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> {
                        showToastWithMessage(this.appContext.getString(R.string.connecting));
                        updateSystemNotificationWithText(this.appContext.getString(R.string.connecting));
                    })
                    .subscribe(nothing -> {
                        onDeviceConnected();
                    }, throwable -> {
                        onConnectionFinished(throwable);
                    });

        }
    }

    /**
     * Fixed command frames go to the write characteristic; like every write here, they are skipped
     * when isConnected is false.
     */
    public void sendStartHeartRateEventToDevice() {
        sendWriteEventToDevice("20020005f102000e452003");
    }

    /**
     * Also sent by disconnectFromDevice before the connection is closed.
     */
    public void sendStopHeartRateEventToDevice() {
        sendWriteEventToDevice("20020005f103003d742003");
    }

    /**
     * Repeats the battery request every POWER_SAMPLE_PERIOD_IN_SECONDS until the disconnect
     * trigger fires.
     */
    public void sendBatteryStatusEventToDevice() {
        sendPeriodicWriteEventToDevice("20020005f10400a4e32003", POWER_SAMPLE_PERIOD_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Needs deviceFirmwareVersion, which is set only after the read started in onDeviceConnected
     * succeeds; without it the check ends with DEVICE_NOT_READY.
     */
    private void checkFirmwareVersion() {
        if (deviceFirmwareVersion == null) {
            updateOADStatus(OADStatusEvent.Status.DEVICE_NOT_READY);
        } else {

            // The identify notification is subscribed before the enquiry below is written, so the
            // device's reply finds a listener.
            imageIdentifyCharSubscription = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid()))
                    .flatMap(bytesObservable -> bytesObservable)
                    .subscribe(data -> {
                        // Shorter notifications are ignored and the subscription keeps waiting;
                        // the first long enough reply ends it, so only one reply is handled.
                        if (data.length > 4) {
                            imageIdentifyCharSubscription.unsubscribe();

                            int installedImageCode = data[4];
                            if (installedImageCode == IMAGE_A_INSTALLED_CODE || installedImageCode == IMAGE_B_INSTALLED_CODE) {
                                // E.g. a reply whose byte 4 equals IMAGE_B_INSTALLED_CODE sets
                                // this false, so image A is fetched next.
                                isImageAInstalled = installedImageCode == IMAGE_A_INSTALLED_CODE;
                                // Latest firmware info is fetched on the io scheduler and handled
                                // on the main thread; a fetch error reports
                                // ERROR_FETCHING_OAD_VERSION.
                                ParseDataManager
                                        .getInstance()
                                        .fetchLatestFirmwareInfo()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(this::onLatestFirmwareInfoFetch, throwable -> {
                                            updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_OAD_VERSION);
                                        });
                            } else {
                                updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_OAD_VERSION);
                            }
                        }
                    }, throwable -> {
                        updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_OAD_VERSION);
                    });

            // Enquiry writes run after the listener above is in place.
            sendImageInstallationEnquiry();

        }
    }

    /**
     * Exact string comparison: any difference from the remote version, not only an older one,
     * starts an upgrade.
     */
    private void onLatestFirmwareInfoFetch(OAD newOAD) {
        String remoteFirmwareVersion = newOAD.getFirmwareVersion();
        boolean isFirmwareUpToDate = deviceFirmwareVersion.equals(remoteFirmwareVersion);
        if (isFirmwareUpToDate) {
            updateOADStatus(OADStatusEvent.Status.DEVICE_IS_UP_TO_DATE);
        } else {
            // Picks the image for the slot that is not installed.
            ParseFile imageParseFile = isImageAInstalled ? newOAD.getImageB() : newOAD.getImageA();
            updateOADStatus(OADStatusEvent.Status.FETCHING_FIRMWARE_VERSION);
            // Download runs in the background and reports to onFirmwareImageFetched with either
            // the bytes or an exception.
            imageParseFile.getDataInBackground(this::onFirmwareImageFetched);
        }


    }

    /**
     * Keeps the image for the block-request handler and sends its header to the identify
     * characteristic; a failed download ends the upgrade with ERROR_FETCHING_FIRMWARE_IMAGE.
     */
    void onFirmwareImageFetched(byte[] bytes, ParseException e) {
        if (e == null) {
            imageData = bytes;
            // Header is the eight bytes at offsets 4 through 11; copyOfRange needs at least 4
            // bytes and zero-pads the header if the image is shorter than 12.
            byte[] initialBytes = Arrays.copyOfRange(imageData, 4, 12);
            Timber.d("Initial bytes to be sent %s", HexString.bytesToHexString(initialBytes));
            if (isImageAInstalled) {
                updateOADStatus(OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_B);
            } else {
                updateOADStatus(OADStatusEvent.Status.INSTALLING_UPDATES_ON_IMAGE_A);
            }
            sendFirmwareData(initialBytes);
        } else {
            updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_FIRMWARE_IMAGE);
        }
    }



    /**
     * The block-request listener is registered first and the header written last, so each request
     * the device sends after the header is answered.
     */
    private void sendFirmwareData(byte[] initialBytes) {
        imageBlockRequestSubscription = connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(MisaLioConstants.PILLOW_TALK_OAD_BLOCK_REQUEST_CHAR.getUuid()))
                .flatMap(bytesObservable -> bytesObservable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {

                    // Block index is the first two bytes read as a little-endian signed short,
                    // e.g. {0x05, 0x01} gives 261; indices above 0x7FFF read as negative and are
                    // rejected below.
                    short requestedBlock = data.length < 2 ? -1 : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
                    // A short notification, a cleared image or an index outside the image ends the
                    // upgrade with CONNECTION_LOST_DURING_UPGRADE.
                    if (data.length < 2 || imageData == null || requestedBlock < 0
                            || requestedBlock * OAD_BLOCK_SIZE >= imageData.length) {
                        updateOADStatus(OADStatusEvent.Status.CONNECTION_LOST_DURING_UPGRADE);
                    } else {
                        // E.g. block 261 copies bytes 4176 to 4191; the short is widened to int
                        // before multiplying, so the product cannot overflow.
                        int startLocationToCopy = requestedBlock * OAD_BLOCK_SIZE;
                        int endLocationToCopy = startLocationToCopy + OAD_BLOCK_SIZE;
                        byte lowBlock = (byte) (requestedBlock & 0xff);
                        byte highBlock = (byte) ((requestedBlock >> 8) & 0xff);
                        // For a partial last block copyOfRange pads with zeros up to 16 bytes, so
                        // every reply is 18 bytes long.
                        byte[] copiedData = Arrays.copyOfRange(imageData, startLocationToCopy, endLocationToCopy);
                        // Block index (little-endian) followed by the block data
                        byte[] bytesToBeSend = new byte[]{lowBlock, highBlock};
                        bytesToBeSend = Arrays.copyOf(bytesToBeSend, bytesToBeSend.length + copiedData.length);
                        System.arraycopy(copiedData, 0, bytesToBeSend, 2, copiedData.length);
                        Timber.d("lowBlock %d highBlock %d", lowBlock, highBlock);
                        // Integer count of whole blocks, e.g. a 1024-byte image gives 64.
                        int totalBlocks = (imageData.length / OAD_BLOCK_SIZE);
                        // After the increment this is the number of blocks sent, so block 63 of a
                        // 64-block image yields progress 1.0.
                        requestedBlock++;
                        float progress = (float) requestedBlock / totalBlocks;
                        onOADUpdateProgress(progress);

                        byte[] responseBytes = bytesToBeSend;
                        Timber.d("Update block %d with progress %f",requestedBlock,progress);
                        // Each reply is its own one-shot write; first() ends it after one result,
                        // and a failure ends the upgrade.
                        connectionObservable
                                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_OAD_BLOCK_REQUEST_CHAR.getUuid(), responseBytes))
                                .observeOn(AndroidSchedulers.mainThread())
                                .first()
                                .subscribe(
                                        value -> {

                                            Timber.d("message %s", HexString.bytesToHexString(value));

                                        }
                                        , throwable -> {
                                            updateOADStatus(OADStatusEvent.Status.CONNECTION_LOST_DURING_UPGRADE);
                                        });
                        // Completion is reported as soon as the final block's write is issued,
                        // without waiting for that write to finish.
                        if (requestedBlock == (totalBlocks)) {
                            updateOADStatus(OADStatusEvent.Status.UPDATE_COMPLETE);

                        }

                    }

                }, throwable -> {
                    updateOADStatus(OADStatusEvent.Status.CONNECTION_LOST_DURING_UPGRADE);

                });


        // Header write that makes the device start requesting blocks; a failure reports
        // DEVICE_NOT_READY.
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid(), initialBytes))
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .subscribe(
                        value -> {

                            Timber.d("Success sending initial OAD data");
                        }
                        , throwable -> {
                            updateOADStatus(OADStatusEvent.Status.DEVICE_NOT_READY);
                        });
    }

    /**
     * Publishes at most one OADProgress per call, and only when progress passes the next whole
     * percent, e.g. with the counter at 4 a progress of 0.051 gives 5.1 >= 5, so the counter
     * becomes 5 and one event is sent.
     */
    private void onOADUpdateProgress(float progress) {
        if ((oadUpdatePercentageCounter+1)<= progress*100) {
            oadUpdatePercentageCounter++;
            RxBus.getInstance().send(new OADProgress(progress, isImageAInstalled));
        }

    }


    /**
     * Hex string is turned into bytes when the write runs; the toast is shown after each
     * successful write.
     */
    private void sendWriteEventToDevice(String myMessage) {
        if (isConnected()) {

            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_WRITE_UUID.getUuid(), HexString.hexStringToBytes(myMessage)))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    (nothing) -> {
                        showToastWithMessage(this.appContext.getString(R.string.connected_takes_time));
                    }
                    , this::onWriteFailure);

        }
    }

    /**
     * interval(0, ...) fires at once and then every period; switchMap subscribes to the shared
     * connection on each tick, and takeUntil stops the loop on disconnect. The subscription is not
     * kept, so only the trigger or an error ends it.
     */
    private void sendPeriodicWriteEventToDevice(String myPeriodicMessage, int time, TimeUnit timeUnit) {
        if (isConnected()) {
            Observable
                    .interval(0, time, timeUnit)
                    .switchMap(aLong -> connectionObservable)
                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_WRITE_UUID.getUuid(), HexString.hexStringToBytes(myPeriodicMessage)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(disconnectTriggerSubject)
                    .subscribe(onNext -> {
                            }
                            , this::onWriteFailure);

        }
    }

    /**
     * Result arrives later, so deviceFirmwareVersion stays null until this read succeeds; a
     * failure sets STOPPED.
     */
    private void sendReadFirmwareEventToDevice() {
        if (isConnected()) {
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(MisaLioConstants.PILLOW_TALK_FIRMWARE_UUID.getUuid()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onFirmwareVersionReceived, this::onFirmwareReadFailure);
        }
    }

    /**
     * Subscribes to the read characteristic's notifications once to learn that set-up succeeded
     * and once more for each event stream, all on the shared connection.
     */
    private void setupBTNotificationReceiver() {
        if (isConnected()) {
            // first() keeps only the set-up result, so notificationHasBeenSetUp runs once and the
            // start commands are sent once.
            connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(MisaLioConstants.PILLOW_TALK_READ_UUID.getUuid()))
                    .first()
                    .subscribe(this::notificationHasBeenSetUp, this::onNotificationSetupFailure);

            // Notification bytes become hex strings, which the MisaLioUtils checks classify and
            // parse into events.
            Observable<String> event = connectionObservable
                    .flatMap(rxBleConnection -> rxBleConnection.setupNotification(MisaLioConstants.PILLOW_TALK_READ_UUID.getUuid()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(bytesObservable -> bytesObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(HexString::bytesToHexString);

            // Battery events are posted one by one as they arrive.
            powerEventSubscription = event
                    .filter(MisaLioUtils::isBatteryEvent)
                    .map(MisaLioUtils::extractDeviceEventFromDataString)
                    .subscribe(this::onNotificationReceived, this::onNotificationSetupFailure);

            // Heart-rate and skin-contact events are collected in windows of
            // HEART_RATE_BUFFER_WINDOW_IN_SECONDS, and each window becomes one event.
            hearRateEventSubscription = event
                    .filter(data -> MisaLioUtils.isSkinNotTouchingEvent(data) || MisaLioUtils.isHeartRateEvent(data))
                    .map(MisaLioUtils::extractDeviceEventFromDataString)
                    .buffer(HEART_RATE_BUFFER_WINDOW_IN_SECONDS, TimeUnit.SECONDS)
                    .map(list -> processHeartRateEmitter(list))
                    .subscribe(this::onHeartRateEvent, this::onNotificationSetupFailure);

            // RSSI is read every period while the connection lives, each value wrapped as a
            // connection event; a read error is handled as the connection ending.
            signalStrengthSubscription = connectionObservable
                    .flatMap(rxBleConnection -> Observable
                            .interval(SIGNAL_STRENGTH_SAMPLE_PERIOD_IN_SECONDS, TimeUnit.SECONDS)
                            .flatMap(sequence -> rxBleConnection.readRssi()))
                    .map(DeviceEvent::createConnectionEvent)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onNotificationReceived, this::onConnectionFinished);

        }
    }

    /**
     * Reduces one window to one event: the integer average of positive heart-rate readings if any,
     * otherwise a skin-not-touching event if one was seen, otherwise an invalid event. E.g.
     * readings 60, 71 and 0 average the first two to 65.5, truncated to 65; an empty window gives
     * an invalid event.
     */
    private DeviceEvent processHeartRateEmitter(List<DeviceEvent> list) {
        DeviceEvent result;
        if (list == null) {
            result = DeviceEvent.createInvalidEvent();
        } else {
            float heartRateSum = 0;
            int heartRateEventsCount = 0;
            boolean hadSkinNotTouchingEvent = false;

            for (DeviceEvent event : list) {
                // only positive heart rate readings are averaged
                if (event.type == DeviceEvent.DeviceEventType.HEART_RATE && event.value > 0) {

                    heartRateSum += event.value;
                    heartRateEventsCount++;
                } else if (!hadSkinNotTouchingEvent && event.type ==DeviceEvent.DeviceEventType.SKIN_NOT_TOUCHING) {
                    hadSkinNotTouchingEvent = true;
                }
            }

            if (heartRateEventsCount > 0) {
                result = DeviceEvent.createHeartRateEvent((int) (heartRateSum / heartRateEventsCount));
            } else if (hadSkinNotTouchingEvent) {
                result = DeviceEvent.createSkinNotTouchingEvent();
            } else {
                result = DeviceEvent.createInvalidEvent();
            }

        }

        return result;
    }


    /**
     * Stop is written before start, then periodic battery requests begin; each write returns at
     * once, so they are issued in this order on the shared connection.
     */
    private void notificationHasBeenSetUp(Observable observable) {
        Timber.d("BT Notification has been set up!");

        this.updateSystemNotificationWithText(this.appContext.getString(R.string.connected));

        sendStopHeartRateEventToDevice();
        sendStartHeartRateEventToDevice();
        sendBatteryStatusEventToDevice();

    }

    /**
     * Decodes the bytes with the platform default charset; this exact string is later compared
     * with the remote firmware version.
     */
    private void onFirmwareVersionReceived(byte[] bytes) {
        String firmwareVersion = new String(bytes);
        Timber.d("Device firmware revision: " + firmwareVersion);
        deviceFirmwareVersion = firmwareVersion;
    }

    /**
     * Only positive heart-rate averages are uploaded through ParseDataManager, while every event,
     * invalid or skin-not-touching included, still goes to RxBus.
     */
    private void onHeartRateEvent(DeviceEvent deviceEvent) {
        if (deviceEvent.type == DeviceEvent.DeviceEventType.HEART_RATE && deviceEvent.value > 0) {
            this.dataManager.sendUserBpm(deviceEvent.value);
        }
        this.onNotificationReceived(deviceEvent);
    }

    private void onNotificationReceived(DeviceEvent deviceEvent) {
        Timber.d("Latest event emitted:" + deviceEvent);
        RxBus.getInstance().send(deviceEvent);


    }

    /**
     * Shared error handler for the notification streams; any failure sets STOPPED and is reported
     * to Crashlytics.
     */
    private void onNotificationSetupFailure(Throwable throwable) {
        Timber.d("Failed to setup BT Notifications: %s", throwable);
        Crashlytics.logException(throwable);
        updateConnectionStatus(ConnectionStatus.STOPPED);
    }

    /**
     * Also the error handler for the periodic battery writes, so one failed write sets STOPPED.
     */
    private void onWriteFailure(Throwable error) {
        Timber.d("Failed to send write command! : %s", error);
        Crashlytics.logException(error);
        updateConnectionStatus(ConnectionStatus.STOPPED);
    }

    /**
     * Firmware read failures are logged and set STOPPED but are not sent to Crashlytics.
     */
    private void onFirmwareReadFailure(Throwable error) {
        Timber.d("Failed to read firmware version! : %s", error);
        updateConnectionStatus(ConnectionStatus.STOPPED);
    }

    /**
     * Runs when the connection's first item arrives, so isConnected is true for the firmware read
     * and notification set-up that follow.
     */
    private void onDeviceConnected() {
        Timber.d("Connected to device!");
        updateConnectionStatus(ConnectionStatus.CONNECTED);
        sendReadFirmwareEventToDevice();
        setupBTNotificationReceiver();
    }

    /**
     * Takes Object so it can serve as the error handler of both the connection and the RSSI
     * stream; the argument is not used.
     */
    private void onConnectionFinished(Object throwable) {
        Timber.d("Connection Closed to device");

        showToastWithMessage(this.appContext.getString(R.string.not_connected));
        updateSystemNotificationWithText(this.appContext.getString(R.string.not_connected));
        updateConnectionStatus(ConnectionStatus.STOPPED);


    }

    /**
     * Maps each scan failure reason to a user message; undocumented throttle and unknown codes
     * share one message, and cannot-start or any unlisted reason takes the default.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        final String text;
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = this.appContext.getString(R.string.error_bt_not_available);
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                text = this.appContext.getString(R.string.error_reenable_bluetooth);
                break;

            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = this.appContext.getString(R.string.error_enable_loc_permissions);
                break;

            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = this.appContext.getString(R.string.error_enable_loc_services);
                break;

            case BleScanException.SCAN_FAILED_ALREADY_STARTED:
                text = this.appContext.getString(R.string.error_scan_already_started);
                break;

            case BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                text = this.appContext.getString(R.string.error_failed_register_scan);
                break;

            case BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED:
                text = this.appContext.getString(R.string.error_scan_not_supported);
                break;

            case BleScanException.SCAN_FAILED_INTERNAL_ERROR:
                text = this.appContext.getString(R.string.error_scan_internal_error);
                break;

            case BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                text = this.appContext.getString(R.string.error_too_many_scans);
                break;

            case BleScanException.UNDOCUMENTED_SCAN_THROTTLE:
                text = this.appContext.getString(R.string.error_unknown_scan_error);
                break;

            case BleScanException.UNKNOWN_ERROR_CODE:
                text = this.appContext.getString(R.string.error_unknown_scan_error);
                break;

            case BleScanException.BLUETOOTH_CANNOT_START:
            default:
                text = this.appContext.getString(R.string.error_unable_to_start_scanning);
                break;
        }
        // Back to STOPPED so a later scanForDevice call can start a new scan.
        updateConnectionStatus(ConnectionStatus.STOPPED);
        showToastWithMessage(text);
        Timber.tag("EXCEPTION").w(bleScanException, text);
        Crashlytics.logException(new BluetoothException(text));


    }


    /**
     * With no listener the text is dropped.
     */
    private void updateSystemNotificationWithText(String updatableString) {
        if (this.statusListener != null) {
            this.statusListener.onDeviceStatusChange(updatableString);
        }
    }

    /**
     * Posting to the main looper lets this be called from scan and BLE callbacks off the main
     * thread.
     */
    private void showToastWithMessage(String message) {

        toastHandler.post(() -> Toast.makeText(this.appContext, message, Toast.LENGTH_SHORT).show())
        ;


    }

    /**
     * Every call is posted on RxBus, even when the status does not change.
     */
    private void updateConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        RxBus.getInstance().send(this.connectionStatus);
    }

    /**
     * The stop command is issued while still connected, since sendWriteEventToDevice does nothing
     * once isConnected is false; the trigger then ends the connection and the periodic writes.
     */
    public void disconnectFromDevice() {
        sendStopHeartRateEventToDevice();
        disconnectTriggerSubject.onNext(null);


        // Each check skips streams never created or already ended, so calling this twice is
        // harmless.
        if (hearRateEventSubscription != null && !hearRateEventSubscription.isUnsubscribed()) {
            hearRateEventSubscription.unsubscribe();
            hearRateEventSubscription = null;
        }

        if (powerEventSubscription != null && !powerEventSubscription.isUnsubscribed()) {
            powerEventSubscription.unsubscribe();
            powerEventSubscription = null;
        }

        if (signalStrengthSubscription != null && !signalStrengthSubscription.isUnsubscribed()) {
            signalStrengthSubscription.unsubscribe();
            signalStrengthSubscription = null;
        }
        updateConnectionStatus(ConnectionStatus.STOPPED);
    }

    /**
     * Marks the upgrade as running before checking the connection; NO_CONNECTED_DEVICE passes
     * through updateOADStatus like every other status.
     */
    public void checkForOADUpdate() {

        isOADUpdateRunning = true;
        if (!isConnected()) {
            updateOADStatus(OADStatusEvent.Status.NO_CONNECTED_DEVICE);
        } else {
            updateOADStatus(OADStatusEvent.Status.CHECKING_FIRMWARE_VERSION);
            checkFirmwareVersion();
        }

    }



    /**
     * Writes 0x00 and, only after that succeeds, 0x01 to the identify characteristic; the reply
     * comes on the notification set up in checkFirmwareVersion, and either failure reports
     * ERROR_FETCHING_OAD_VERSION.
     */
    private void sendImageInstallationEnquiry() {
        connectionObservable
                .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid(), new byte[]{0x00}))
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .subscribe(
                        value -> {
                            Timber.d("Success sending 0 byte data");
                            connectionObservable
                                    .flatMap(rxBleConnection -> rxBleConnection.writeCharacteristic(MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid(), new byte[]{0x01}))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .first()
                                    .subscribe(
                                            receivedData -> {

                                                Timber.d("Success sending 1 byte data");
                                            }
                                            , throwable -> {
                                                updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_OAD_VERSION);
                                            });
                        }
                        , throwable -> {
                            updateOADStatus(OADStatusEvent.Status.ERROR_FETCHING_OAD_VERSION);
                        });
    }


    /**
     * Statuses that OADStatusEvent marks as terminated discard the image, reset progress and stop
     * both OAD listeners before the status is posted; other statuses are only posted.
     */
    public void updateOADStatus(OADStatusEvent.Status status) {
        OADStatusEvent oadUpdateStatus = new OADStatusEvent(status);
        if (oadUpdateStatus.isUpdateTerminated()) {
            imageData = null;
            oadUpdatePercentageCounter = 0;
            if (imageBlockRequestSubscription != null) {
                imageBlockRequestSubscription.unsubscribe();
                imageBlockRequestSubscription = null;
            }
            if (imageIdentifyCharSubscription != null) {
                imageIdentifyCharSubscription.unsubscribe();
                imageIdentifyCharSubscription = null;
            }
            isOADUpdateRunning = false;
        }
        RxBus.getInstance().send(oadUpdateStatus);
    }
}
