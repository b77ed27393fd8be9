package com.misalio.model;

import android.bluetooth.BluetoothGatt;

import com.polidea.rxandroidble.RxBleCustomOperation;
import com.polidea.rxandroidble.internal.connection.RxBleGattCallback;

import rx.Observable;
import rx.Scheduler;

import timber.log.Timber;

/**
 * Refreshes the GATT cache of a new connection through BluetoothGatt's hidden refresh(), so the
 * services are discovered anew; emits once, whether the refresh was done or not.
 */
public class GattCacheRefreshOperation implements RxBleCustomOperation<Boolean> {

    @Override
    public Observable<Boolean> asObservable(BluetoothGatt bluetoothGatt,
                                            RxBleGattCallback rxBleGattCallback,
                                            Scheduler scheduler) {
        return Observable.fromCallable(() -> {
            try {
                return (Boolean) bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
            } catch (ReflectiveOperationException e) {
                Timber.d(e, "GATT cache refresh is not available");
                return false;
            }
        }).subscribeOn(scheduler);
    }
}
