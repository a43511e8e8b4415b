/*
 * At application start, it begins the X5 web environment through QbSdk with a callback that only
 * logs when view and core setup finish. Then it runs AppInitializer's two setup calls, init before
 * initContext.
 */
package com.welderio.activity;

import android.app.Application;
import android.util.Log;

import com.welderio.download.AppInitializer;
import com.tencent.smtt.sdk.QbSdk;

public class MyAplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean initialized) {
                Log.e("wxm", " onViewInitFinished is " + initialized);
            }

            @Override
            public void onCoreInitFinished() {
                Log.e("wxm", "Core init finished!");
            }
        };
        // x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);

        AppInitializer.init();

        AppInitializer.initContext(getApplicationContext());

    }
}
