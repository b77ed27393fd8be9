/*
 * Drives the main screen: it loads the user's and the partner's profiles, reacts to Bluetooth
 * state changes and clicks, and turns device and partner events from the RxBus into view updates.
 * init must run first, because it creates the subscription list that every observe method adds to;
 * dispose zeroes the heart-rate readouts and unsubscribes. While a partner profile exists, the
 * partner's status is polled every five seconds through the interactor, whose
 * onPartnerProfileReceived callback marks the partner online or offline from their last-online
 * time. Each stream is guarded so it is subscribed at most once while active.
 */
package com.misalio.presenters;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.misalio.ParseDataManager;
import com.misalio.R;
import com.misalio.enums.HeartBeatSensorState;
import com.misalio.exceptions.NoPartnerThrowable;
import com.misalio.exceptions.NoProfileThrowable;
import com.misalio.interactors.MainActivityInteractor;
import com.misalio.interactors.contracts.MainActivityInteractorContract;
import com.misalio.model.BpmEvent;
import com.misalio.model.DeviceEvent;
import com.misalio.model.Profile;
import com.misalio.model.UserStatusEvent;
import com.misalio.presenters.contracts.MainActivityPresenterContract;
import com.misalio.utils.RxBus;
import com.misalio.utils.TimeDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class MainActivityPresenter extends BasePresenter<MainActivityPresenterContract, MainActivityInteractor> implements MainActivityInteractorContract {

    /**
     * Window passed with the partner's last-online date to TimeDateUtils to decide whether the
     * partner counts as online; its unit is set by that helper.
     */
    private static final int RANGE_SPAN_TO_BE_MARKED_ONLINE = 10;
    private Subscription serviceSub;
    private Subscription userStatusSub;
    private Subscription partnerBpmSub;
    private Subscription partnerConnectionSub;
    /**
     * Holds the subscriptions created by the observe methods so dispose can unsubscribe them
     * together; it is created in init.
     */
    private List<Subscription> subscriptions;

    public MainActivityPresenter(MainActivityPresenterContract view) {
        super(view);
    }

    @Override
    public MainActivityInteractor getInteractor() {
        // Called from the BasePresenter constructor; the interactor receives this presenter as its
        // callback contract.
        return new MainActivityInteractor(this);
    }

    @Override
    public void init() {
        // The list must exist before any observe method runs, including observeUserStatus, which
        // the profile load below triggers.
        subscriptions = new ArrayList<>();
        checkPermissions();
        // Profile load failures go to onError, which reports only NoProfileThrowable to the view.
        ParseDataManager.getInstance().getUserProfile()
            .subscribe(this::setUserProfile, this::onError);

        // Any failure in the partner lookup is treated as having no partner, which stops the
        // partner streams.
        ParseDataManager.getInstance().getPartnerProfile()
            .subscribe(this::setPartnerProfile, throwable -> setPartnerProfile(null));
        contract.onHeartBeatsSensorStateChanged(HeartBeatSensorState.PENDING);
    }

    @Override
    public void dispose() {
        // Zeroes both readouts before unsubscribing so stale heart rates do not stay on screen
        // once events stop arriving.
        contract.onPartnerHeartBeatEvent(0);
        contract.onUserHeartBeatEvent(0);
        unbindSubscriptions();
        super.dispose();
    }

    public void onLocationPermissionDenied() {
        contract.checkLocationPermissions();
    }

    public void setUserProfile(Profile profile) {
        // contract is null after destroy, so results that arrive late are ignored.
        if (contract != null) {
            contract.onUserConnectionStatusChanged(true);
            contract.onUserProfileReceived(profile);
            // User status events are listened for only once a profile has loaded.
            observeUserStatus();
        }
    }

    public void setPartnerProfile(Profile profile) {
        if (contract != null) {
            contract.onPartnerProfileReceived(profile);
            // A null profile, from no partner or a failed lookup, stops partner bpm listening and
            // polling; a non-null one starts them, each at most once.
            if (profile != null) {
                observePartnerBpm();
                observePartnerConnection();
            } else {
                unsubscribeFromPartnerBpm();
                unsubscribeFromPartnerConnection();
            }
        }
    }

    public void handleClickEvent(int viewId) {
        switch (viewId) {
            case R.id.btn_invite:
                contract.onInviteClicked();
                break;
            case R.id.btn_nudge:
                contract.onNudgeClicked();
                break;
            case R.id.btn_settings:
                contract.onSettingsClicked();
                break;
            case R.id.iv_user:
                contract.onAddPhotoClicked();
                break;
        }
    }

    public void handleRefresh() {
        // The result comes back through onRefreshed, which re-applies the partner profile.
        interactor.refreshUserAndPartnership();
    }

    public void handleBluetoothBroadcastEvent(Intent intent) {
        // Ignores every intent other than a Bluetooth state change; a missing state extra defaults
        // to 0, which matches neither case, and transitional states are ignored too.
        if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    contract.onBluetoothDisabled();
                    break;
                case BluetoothAdapter.STATE_ON:
                    // When Bluetooth turns on, the check runs again and now moves on to location
                    // permissions.
                    checkPermissions();
                    break;
            }
        }
    }

    private void checkIfPartnerIsOnline(@Nullable Date lastOnline) {
        // No recorded last-online time means the partner is shown offline.
        if (lastOnline == null) {
            contract.onPartnerConnectionStatusChanged(false);
        } else {
            contract.onPartnerConnectionStatusChanged(
                TimeDateUtils.isCurrentDateInRangeWith(lastOnline, RANGE_SPAN_TO_BE_MARKED_ONLINE));
        }
    }

    private void handleUserStatus(UserStatusEvent event) {
        contract.onUserConnectionStatusChanged(event.isOnline());
    }

    private void handleBtEvent(DeviceEvent event) {
        // Any event type other than the four handled here is reported as invalid.
        switch (event.type) {
            case POWER_LEVEL:
                onPowerEvent(event);
                break;
            case SIGNAL_STRENGTH:
                onSignalEvent(event);
                break;
            case SKIN_NOT_TOUCHING:
                onSkinNotTouchingEvent();
                break;
            case HEART_RATE:
                onHeartRateEvent(event);
                break;
            default:
                contract.onInvalidEvent();
                break;
        }
    }

    private void onHeartRateEvent(DeviceEvent event) {
        contract.onUserHeartBeatEvent(event.value);
        contract.onHeartBeatsSensorStateChanged(HeartBeatSensorState.READING);
    }

    private void onPowerEvent(DeviceEvent event) {
        // Scales the raw value down by 100; for example, 85 becomes 0.85.
        contract.onBatteryCapacityEvent(event.value / 100f);
    }

    private void onSkinNotTouchingEvent() {
        // Clears the displayed heart rate while the sensor is off the skin.
        contract.onUserHeartBeatEvent(0);
        contract.onHeartBeatsSensorStateChanged(HeartBeatSensorState.NOT_TOUCHING);
    }

    private void onSignalEvent(DeviceEvent event) {
        // Maps the signal magnitude onto the range 0 to 1 with 127 as the floor. For example, -60
        // gives (127-60)/127 ≈ 0.53, and magnitudes of 127 or more give 0.
        float value = 127 - Math.abs(event.value);
        float percentage = value > 0 ? value / 127f : 0;
        contract.onSignalStrengthEvent(percentage);
    }

    private void checkPermissions() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Location permission is checked only while Bluetooth is on; otherwise the view is told
        // that Bluetooth is disabled, and the broadcast handler repeats this check once it turns
        // on.
        if (mBluetoothAdapter.isEnabled()) {
            contract.checkLocationPermissions();
        } else {
            contract.onBluetoothDisabled();
        }
    }

    private void onPartnerBpmUpdated(BpmEvent bpmEvent) {
        // A stop event clears the partner's readout instead of showing a rate.
        if (bpmEvent.shouldStop()) {
            contract.onPartnerHeartBeatEvent(0);
        } else {
            contract.onPartnerHeartBeatEvent(bpmEvent.getBpm().getHeartRate());
        }
    }

    private void getPartnerConnectionStatus() {
        // Poll ticks can outlive destroy, which nulls the interactor, so each tick checks it
        // first.
        if (interactor != null) {
            interactor.getPartnerProfile();
        }
    }

    public void observeServiceEvents() {
        // Subscribes only when there is no live subscription, so repeated calls do not stack
        // duplicate handlers; the other observe methods follow the same guard.
        if (serviceSub == null || serviceSub.isUnsubscribed()) {
            // Every RxBus stream switches to the main thread before it touches the view, and
            // stream errors are only logged.
            subscriptions.add(serviceSub = RxBus.getInstance().toObserverable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event instanceof DeviceEvent)
                .map(event -> ((DeviceEvent) event))
                .subscribe(this::handleBtEvent, Timber::e));
        }
    }

    private void observeUserStatus() {
        if (userStatusSub == null || userStatusSub.isUnsubscribed()) {
            subscriptions.add(userStatusSub = RxBus.getInstance().toObserverable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event instanceof UserStatusEvent)
                .map(event -> ((UserStatusEvent) event))
                .subscribe(this::handleUserStatus, Timber::e));
        }
    }

    private void observePartnerBpm() {
        if (partnerBpmSub == null || partnerBpmSub.isUnsubscribed()) {
            subscriptions.add(partnerBpmSub = RxBus.getInstance().toObserverable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event instanceof BpmEvent)
                .map(event -> (BpmEvent) event)
                .subscribe(this::onPartnerBpmUpdated, Timber::e));
        }
    }

    private void observePartnerConnection() {
        if (partnerConnectionSub == null || partnerConnectionSub.isUnsubscribed()) {
            // Polls at once and then every five seconds; no scheduler is given, so ticks run on
            // RxJava's computation scheduler rather than the main thread.
            subscriptions.add(partnerConnectionSub = Observable.interval(0, 5, TimeUnit.SECONDS)
                .subscribe(i -> getPartnerConnectionStatus()));
        }
    }

    /**
     * Public so the view can stop device events on its own; the unsubscribed entry stays in the
     * list, and a later observeServiceEvents call adds a fresh one.
     */
    public void unsubscribeFromService() {
        if (serviceSub != null && !serviceSub.isUnsubscribed()) {
            serviceSub.unsubscribe();
        }
    }

    private void unsubscribeFromPartnerBpm() {
        if (partnerBpmSub != null && !partnerBpmSub.isUnsubscribed()) {
            partnerBpmSub.unsubscribe();
        }
    }

    private void unsubscribeFromPartnerConnection() {
        if (partnerConnectionSub != null && !partnerConnectionSub.isUnsubscribed()) {
            partnerConnectionSub.unsubscribe();
        }
    }

    private void unbindSubscriptions() {
        // Walks backwards because unbindSubscription removes entries from this same list, and a
        // forward loop would skip the element after each removal.
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            Subscription subscription = subscriptions.get(i);
            unbindSubscription(subscription);
        }
    }

    private void unbindSubscription(Subscription subscription) {
        // Entries that are already unsubscribed are left in the list.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscriptions.remove(subscription);
        }
    }

    @Override public void onError(Throwable throwable) {
        if (contract != null) {
            // A missing partner clears the partner UI and streams, and a missing profile is shown
            // to the view; any other error is dropped.
            if (throwable instanceof NoPartnerThrowable) {
                setPartnerProfile(null);
            }
            if (throwable instanceof NoProfileThrowable) {
                contract.onError(throwable);
            }
        }
    }

    @Override
    public void onPartnerProfileReceived(Profile profile) {
        if (contract != null) {
            // Interactor callback carrying the fetched partner profile; the partner's online state
            // comes only from its last-online date.
            checkIfPartnerIsOnline(profile.getLastOnline());
        }
    }

    @Override
    public void onRefreshed(Profile partnerProfile) {
        // A refresh re-runs the partner setup, so a null result stops polling and a new partner
        // starts it.
        setPartnerProfile(partnerProfile);
    }
}
