/*
 * Makes calls on the local DownloadService, binding to it first if needed. Each method returns an
 * Observable that does nothing until subscribed. On subscribe it either uses the stored service
 * reference or starts and binds the service, then runs the call once connected. The binding is
 * released as soon as the binder is read, and the service reference is kept. Status updates from
 * getStatus are delivered on the Android main thread.
 */
package com.welderio.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welderio.service.DownloadService;

import rx.Observable;
import rx.Subscriber;

// 对Service的绑定以及调用进行安全抽象
public class DownloadServiceProxy {
    /**
     * One proxy per process; the application context of the first Context given is kept (not an
     * Activity, which would outlive its screen) and used for every bind.
     */
    private static volatile DownloadServiceProxy instance;

    /**
     * Set on the first connection and kept after unbinding; every call reads it once bound is
     * true.
     */
    private DownloadService service;
    /**
     * Set true on connection; only onServiceDisconnected sets it back to false.
     */
    private boolean bound = false;
    private Context context = null;

    public static DownloadServiceProxy getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadServiceProxy(ctx);
        }
        return instance;
    }

    private DownloadServiceProxy(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private interface BindCallback {
        void onBound();
    }

    /**
     * Each call opens its own connection. Two subscriptions made before the first connection
     * completes both bind, and both callbacks run.
     */
    private void bindThenRun(final BindCallback callback) {
        if (context == null) {
            throw new RuntimeException("Context is NULL! You should call #InsDownload.context(Context context)# first!");
        }

        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                // bound
                DownloadService.LocalBinder binder = (DownloadService.LocalBinder) iBinder;
                service = binder.getService();

                // The connection is dropped right away. Because startService ran first, the
                // service stays started and the stored reference stays usable.
                context.unbindService(this);
                bound = true;

                callback.onBound();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bound = false;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Emits one null once bound, then flatMap switches to the service's status stream for the URL.
     * onBackpressureLatest keeps only the newest event when the main thread falls behind.
     */
    public Observable<zlc.season.rxdownload.entity.DownloadEvent> getStatus(final String url) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                if (!bound) {
                    bindThenRun(new BindCallback() {
                        @Override
                        public void onBound() {
                            subscriber.onNext(null);
                        }
                    });
                } else {
                    subscriber.onNext(null);
                }
            }
        }).flatMap(new rx.functions.Func1() {
            @Override
            public Object call(Object o) {
                return service.observeStatus(url).asObservable().onBackpressureLatest();
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Starts the download in the service, then emits null and completes. Callers must subscribe,
     * or the download never starts.
     */
    public Observable<Object> enqueue(final String url, final String filePath, final String audioUrl) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                if (!bound) {
                    bindThenRun(new BindCallback() {
                        @Override
                        public void onBound() {
                            service.startDownload(url, filePath, audioUrl);
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    service.startDownload(url, filePath, audioUrl);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Observable.just emits without waiting for the bind. When not yet bound, the subscriber hears
     * back before service.pause runs.
     */
    public Observable<?> stopTask(final String url) {
        return Observable.just((Object) null).doOnSubscribe(new rx.functions.Action0() {
            @Override
            public void call() {
                if (!bound) {
                    bindThenRun(new BindCallback() {
                        @Override
                        public void onBound() {
                            service.pause(url);
                        }
                    });
                } else {
                    service.pause(url);
                }
            }
        });
    }

    /**
     * Behaves like stopTask, with service.cancel: when unbound, the emission comes before the
     * cancel.
     */
    public Observable<?> deleteTask(final String url) {
        return Observable.just((Object) null).doOnSubscribe(new rx.functions.Action0() {
            @Override
            public void call() {
                if (!bound) {
                    bindThenRun(new BindCallback() {
                        @Override
                        public void onBound() {
                            service.cancel(url);
                        }
                    });
                } else {
                    service.cancel(url);
                }
            }
        });
    }
}
