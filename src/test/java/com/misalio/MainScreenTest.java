/*
 * Robolectric tests of the main screen, covering the partner's name and online status, the invite
 * panel when unpaired, and sensor readings from the event bus. They also cover pull-to-refresh,
 * the nudge push, the Bluetooth enable request and starting the foreground service. Backend state
 * is set first through setOnBackend() or the REST helpers. open() then builds the activity and
 * returns its data binding, and the test waits on the bound views. The controller is kept in the
 * main field so closeScreen() can tear it down after each test, failed ones included.
 */
package com.misalio;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalio.activity.MainActivity;
import com.misalio.databinding.ActivityMainBinding;
import com.misalio.model.DeviceEvent;
import com.misalio.model.Profile;
import com.misalio.service.MisaLioService;
import com.misalio.utils.MisaLioConstants;
import com.misalio.utils.RxBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeScreen() {
        // Null when a test never reached open().
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void showsBothNamesAndPartnerOnlineWhileLastOnlineIsFresh() throws Exception {
        Profile partner = signUpPairedWith("Ann", "Ben");
        // A lastOnlineAt of now shows Online. Moving it sixty seconds into the past must flip the
        // status to Offline without reopening the screen.
        setOnBackend(partner, "lastOnlineAt", date(0));
        ActivityMainBinding b = open();
        waitFor("partner online", () -> "Online".equals(text(b.partner.tvConnectionStatus)));
        assertEquals("Ann", text(b.userBar.tvUserName));
        assertEquals("Ben", text(b.partner.tvPartnerName));

        setOnBackend(partner, "lastOnlineAt", date(-60));
        waitFor("partner offline", () -> "Offline".equals(text(b.partner.tvConnectionStatus)));
    }

    @Test
    public void withoutPartnerShowsInvitePanel() {
        signUp("Ann");
        ActivityMainBinding b = open();
        waitFor("invite panel", () -> b.invite.getRoot().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, b.partner.getRoot().getVisibility());
    }

    @Test
    public void deviceEventsShowSensorStateBatteryAndSignal() {
        signUp("Ann");
        ActivityMainBinding b = open();
        // Events go straight onto the shared bus. The test expects a rate of 72 to change the
        // sensor text, a power level of 85 to show ic_battery_5 and a signal of -60 to show
        // ic_wifi_3.
        RxBus.getInstance().send(DeviceEvent.createHeartRateEvent(72));
        RxBus.getInstance().send(DeviceEvent.createPowerEvent(85));
        RxBus.getInstance().send(DeviceEvent.createConnectionEvent(-60));
        waitFor("sensor reading", () -> main.get().getString(R.string.sending_pulse_to_your_partner)
                .equals(text(b.tvSensorState)));
        assertEquals(R.drawable.ic_battery_5, imageOf(b.userBar.viewBattery));
        assertEquals(R.drawable.ic_wifi_3, imageOf(b.userBar.viewSignal));
    }

    @Test
    public void pullToRefreshReloadsThePartner() throws Exception {
        Profile partner = signUpPairedWith("Ann", "Ben");
        ActivityMainBinding b = open();
        waitFor("partner shown", () -> "Ben".equals(text(b.partner.tvPartnerName)));
        setOnBackend(partner, "name", "Benjamin");
        // The listener is called by hand, so the spinner is switched on first. After the reload it
        // must have been switched off again.
        b.swipeRefreshLayout.setRefreshing(true);
        b.getRefreshListener().onRefresh();
        waitFor("partner reloaded", () -> "Benjamin".equals(text(b.partner.tvPartnerName)));
        assertFalse(b.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void nudgePushesToThePartnersChannel() throws Exception {
        Profile partner = signUpPairedWith("Ann", "Ben");
        String channel = "profile_" + partner.getObjectId();
        // A new installation subscribed to the partner's channel, so a push sent to that channel
        // is recorded against this installation id.
        String installationId = UUID.randomUUID().toString();
        request("POST", "installations", "{\"deviceType\":\"android\",\"installationId\":\""
                + installationId + "\",\"channels\":[\"" + channel + "\"]}");
        ActivityMainBinding b = open();
        b.partner.btnNudge.performClick();
        waitFor("push to " + channel, () -> pushReached(channel, installationId));
        waitFor("nudge message", () -> main.get().getString(R.string.we_will_let_partner_know, "Ben")
                .equals(snackbarText(main.get())));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        signUp("Ann");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        // nextStartedAction consumes the started intent, so the second request below is awaited
        // with peek and only then consumed.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction());

        // A STATE_OFF broadcast while the screen is open must trigger a second enable request.
        main.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor("second request", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction());
    }

    @Test
    public void grantedLocationPermissionStartsTheService() {
        signUp("Ann");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on and fine location already granted, opening the screen must start
        // MisaLioService with the foreground action.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MisaLioService.class.getName(), service.getComponent().getClassName());
        assertEquals(MisaLioConstants.START_FOREGROUND_ACTION, service.getAction());
    }

    private ActivityMainBinding open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The binding is fetched from swipe_refresh_layout, the root view of the screen's layout.
        return DataBindingUtil.getBinding(main.get().findViewById(R.id.swipe_refresh_layout));
    }

    private String nextStartedAction() {
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int imageOf(ImageView view) {
        // Returns 0 when the view has no drawable. Otherwise it returns the resource id
        // Robolectric recorded when the drawable was created, which the tests compare with
        // R.drawable constants.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a Parse Date value. The instant is cut to milliseconds so its ISO text carries at
     * most three fraction digits. For example, date(-60) gives the time sixty seconds ago.
     */
    private static JSONObject date(int secondsFromNow) throws Exception {
        return new JSONObject().put("__type", "Date")
                .put("iso", Instant.now().plusSeconds(secondsFromNow).truncatedTo(ChronoUnit.MILLIS).toString());
    }

    private static void setOnBackend(Profile profile, String key, Object value) throws Exception {
        request("PUT", "classes/Profile/" + profile.getObjectId(), new JSONObject().put(key, value).toString());
    }

    private static boolean pushReached(String channel, String installationId) throws Exception {
        // Scans the recorded pushes in pushes.jsonl. The channel may appear in either the channels
        // list or the where query, so both are joined into one string before the search. A missing
        // key adds the text null, which holds no channel name.
        for (JSONObject push : stubRecords("pushes.jsonl")) {
            if ((push.opt("channels") + " " + push.opt("where")).contains(channel)
                    && push.getJSONArray("installations").toString().contains(installationId)) {
                return true;
            }
        }
        return false;
    }
}
