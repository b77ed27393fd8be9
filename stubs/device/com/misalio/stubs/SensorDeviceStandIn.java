/*
 * A stand-in for the "Pillow Talk" heart-rate sensor device, played through Robolectric's
 * Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice,
 * ShadowBluetoothGatt). No real device exists on this machine: this class answers the app's
 * scan, connection, GATT reads, writes, notifications, RSSI reads and firmware update the way the
 * device does, so that BluetoothManager and RxAndroidBle run unchanged on top of it.
 * Test code only (compiled from stubs/device with the tests).
 */
package com.misalio.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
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
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Advertises as "Pillow Talk" to running scans while not connected; the app's disconnect or close
 * of the gatt ends the connection. A connectGatt gets its GATT table (sensor service fff0:
 * commands fff1, events fff2; firmware revision 2a26; OAD f000ffc0: image identify ffc1, block
 * request ffc2); it notifies only what the app enabled (0x2902).
 * Frames as in MisaLioUtils (2002, length, payload, CRC-16/XMODEM, 2003): F1 02 / F1 03 start /
 * stop heart rate (readings: {@link #reportHeartRate}), F1 04 is answered with an A4 frame.
 * OAD: the enquiry 0x01 gets the running image's identify (at first image A's, byte 4 'A'); the
 * 8-byte header (image bytes 4..11, words at 2..3) starts block requests (2-byte LE index), each
 * next one as a block write arrives, until the last; then it runs the image received. It acts on
 * each write 30 ms after it arrives, on its own thread.
 * Create it in the test after {@link #prepareHost()}; {@link #close()} stops it.
 */
public final class SensorDeviceStandIn implements AutoCloseable {

    public static final int BATTERY_LEVEL = 90;
    public static final int RSSI = -60;

    private static final String ADDRESS = "B0:B4:48:C9:5A:01";
    private static final String NAME = "Pillow Talk";
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = MisaLioConstants.PILLOW_TALK_WRITE_UUID.getUuid();
    private static final UUID READ = MisaLioConstants.PILLOW_TALK_READ_UUID.getUuid();
    private static final UUID IDENTIFY = MisaLioConstants.PILLOW_TALK_OAD_IMAGE_IDENTIFY_CHAR.getUuid();
    private static final UUID BLOCK = MisaLioConstants.PILLOW_TALK_OAD_BLOCK_REQUEST_CHAR.getUuid();
    private static final int BLOCK_SIZE = 16;

    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "sensor-device-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private volatile String firmwareVersion = "1.0.0";
    private volatile Link link;
    private volatile boolean heartRateRunning;
    private volatile byte[] oadHeader;
    private volatile byte[] runningImage = {2, 0, 0, 1, 0x41, 0x41, 0x41, 0x41};
    private int oadBlocks;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Queue<byte[]> blockRequestOverrides = new ConcurrentLinkedQueue<>();
    private volatile boolean failBlockWrites;

    public SensorDeviceStandIn() {
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        thread.scheduleWithFixedDelay(guard(() -> {
            Link current = link;
            if (current != null && current.shadow.isClosed()) {
                end(current);
            }
            if (link == null) {
                advertise();
            }
        }), 0, 200, MILLISECONDS);
    }

    /** Bluetooth on, location on, permissions granted: what scanning needs. */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The firmware revision the next connection reads. Default "1.0.0". */
    public SensorDeviceStandIn setFirmwareVersion(String version) {
        firmwareVersion = version;
        return this;
    }

    /** Raw payloads the device sends, one each, instead of its next block requests. */
    public SensorDeviceStandIn overrideNextBlockRequests(byte[]... requests) {
        Collections.addAll(blockRequestOverrides, requests);
        return this;
    }

    /** From now on the device answers each block write with GATT_FAILURE and acts on none. */
    public SensorDeviceStandIn failBlockWrites() {
        failBlockWrites = true;
        return this;
    }

    public boolean isHeartRateRunning() {
        return heartRateRunning;
    }

    /** While heart rate runs, sends one A2 frame per reading now; whether all went out. */
    public boolean reportHeartRate(int... bpms) {
        return onDevice(() -> {
            boolean sent = heartRateRunning;
            for (int bpm : bpms) {
                sent = sent && notify(READ, frame(0xA2, bpm));
            }
            return sent;
        });
    }

    /** While heart rate runs, sends one skin-not-touching frame (A5 00) now; whether it went out. */
    public boolean reportSkinNotTouching() {
        return onDevice(() -> heartRateRunning && notify(READ, frame(0xA5, 0)));
    }

    /** The last update's header (8 bytes), or null. */
    public byte[] getOadHeader() {
        return oadHeader;
    }

    /** The data of the block writes since the last header (16 bytes a block). */
    public byte[] getReceivedImageData() {
        return received.toByteArray();
    }

    /** Stops the device's thread; fails if anything failed on it. */
    @Override
    public void close() {
        thread.shutdownNow();
        if (!errors.isEmpty()) {
            throw new AssertionError("sensor device stand-in failed", errors.get(0));
        }
    }

    private void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Flags (LE general discoverable) and the complete local name.
        byte[] record = ("\2\1\6\14\11" + NAME).getBytes(StandardCharsets.ISO_8859_1);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), RSSI,
                SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans(scanner)) {
            // No filters (null or empty) match every advertiser.
            if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                main.post(() -> {
                    // A scan stopped in the meantime gets nothing.
                    if (scans(scanner).stream().anyMatch(s -> s.scanCallback() == scan.scanCallback())) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans(ShadowBluetoothLeScanner scanner) {
        while (true) {
            try {
                return new ArrayList<>(scanner.getActiveScans());
            } catch (ConcurrentModificationException e) {
                // RxAndroidBle started or stopped a scan meanwhile: read again.
            }
        }
    }

    /** Runs inside connectGatt, before the gatt reaches the app. */
    private void onConnectGatt(BluetoothGatt gatt) {
        Link newLink = new Link(gatt);
        link = newLink;
        thread.schedule(guard(() -> {
            if (link == newLink) {
                newLink.shadow.notifyConnection(ADDRESS);
            }
        }), 50, MILLISECONDS);
    }

    private void onWrite(Link from, UUID uuid, byte[] value) {
        if (link != from) {
            return;
        }
        if (WRITE.equals(uuid)) {
            if (Arrays.equals(value, frame(0xF1, 2, 0)) || Arrays.equals(value, frame(0xF1, 3, 0))) {
                heartRateRunning = value[5] == 2;
            } else if (Arrays.equals(value, frame(0xF1, 4, 0))) {
                notify(READ, frame(0xA4, BATTERY_LEVEL));
            }
        } else if (IDENTIFY.equals(uuid) && value.length == 1 && value[0] == 1) {
            notify(IDENTIFY, runningImage.clone());
        } else if (IDENTIFY.equals(uuid) && value.length == 8) {
            oadHeader = value.clone();
            int words = (value[2] & 0xff) | ((value[3] & 0xff) << 8);
            oadBlocks = (words * 4 + BLOCK_SIZE - 1) / BLOCK_SIZE;
            received.reset();
            requestBlock(0);
        } else if (BLOCK.equals(uuid) && value.length == 2 + BLOCK_SIZE && oadHeader != null) {
            int index = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
            received.write(value, 2, BLOCK_SIZE);
            if (index + 1 < oadBlocks) {
                requestBlock(index + 1);
            } else {
                runningImage = oadHeader;
            }
        }
    }

    /** The connection is over: the device stops its heart rate and advertises again. */
    private void end(Link ended) {
        if (link == ended) {
            link = null;
            heartRateRunning = false;
        }
    }

    private void requestBlock(int index) {
        byte[] override = blockRequestOverrides.poll();
        notify(BLOCK, override != null ? override : new byte[]{(byte) index, (byte) (index >> 8)});
    }

    /** One notification, if the link is up and the app enabled them. */
    private boolean notify(UUID uuid, byte[] value) {
        Link current = link;
        if (current == null || !current.notifying.contains(uuid)) {
            return false;
        }
        // A twin of the characteristic, so a value the app is writing to it is left alone.
        BluetoothGattCharacteristic twin = current.twins.get(uuid);
        twin.setValue(value.clone());
        current.app.onCharacteristicChanged(current.gatt, twin, value.clone());
        return true;
    }

    /** A frame: 2002, length (payload + 2), payload, CRC-16/XMODEM of length and payload, 2003. */
    private static byte[] frame(int... payload) {
        int n = payload.length;
        byte[] frame = new byte[n + 8];
        frame[0] = 0x20;
        frame[1] = 0x02;
        frame[3] = (byte) (n + 2);
        int crc = 0;
        for (int i = 2; i < n + 4; i++) {
            if (i >= 4) {
                frame[i] = (byte) payload[i - 4];
            }
            crc ^= (frame[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        frame[n + 4] = (byte) (crc >> 8);
        frame[n + 5] = (byte) crc;
        frame[n + 6] = 0x20;
        frame[n + 7] = 0x03;
        return frame;
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                errors.add(t);
            }
        };
    }

    /** Runs the call on the device thread and waits for it. */
    private <T> T onDevice(Callable<T> call) {
        try {
            return thread.submit(call).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("sensor device stand-in failed", e);
        }
    }

    /** One connection: the GATT table, and the callback between the shadow and the app's. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> twins = new HashMap<>();
        final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            int write = PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
            BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(
                    MisaLioConstants.PILLOW_TALK_FIRMWARE_UUID.getUuid(), PROPERTY_READ, PERMISSION_READ);
            firmware.setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
            service("0000180a-0000-1000-8000-00805f9b34fb", firmware);
            service("0000fff0-0000-1000-8000-00805f9b34fb",
                    new BluetoothGattCharacteristic(WRITE, write, PERMISSION_WRITE), notifier(READ, PROPERTY_NOTIFY));
            service("f000ffc0-0451-4000-b000-000000000000",
                    notifier(IDENTIFY, write | PROPERTY_NOTIFY), notifier(BLOCK, write | PROPERTY_NOTIFY));
            shadow.setRssi(RSSI);
            shadow.setGattCallback(this);
        }

        private void service(String uuid, BluetoothGattCharacteristic... characteristics) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
        }

        private BluetoothGattCharacteristic notifier(UUID uuid, int properties) {
            BluetoothGattCharacteristic characteristic =
                    new BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ | PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
            BluetoothGattCharacteristic twin = new BluetoothGattCharacteristic(uuid, properties, PERMISSION_READ);
            new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(twin);
            twins.put(uuid, twin);
            return characteristic;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                end(this);
            }
            app.onConnectionStateChange(gatt, status, newState);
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
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            if (failBlockWrites && BLOCK.equals(uuid)) {
                status = BluetoothGatt.GATT_FAILURE;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                thread.schedule(guard(() -> onWrite(this, uuid, value)), 30, MILLISECONDS);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0 && (value[0] & 3) != 0) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
