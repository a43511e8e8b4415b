/*
 * Process-wide event bus: post pushes any object into one serialized publish subject, and ofType
 * gives each subscriber only the events posted after it subscribed that are instances of the
 * requested class.
 */
package com.welderio.bus;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class RxBus {

    private static volatile RxBus s_instance;
    private final Subject subject = new rx.subjects.SerializedSubject<>(PublishSubject.create());

    /**
     * Lazy double-checked singleton; the volatile field lets the unlocked first read see a fully
     * built bus.
     */
    public static RxBus getInstance() {
        RxBus instance = s_instance;
        if (null == instance) {
            synchronized (RxBus.class) {
                instance = s_instance;
                if (null == s_instance) {
                    instance = s_instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public <T> Observable<T> ofType(Class<T> type) {
        return subject.ofType (type);
    }

    public void post (Object event) {
        subject.onNext (event);
    }
}
