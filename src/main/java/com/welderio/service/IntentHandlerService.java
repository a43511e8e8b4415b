package com.welderio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Runs onHandleIntent for every start request, one at a time, in arrival order, on one background
 * thread.
 */
public abstract class IntentHandlerService extends Service {


    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private String threadName;
    private boolean redeliver;

    public IntentHandlerService(String threadName) {
        super();
        this.threadName = threadName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("IntentHandlerService[" + threadName + "]");
        // The thread must be started first, because getLooper waits until the thread's looper
        // exists.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Quitting drops intents that are queued but not yet handled.
        looper.quit();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // The service is not restarted to resend an intent unless redeliver is true.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    protected abstract void onHandleIntent(Intent intent);

    /**
     * Handles messages from work thread to handle user intents.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null intents are skipped here, so subclasses never receive null.
            if (msg == null || msg.obj == null) {
                return;
            }
            onHandleIntent((Intent) msg.obj);
        }
    }
}
