/*
 * A stand-in for the "Pillow Talk" heart-rate sensor device, played through Robolectric's
 * Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice,
 * ShadowBluetoothGatt). No real device exists on this machine: this class answers the app's
 * scan, connection, GATT reads, writes, notifications, RSSI reads and firmware update the way the
 * device does, so that BluetoothManager and RxAndroidBle run unchanged on top of it.
 * Test code only (compiled from stubs/device with the tests).
 */
package com.misalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.misalio.utils.MisaLioConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * The sensor device stand-in.
 *
 * <h3>What it does</h3>
 * <ul>
 * <li>Advertising: {@link #advertise()} hands one scan result for a device named
 * {@value #DEVICE_NAME} to every scan running on the adapter's BluetoothLeScanner (the ScanCallbacks
 * that ShadowBluetoothLeScanner recorded), on the main looper as Android does. The shadow itself
 * only replays results stored before a scan starts, so results for a scan already running must be
 * handed over like this. {@link #startAdvertising(long)} repeats it while no connection is up.</li>
 * <li>Connection: a connection interceptor on the device's ShadowBluetoothDevice sees each
 * connectGatt. It puts the device's services on the new gatt (ShadowBluetoothGatt
 * addDiscoverableService), allows notifications on its notify characteristics, sets its RSSI, puts
 * its own callback between the shadow and the app's callback (to see the app's writes and
 * client-config writes), then reports the connection from the device's thread
 * (ShadowBluetoothGatt.notifyConnection).</li>
 * <li>GATT: the UUIDs named in {@link MisaLioConstants}: service 0000fff0 with the write
 * characteristic (write) and the read characteristic (notify, 0x2902); Device Information 180a
 * with the firmware revision (read: {@link #setFirmwareVersion(String)}); TI OAD service f000ffc0
 * with image identify and block request (write and notify, 0x2902 each). ShadowBluetoothGatt
 * answers discoverServices, reads, writes, descriptor writes and readRemoteRssi itself,
 * synchronously.</li>
 * <li>Commands on the write characteristic, frames as in MisaLioUtils: 2002, two length bytes
 * (payload + 2), payload, CRC-16/XMODEM over length and payload, 2003. Payload F1 02 starts the
 * heart rate (an A2 reading every {@link #setHeartRateIntervalMillis(long)} ms, or A5 without skin
 * contact), F1 03 stops it, F1 04 gets an A4 power-level frame. Frames with a wrong start, end,
 * length or CRC are recorded and ignored.</li>
 * <li>Notifications go out only while the app has enabled them (its 0x2902 write), as on the
 * device; each goes through the gatt's callback (onCharacteristicChanged with the value, whose
 * default calls the two-argument form that RxAndroidBle 1.7 overrides) on a twin characteristic
 * object with the same UUID and instance id, so a value the app is writing to the same
 * characteristic at that moment is never overwritten.</li>
 * <li>Firmware update (TI OAD): a one-byte write of 0x01 to image identify (the enquiry is 0x00
 * then 0x01) gets an 8-byte identify notification: version (LE, bit 0 set for image B), length in
 * 4-byte words (LE), user id = four times the running image's code (0x41 'A' or 0x42 'B'), so
 * byte 4 names the running image. An 8-byte write to image identify is the new image's header
 * (image bytes 4..11): version (2), length in 4-byte words (2, LE), user id (4), as the Parse
 * stand-in's generated images carry it. The number of 16-byte blocks is
 * ceil(words * 4 / 16) unless {@link #setOadBlockCount(Integer)} fixes it. The device then asks
 * for block 0 on block request (notification: 2-byte LE index) and for each next block as each
 * 18-byte write (2-byte LE index + 16 data bytes) arrives, until the last one.
 * {@link #getReceivedImageData()} returns the data bytes received, in block order.</li>
 * <li>{@link #dropConnection()} makes the device end the link (ShadowBluetoothGatt
 * notifyDisconnection). A link the app closes (RxAndroidBle closes the gatt without a disconnect
 * callback when BluetoothManager reports no connected devices) is noticed within 100 ms.</li>
 * </ul>
 *
 * <h3>Threads</h3>
 * The device runs on its own thread, like the Bluetooth stack's binder threads: connection reports,
 * notifications and its answers to writes come from there; RxAndroidBle answers on its own threads
 * and BluetoothManager moves much of its work to the main looper. Tests therefore wait on a
 * condition with {@link #await(BooleanSupplier, long)}, which idles the main looper while polling.
 * Use one instance per test; {@link #close()} stops its thread.
 */
public final class SensorDeviceStandIn implements AutoCloseable {

    public static final String DEVICE_NAME = "Pillow Talk";
    public static final String DEFAULT_ADDRESS = "B0:B4:48:C9:5A:01";

    public static final UUID SENSOR_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_UUID = MisaLioConstants.PILLOW_TALK_WRITE_UUID.getUuid();
    public static final UUID READ_UUID = MisaLioConstants.PILLOW_TALK_READ_UUID.getUuid();
    public static final UUID FIRMWARE_UUID = MisaLioConstants.PILLOW_TALK_FIRMWARE_UUID.getUuid();
    public static final UUID IMAGE_IDENTIFY_UUID = MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid();
    public static final UUID BLOCK_REQUEST_UUID = MisaLioConstants.PILLOW_TALK_OAD_BLOCK_REQUEST_CHAR.getUuid();

    /** Command codes (second payload byte after F1). */
    public static final int COMMAND_START_HEART_RATE = 0x02;
    public static final int COMMAND_STOP_HEART_RATE = 0x03;
    public static final int COMMAND_BATTERY = 0x04;
    /** Event type codes (first payload byte). */
    public static final int EVENT_HEART_RATE = 0xA2;
    public static final int EVENT_POWER_LEVEL = 0xA4;
    public static final int EVENT_SKIN_NOT_TOUCHING = 0xA5;

    public static final int IMAGE_A = 0x41;
    public static final int IMAGE_B = 0x42;
    public static final int OAD_BLOCK_SIZE = 16;

    private static final int GATT_ERROR_133 = 133;
    private static final long LINK_WATCH_PERIOD_MS = 100;
    private static final long CALL_TIMEOUT_MS = 10_000;

    private final String address;
    private final BluetoothDevice device;
    private final ScheduledExecutorService deviceThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread deviceThreadRef;

    // Settings (read on the device thread).
    private volatile int heartRate = 72;
    private volatile long heartRateIntervalMillis = 1000;
    private volatile boolean skinContact = true;
    private volatile int batteryLevel = 90;
    private volatile int rssi = -60;
    private volatile String firmwareVersion = "1.0.0";
    private volatile int runningImage = IMAGE_A;
    private volatile Integer oadBlockCountOverride;
    private volatile boolean refuseConnections;
    private volatile long connectDelayMillis = 50;

    // State, touched on the device thread (and by the callbacks, under this lock).
    private Link link;
    private int connectCount;
    private ScheduledFuture<?> heartRateTask;
    private ScheduledFuture<?> advertisingTask;
    private final List<String> receivedCommands = new CopyOnWriteArrayList<>();
    private final List<String> sentFrames = new CopyOnWriteArrayList<>();
    private final List<Throwable> deviceErrors = new CopyOnWriteArrayList<>();

    // Firmware update state.
    private byte[] oadHeader;
    private int oadExpectedBlocks;
    private final TreeMap<Integer, byte[]> oadBlocks = new TreeMap<>();
    private final List<Integer> oadRequestedBlocks = new ArrayList<>();
    private boolean oadComplete;
    private int identifyEnquiries;

    /** A device at {@link #DEFAULT_ADDRESS}. Create it inside the Robolectric test. */
    public SensorDeviceStandIn() {
        this(DEFAULT_ADDRESS);
    }

    public SensorDeviceStandIn(String address) {
        this.address = address;
        // The adapter caches remote devices by address, and RxAndroidBle asks it for the device of
        // each scan result: both get this same object, and so this same shadow.
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(DEVICE_NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        this.deviceThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "sensor-device-stand-in");
            thread.setDaemon(true);
            deviceThreadRef = thread;
            return thread;
        });
        deviceThread.scheduleWithFixedDelay(guard(this::watchLink), LINK_WATCH_PERIOD_MS,
                LINK_WATCH_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------------------------------
    // Host preparation and waiting (test helpers)
    // ---------------------------------------------------------------------------------------

    /**
     * Puts the Robolectric host in the state RxAndroidBle needs to scan: Bluetooth adapter on,
     * location and Bluetooth permissions granted, location on (GPS and network providers).
     */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ShadowLocationManager location =
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Polls the condition every 20 ms, idling the main looper before each check, until it holds
     * or the timeout passes. Call it on the test (main) thread. Returns the last result.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------

    /** The bpm of the readings sent while heart rate runs (0..255). Default 72. */
    public SensorDeviceStandIn setHeartRate(int bpm) {
        this.heartRate = bpm & 0xff;
        return this;
    }

    /** Time between readings while heart rate runs (also the delay of the first). Default 1000 ms. */
    public SensorDeviceStandIn setHeartRateIntervalMillis(long millis) {
        this.heartRateIntervalMillis = millis;
        if (isHeartRateRunning()) {
            onDevice(() -> {
                startHeartRate();
                return null;
            });
        }
        return this;
    }

    /** Without skin contact the running heart rate sends A5 (skin not touching) instead of A2. */
    public SensorDeviceStandIn setSkinContact(boolean touching) {
        this.skinContact = touching;
        return this;
    }

    /** The level (percent, 0..255) the battery command answers with. Default 90. */
    public SensorDeviceStandIn setBatteryLevel(int percent) {
        this.batteryLevel = percent & 0xff;
        return this;
    }

    /** The signal strength readRemoteRssi answers with, in dBm. Default -60. */
    public SensorDeviceStandIn setRssi(int dbm) {
        this.rssi = dbm;
        Link current = currentLink();
        if (current != null) {
            current.shadow.setRssi(dbm);
        }
        return this;
    }

    /** The firmware revision string (characteristic 2a26). Default "1.0.0". */
    public SensorDeviceStandIn setFirmwareVersion(String version) {
        this.firmwareVersion = version;
        Link current = currentLink();
        if (current != null) {
            current.firmware.setValue(version.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    /** The running image named in the identify reply: {@link #IMAGE_A} (default) or {@link #IMAGE_B}, or any other code. */
    public SensorDeviceStandIn setRunningImage(int imageCode) {
        this.runningImage = imageCode & 0xff;
        return this;
    }

    /** Fixes the number of blocks the device asks for; null (default) takes it from the header. */
    public SensorDeviceStandIn setOadBlockCount(Integer blocks) {
        this.oadBlockCountOverride = blocks;
        return this;
    }

    /** When set, each connection attempt is answered with a failure (status 133, disconnected). */
    public SensorDeviceStandIn setRefuseConnections(boolean refuse) {
        this.refuseConnections = refuse;
        return this;
    }

    /** Delay between connectGatt and the device's connection report. Default 50 ms. */
    public SensorDeviceStandIn setConnectDelayMillis(long millis) {
        this.connectDelayMillis = millis;
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Advertising
    // ---------------------------------------------------------------------------------------

    /**
     * Advertises once: posts a scan result (name {@value #DEVICE_NAME}, this address, the RSSI
     * setting, flags, service 0xFFF0 and the name in its scan record) to the main looper for
     * every running scan whose filters match it. No filters (null or an empty list) match, as on
     * Android; RxAndroidBle 1.7 passes one native filter built from BluetoothManager's empty
     * ScanFilter, which matches. Returns the number of scans it went to; the app sees the result
     * once the main looper is idled.
     */
    public int advertise() {
        Integer delivered = onDevice(this::advertiseNow);
        return delivered == null ? 0 : delivered;
    }

    /** Advertises every periodMillis while no connection is up, until {@link #stopAdvertising()}. */
    public synchronized SensorDeviceStandIn startAdvertising(long periodMillis) {
        stopAdvertising();
        advertisingTask = deviceThread.scheduleWithFixedDelay(guard(() -> {
            if (currentLink() == null) {
                advertiseNow();
            }
        }), 0, periodMillis, TimeUnit.MILLISECONDS);
        return this;
    }

    public synchronized SensorDeviceStandIn stopAdvertising() {
        if (advertisingTask != null) {
            advertisingTask.cancel(false);
            advertisingTask = null;
        }
        return this;
    }

    private int advertiseNow() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), rssi,
                SystemClock.elapsedRealtimeNanos());
        int delivered = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : activeScans(shadowScanner)) {
            ScanCallback callback = scan.scanCallback();
            List<ScanFilter> filters = scan.scanFilters();
            if (callback == null) {
                continue;
            }
            // As the Android stack does: no filters (null or empty) match every advertiser.
            // (ShadowBluetoothLeScanner's own replay treats an empty list as matching nothing.)
            boolean matches = filters == null || filters.isEmpty();
            if (!matches) {
                for (ScanFilter filter : filters) {
                    if (filter.matches(result)) {
                        matches = true;
                        break;
                    }
                }
            }
            if (matches) {
                mainHandler.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
                delivered++;
            }
        }
        return delivered;
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans(ShadowBluetoothLeScanner scanner) {
        // RxAndroidBle starts and stops scans on its own thread while this one reads them.
        for (int attempt = 0; ; attempt++) {
            try {
                return new ArrayList<>(scanner.getActiveScans());
            } catch (ConcurrentModificationException e) {
                if (attempt > 10) {
                    throw e;
                }
            }
        }
    }

    private byte[] advertisingData() {
        byte[] name = DEVICE_NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);                 // flags: LE general, no BR/EDR
        out.write(0x03);
        out.write(0x03);                                                  // complete 16-bit service UUIDs
        out.write(0xF0);
        out.write(0xFF);                                                  // 0xFFF0
        out.write(name.length + 1);
        out.write(0x09);                                                  // complete local name
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Link
    // ---------------------------------------------------------------------------------------

    /** The device's Bluetooth address. */
    public String getAddress() {
        return address;
    }

    /** The framework object the app connects to. */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /** True while a connection is up (reported and neither dropped nor closed by the app). */
    public boolean isConnected() {
        Link current = currentLink();
        return current != null && current.up && !current.shadow.isClosed();
    }

    /** How many times the app called connectGatt on this device. */
    public synchronized int getConnectCount() {
        return connectCount;
    }

    /** The gatt of the current connection, or null. */
    public BluetoothGatt getGatt() {
        Link current = currentLink();
        return current == null ? null : current.gatt;
    }

    /**
     * The device ends the connection (out of range, switched off): the app's gatt callback gets
     * onConnectionStateChange(GATT_SUCCESS, STATE_DISCONNECTED). Returns whether a link was up.
     */
    public boolean dropConnection() {
        Boolean dropped = onDevice(() -> {
            Link current = currentLink();
            if (current == null) {
                return false;
            }
            if (current.up && !current.shadow.isClosed()) {
                current.shadow.notifyDisconnection(address);
            }
            linkDown(current);
            return true;
        });
        return Boolean.TRUE.equals(dropped);
    }

    private synchronized Link currentLink() {
        return link;
    }

    /** Runs inside connectGatt, on RxAndroidBle's thread, before the gatt reaches the app. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link newLink = buildGattTable(new Link(gatt, shadow, shadow.getGattCallback()));
        shadow.setGattCallback(new DeviceSideCallback(newLink));
        for (BluetoothGattService service : newLink.services) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic notifying : newLink.notifyCharacteristics) {
            shadow.allowCharacteristicNotification(notifying);
        }
        shadow.setRssi(rssi);
        Link previous;
        synchronized (this) {
            previous = link;
            link = newLink;
            connectCount++;
        }
        if (previous != null) {
            linkDown(previous);
        }
        deviceThread.schedule(guard(() -> reportConnection(newLink)), connectDelayMillis, TimeUnit.MILLISECONDS);
    }

    private void reportConnection(Link newLink) {
        if (currentLink() != newLink || newLink.shadow.isClosed()) {
            return;
        }
        if (refuseConnections) {
            linkDown(newLink);
            newLink.shadow.getGattCallback()
                    .onConnectionStateChange(newLink.gatt, GATT_ERROR_133, BluetoothProfile.STATE_DISCONNECTED);
        } else {
            // Calls onConnectionStateChange(GATT_SUCCESS, STATE_CONNECTED) through DeviceSideCallback.
            newLink.shadow.notifyConnection(address);
        }
    }

    private void watchLink() {
        Link current = currentLink();
        if (current != null && current.shadow.isClosed()) {
            linkDown(current);
        }
    }

    private void linkDown(Link down) {
        synchronized (this) {
            if (link == down) {
                link = null;
            }
            down.up = false;
            down.notifying.clear();
            stopHeartRate();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Heart rate, battery, skin: what the device reports
    // ---------------------------------------------------------------------------------------

    /** Whether heart rate is running (started by command 02, until 03 or the link ends). */
    public synchronized boolean isHeartRateRunning() {
        return heartRateTask != null;
    }

    /** Sends one heart-rate reading (A2) now. Returns whether it went out (link up, notifications on). */
    public boolean reportHeartRate(int bpm) {
        return sendEvent(EVENT_HEART_RATE, bpm);
    }

    /** Sends one skin-not-touching frame (A5, value 00) now. */
    public boolean reportSkinNotTouching() {
        return sendEvent(EVENT_SKIN_NOT_TOUCHING, 0);
    }

    /** Sends one power-level frame (A4) now, with the given percent. */
    public boolean reportBatteryLevel(int percent) {
        return sendEvent(EVENT_POWER_LEVEL, percent);
    }

    private boolean sendEvent(int type, int value) {
        Boolean sent = onDevice(() -> notifyEvent(type, value));
        return Boolean.TRUE.equals(sent);
    }

    private synchronized void startHeartRate() {
        stopHeartRate();
        long interval = Math.max(1, heartRateIntervalMillis);
        heartRateTask = deviceThread.scheduleAtFixedRate(guard(() -> {
            if (skinContact) {
                notifyEvent(EVENT_HEART_RATE, heartRate);
            } else {
                notifyEvent(EVENT_SKIN_NOT_TOUCHING, 0);
            }
        }), interval, interval, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopHeartRate() {
        if (heartRateTask != null) {
            heartRateTask.cancel(false);
            heartRateTask = null;
        }
    }

    private boolean notifyEvent(int type, int value) {
        byte[] frame = frame((byte) type, (byte) value);
        boolean sent = notifyCharacteristic(READ_UUID, frame);
        if (sent) {
            sentFrames.add(toHex(frame));
        }
        return sent;
    }

    /** On the device thread: one notification, if the link is up and the app enabled them. */
    private boolean notifyCharacteristic(UUID uuid, byte[] value) {
        Link current = currentLink();
        if (current == null || !current.up || current.shadow.isClosed() || !current.notifying.contains(uuid)) {
            return false;
        }
        BluetoothGattCharacteristic twin = current.twins.get(uuid);
        twin.setValue(value.clone());
        BluetoothGattCallback callback = current.shadow.getGattCallback();
        // As BluetoothGatt does on API 33+: the value is set, then the three-argument callback.
        callback.onCharacteristicChanged(current.gatt, twin, value.clone());
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Writes from the app
    // ---------------------------------------------------------------------------------------

    /** Every frame the app wrote to the write characteristic, as upper-case hex, in order. */
    public List<String> getReceivedCommands() {
        return new ArrayList<>(receivedCommands);
    }

    /** How many valid command frames with this code (e.g. {@link #COMMAND_START_HEART_RATE}) arrived. */
    public int getCommandCount(int commandCode) {
        int count = 0;
        for (String hex : receivedCommands) {
            byte[] payload = parseFrame(fromHex(hex));
            if (payload != null && payload.length >= 2 && (payload[0] & 0xff) == 0xF1
                    && (payload[1] & 0xff) == commandCode) {
                count++;
            }
        }
        return count;
    }

    /** Every event frame the device has notified on the read characteristic, as upper-case hex. */
    public List<String> getSentFrames() {
        return new ArrayList<>(sentFrames);
    }

    /** Exceptions thrown on the device thread (they are caught there so the device keeps running). */
    public List<Throwable> getDeviceErrors() {
        return new ArrayList<>(deviceErrors);
    }

    private void onWrite(Link from, UUID uuid, byte[] value) {
        if (currentLink() != from) {
            return;
        }
        if (WRITE_UUID.equals(uuid)) {
            onCommandFrame(value);
        } else if (IMAGE_IDENTIFY_UUID.equals(uuid)) {
            onImageIdentifyWrite(value);
        } else if (BLOCK_REQUEST_UUID.equals(uuid)) {
            onImageBlockWrite(value);
        }
    }

    private void onCommandFrame(byte[] frame) {
        receivedCommands.add(toHex(frame));
        byte[] payload = parseFrame(frame);
        if (payload == null || payload.length < 2 || (payload[0] & 0xff) != 0xF1) {
            return;
        }
        switch (payload[1] & 0xff) {
            case COMMAND_START_HEART_RATE:
                startHeartRate();
                break;
            case COMMAND_STOP_HEART_RATE:
                stopHeartRate();
                break;
            case COMMAND_BATTERY:
                notifyEvent(EVENT_POWER_LEVEL, batteryLevel);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Firmware update (TI OAD)
    // ---------------------------------------------------------------------------------------

    /** How many identify enquiries (one-byte 0x01 writes to image identify) were answered. */
    public synchronized int getIdentifyEnquiryCount() {
        return identifyEnquiries;
    }

    /** The 8-byte header of the last update (image bytes 4..11), or null before one. */
    public synchronized byte[] getOadHeader() {
        return oadHeader == null ? null : oadHeader.clone();
    }

    /** The image id in the header (its byte 4, e.g. 0x42 'B'), or -1 before one. */
    public synchronized int getOadHeaderImage() {
        return oadHeader == null ? -1 : oadHeader[4] & 0xff;
    }

    /** Blocks the current or last update needs (from the header or {@link #setOadBlockCount}). */
    public synchronized int getOadExpectedBlockCount() {
        return oadExpectedBlocks;
    }

    /** Block indexes the device asked for, in order. */
    public synchronized List<Integer> getOadRequestedBlocks() {
        return new ArrayList<>(oadRequestedBlocks);
    }

    /** Distinct blocks received. */
    public synchronized int getOadReceivedBlockCount() {
        return oadBlocks.size();
    }

    /** True once every block 0..expected-1 has arrived. */
    public synchronized boolean isOadComplete() {
        return oadComplete;
    }

    /** The data bytes received (16 per block, without the index), in block order. */
    public synchronized byte[] getReceivedImageData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : oadBlocks.values()) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    private void onImageIdentifyWrite(byte[] value) {
        if (value.length == 1) {
            if (value[0] == 0x01) {
                synchronized (this) {
                    identifyEnquiries++;
                }
                notifyCharacteristic(IMAGE_IDENTIFY_UUID, identifyReply());
            }
        } else if (value.length == 8) {
            int blocks;
            synchronized (this) {
                oadHeader = value.clone();
                int words = (value[2] & 0xff) | ((value[3] & 0xff) << 8);
                Integer override = oadBlockCountOverride;
                blocks = override != null ? override : (words * 4 + OAD_BLOCK_SIZE - 1) / OAD_BLOCK_SIZE;
                oadExpectedBlocks = blocks;
                oadBlocks.clear();
                oadRequestedBlocks.clear();
                oadComplete = false;
            }
            if (blocks > 0) {
                requestBlock(0);
            }
        }
    }

    /** The running image's identify reply: version, length in words, user id (4 x image code). */
    private byte[] identifyReply() {
        int image = runningImage;
        int version = (1 << 1) | (image == IMAGE_B ? 1 : 0);
        int words = 0x0100;
        return new byte[]{
                (byte) version, (byte) (version >> 8),
                (byte) words, (byte) (words >> 8),
                (byte) image, (byte) image, (byte) image, (byte) image};
    }

    private void onImageBlockWrite(byte[] value) {
        if (value.length != 2 + OAD_BLOCK_SIZE) {
            return;
        }
        int index = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
        int next;
        synchronized (this) {
            if (oadHeader == null || oadComplete) {
                return;
            }
            byte[] data = new byte[OAD_BLOCK_SIZE];
            System.arraycopy(value, 2, data, 0, OAD_BLOCK_SIZE);
            oadBlocks.put(index, data);
            next = index + 1;
            if (next >= oadExpectedBlocks) {
                oadComplete = oadBlocks.size() >= oadExpectedBlocks
                        && oadBlocks.firstKey() == 0 && oadBlocks.lastKey() == oadExpectedBlocks - 1;
                return;
            }
        }
        requestBlock(next);
    }

    private void requestBlock(int index) {
        synchronized (this) {
            oadRequestedBlocks.add(index);
        }
        notifyCharacteristic(BLOCK_REQUEST_UUID, new byte[]{(byte) index, (byte) (index >> 8)});
    }

    // ---------------------------------------------------------------------------------------
    // Frames
    // ---------------------------------------------------------------------------------------

    /** A device frame around the payload: 2002, length (payload + 2), payload, CRC, 2003. */
    public static byte[] frame(byte... payload) {
        int length = payload.length + 2;
        byte[] out = new byte[payload.length + 8];
        out[0] = 0x20;
        out[1] = 0x02;
        out[2] = (byte) (length >> 8);
        out[3] = (byte) length;
        System.arraycopy(payload, 0, out, 4, payload.length);
        int crc = crc16Xmodem(out, 2, payload.length + 2);
        out[4 + payload.length] = (byte) (crc >> 8);
        out[5 + payload.length] = (byte) crc;
        out[6 + payload.length] = 0x20;
        out[7 + payload.length] = 0x03;
        return out;
    }

    /** An event frame as upper-case hex, e.g. eventFrameHex(0xA2, 72) is 20020004A2486E102003. */
    public static String eventFrameHex(int type, int value) {
        return toHex(frame((byte) type, (byte) value));
    }

    /** The payload of a well-formed frame, or null (wrong start, end, length or CRC). */
    public static byte[] parseFrame(byte[] frame) {
        if (frame == null || frame.length < 8 || frame[0] != 0x20 || frame[1] != 0x02
                || frame[frame.length - 2] != 0x20 || frame[frame.length - 1] != 0x03) {
            return null;
        }
        int length = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        int payloadLength = length - 2;
        if (payloadLength < 0 || frame.length != payloadLength + 8) {
            return null;
        }
        int crc = ((frame[4 + payloadLength] & 0xff) << 8) | (frame[5 + payloadLength] & 0xff);
        if (crc != crc16Xmodem(frame, 2, payloadLength + 2)) {
            return null;
        }
        byte[] payload = new byte[payloadLength];
        System.arraycopy(frame, 4, payload, 0, payloadLength);
        return payload;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial 0, not reflected, no final xor. */
    public static int crc16Xmodem(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // ---------------------------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------------------------

    /** Stops the device's thread (no callbacks to the app after this). The link is left as it is. */
    @Override
    public void close() {
        synchronized (this) {
            stopAdvertising();
            stopHeartRate();
        }
        deviceThread.shutdownNow();
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                deviceErrors.add(t);
            }
        };
    }

    /** Runs the call on the device thread and waits for it (the device thread never waits on the caller). */
    private <T> T onDevice(Callable<T> call) {
        if (deviceThread.isShutdown()) {
            return null;
        }
        if (Thread.currentThread() == deviceThreadRef) {
            try {
                return call.call();
            } catch (Exception e) {
                deviceErrors.add(e);
                throw new IllegalStateException("sensor device stand-in failed", e);
            }
        }
        try {
            return deviceThread.submit(call).get(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            deviceErrors.add(e.getCause());
            throw new IllegalStateException("sensor device stand-in failed", e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("sensor device stand-in did not answer", e);
        }
    }

    /** One connection: the gatt the app got, its shadow, the app's callback and the device's GATT table. */
    private static final class Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback appCallback;
        final List<BluetoothGattService> services = new ArrayList<>();
        final List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();
        final Map<UUID, BluetoothGattCharacteristic> twins = new HashMap<>();
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
        BluetoothGattCharacteristic firmware;
        volatile boolean up;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback appCallback) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.appCallback = appCallback;
        }
    }

    private Link buildGattTable(Link newLink) {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        BluetoothGattService sensor = new BluetoothGattService(SENSOR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sensor.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID, writable,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        sensor.addCharacteristic(notifying(newLink, SENSOR_SERVICE_UUID, READ_UUID, notify, BluetoothGattCharacteristic.PERMISSION_READ));

        BluetoothGattService info = new BluetoothGattService(DEVICE_INFORMATION_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        newLink.firmware = new BluetoothGattCharacteristic(FIRMWARE_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        newLink.firmware.setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
        info.addCharacteristic(newLink.firmware);

        BluetoothGattService oad = new BluetoothGattService(OAD_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int oadPermissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        oad.addCharacteristic(notifying(newLink, OAD_SERVICE_UUID, IMAGE_IDENTIFY_UUID, writable | notify, oadPermissions));
        oad.addCharacteristic(notifying(newLink, OAD_SERVICE_UUID, BLOCK_REQUEST_UUID, writable | notify, oadPermissions));

        Collections.addAll(newLink.services, sensor, info, oad);
        return newLink;
    }

    /** A notify characteristic with its 0x2902 client config, and its twin for sending notifications. */
    private static BluetoothGattCharacteristic notifying(Link newLink, UUID serviceUuid, UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        newLink.notifyCharacteristics.add(characteristic);

        BluetoothGattService twinService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic twin = new BluetoothGattCharacteristic(uuid, properties, permissions);
        twinService.addCharacteristic(twin);
        newLink.twins.put(uuid, twin);
        return characteristic;
    }

    /**
     * Sits between ShadowBluetoothGatt and the app's (RxAndroidBle's) callback: passes every call
     * on unchanged, and lets the device see the app's writes, client-config writes and the
     * connection state.
     */
    private final class DeviceSideCallback extends BluetoothGattCallback {
        private final Link owner;
        private final BluetoothGattCallback app;

        DeviceSideCallback(Link owner) {
            this.owner = owner;
            this.app = owner.appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                owner.up = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkDown(owner);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS && !deviceThread.isShutdown()) {
                deviceThread.execute(guard(() -> onWrite(owner, uuid, value)));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CHARACTERISTIC_CONFIG_UUID.equals(descriptor.getUuid())
                    && descriptor.getCharacteristic() != null) {
                byte[] value = descriptor.getValue();
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                if (value != null && value.length > 0 && (value[0] & 0x03) != 0) {
                    owner.notifying.add(characteristic);
                } else {
                    owner.notifying.remove(characteristic);
                }
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }

        @Override
        public void onSubrateChange(BluetoothGatt gatt, int subrateFactor, int peripheralLatency,
                                    int contNum, int timeout, int status) {
            app.onSubrateChange(gatt, subrateFactor, peripheralLatency, contNum, timeout, status);
        }
    }
}
