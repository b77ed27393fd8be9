/*
 * Tests HeartbeatManager, which plays the partner's heart rate as a looping sound and posts
 * BpmEvent objects on the shared bus. watchBus() collects those events before each test. Each test
 * creates the manager only after setting up the backend or the profile, so the manager reads that
 * state when it starts, and stop() unsubscribes and disposes it. playbacks() reads the manager's
 * private SoundPool to see what was played.
 */
package com.misalio;

import android.media.SoundPool;

import com.misalio.model.BpmEvent;
import com.misalio.model.DeviceEvent;
import com.misalio.model.HeartbeatManager;
import com.misalio.model.Profile;
import com.misalio.utils.RxBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PartnerHeartbeatTest extends AppTest {

    /**
     * Copy-on-write, because the bus subscriber may add events while the test thread reads them.
     */
    private final List<BpmEvent> events = new CopyOnWriteArrayList<>();
    private Subscription bus;
    private HeartbeatManager manager;

    @Before
    public void watchBus() {
        bus = RxBus.getInstance().toObserverable().ofType(BpmEvent.class).subscribe(events::add);
    }

    @After
    public void stop() {
        bus.unsubscribe();
        if (manager != null) {
            manager.dispose();
        }
    }

    @Test
    public void freshPartnerBpmPlaysAtItsRateAndIsPosted() throws Exception {
        postBpm(signUpPairedWith("Ann", "Ben"), 80);
        manager = new HeartbeatManager(RuntimeEnvironment.getApplication());
        waitFor("partner beat", () -> events.stream().anyMatch(e -> !e.shouldStop()));
        assertEquals(80, events.get(0).getBpm().getHeartRate());
        // The playback rate is beats per minute over 60, so 80 gives about 1.333. It is played
        // with loop -1, which SoundPool repeats until stopped.
        assertEquals(80 / 60f, playbacks().get(0).rate, 0.001f);
        assertEquals(-1, playbacks().get(0).loop);
    }

    @Test
    public void stalePartnerBpmPostsStopAndDoesNotPlay() throws Exception {
        postBpm(signUpPairedWith("Ann", "Ben"), 80);
        // Waiting six seconds makes the stored reading stale before the manager starts, so it must
        // post a stop and play nothing.
        Thread.sleep(6_000);
        manager = new HeartbeatManager(RuntimeEnvironment.getApplication());
        waitFor("stop", () -> !events.isEmpty());
        assertTrue(events.get(0).shouldStop());
        assertTrue(playbacks().isEmpty());
    }

    @Test
    public void developerModeFollowsTheUsersOwnSensor() {
        signUp("Ann");
        profile().setDevelopmentMode(true);
        manager = new HeartbeatManager(RuntimeEnvironment.getApplication());
        // The reading is resent on every poll, so one sent before the manager subscribes is not
        // the only chance. A rate of 90 bpm gives 1.5.
        waitFor("own beat", () -> {
            RxBus.getInstance().send(DeviceEvent.createHeartRateEvent(90));
            return !playbacks().isEmpty();
        });
        assertEquals(1.5f, playbacks().get(0).rate, 0.001f);

        // A reading of 0 must produce a stop event.
        RxBus.getInstance().send(DeviceEvent.createHeartRateEvent(0));
        waitFor("stop", () -> events.stream().anyMatch(BpmEvent::shouldStop));
    }

    private List<ShadowSoundPool.Playback> playbacks() {
        try {
            // A renamed or missing field fails the test as an AssertionError.
            java.lang.reflect.Field pool = HeartbeatManager.class.getDeclaredField("soundPool");
            pool.setAccessible(true);
            return shadowOf((SoundPool) pool.get(manager))
                    .getResourcePlaybacks(R.raw.hearbeat_15s_from_joanna_remastered_60bpm);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void postBpm(Profile owner, int bpm) throws Exception {
        request("POST", "classes/BPM", "{\"bpm\":" + bpm + ",\"owner\":{\"__type\":\"Pointer\","
                + "\"className\":\"Profile\",\"objectId\":\"" + owner.getObjectId() + "\"}}");
    }
}
