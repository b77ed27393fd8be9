/*
 * Keeps one process-wide bus as a static singleton. The PublishSubject is wrapped in
 * SerializedSubject so that send may be called from several threads, and a subscriber sees only
 * events sent after it subscribed.
 */
package com.misalio.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app-wide event bus: whatever is sent reaches every current subscriber.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public void send(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> toObserverable() {
        return bus;
    }
}
