/*
 * Shows a running, timestamped list of device events taken from the app's RxBus. Only DeviceEvent
 * objects pass the filter. Each one is turned into a line with getCurrentTimeStamp and added
 * through the adapter to the list view. Because the subscription lives only from onStart to
 * onStop, events sent while the screen is stopped never appear.
 */
package com.misalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;

import com.misalio.R;
import com.misalio.databinding.ActivityBluetoothLogBinding;
import com.misalio.model.DeviceEvent;
import com.misalio.utils.RxBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class BluetoothLogActivity extends BaseActivity<ActivityBluetoothLogBinding> {

    private ArrayList<String> logEvents; // Arraylist used for logged events displayed in listview
    private ArrayAdapter<String> arrayAdapter;
    private Subscription serviceSub;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, BluetoothLogActivity.class);
    }

    public BluetoothLogActivity() {
        // The list is created here, before onCreate, because the adapter wraps this same list, so
        // adding to the adapter also grows it.
        logEvents = new ArrayList<>();
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, logEvents);
        binding.consolePrintout.setAdapter(arrayAdapter);
    }

    @Override protected void onStart() {
        super.onStart();
        // Subscribed on every start, as onStop unsubscribes. Events are moved to the main thread
        // before reaching the adapter, which must only be changed on the UI thread.
        serviceSub = RxBus.getInstance().toObserverable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event instanceof DeviceEvent)
                .map(object -> (DeviceEvent) object)
                .subscribe(this::handleBtEvent, Timber::e);
    }

    @Override public boolean showToolbar() {
        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_bluetooth_log;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    public void handleBtEvent(DeviceEvent event) {
        // Each line looks like "09:05:03.042 : " followed by the event's toString.
        arrayAdapter.add(getCurrentTimeStamp() + " : " + event);
    }

    /**
     * Formats the current local time as 24-hour hours, minutes, seconds and milliseconds. It
     * returns null only if formatting throws, and that null then shows as the text "null" in the
     * log line.
     */
    public static String getCurrentTimeStamp() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            return dateFormat.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onStop() {
        // serviceSub is set in every onStart; unsubscribing here ends delivery to the adapter
        // while the screen is hidden.
        if (!serviceSub.isUnsubscribed()) {
            serviceSub.unsubscribe();
        }
        super.onStop();
    }
}
