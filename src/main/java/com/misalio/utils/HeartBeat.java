package com.misalio.utils;

import rx.Observable;
import rx.Subscription;

/**
 * Turns a stream of bpm readings into heart beat playback: each reading gives the playback rate of
 * the 60 bpm sample, and a missing or zero reading stops the beat.
 */
public class HeartBeat {

    private static final float SAMPLE_BPM = 60f;

    private Subscription subscription;

    public interface HeartBeatEvent {
        void onHeartBeat(float playbackRate);

        void stopHeartBeat();
    }

    public void listen(HeartBeatEvent listener, Observable<Integer> bpmObservable) {
        dispose();
        subscription = bpmObservable.subscribe(bpm -> {
            if (bpm == null || bpm <= 0) {
                listener.stopHeartBeat();
            } else {
                listener.onHeartBeat(bpmToRate(bpm));
            }
        }, throwable -> listener.stopHeartBeat());
    }

    public void dispose() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = null;
    }

    /**
     * For example 60 bpm plays the sample at rate 1 and 90 bpm at 1.5.
     */
    public static float bpmToRate(int bpm) {
        return bpm / SAMPLE_BPM;
    }
}
