package com.welderio.download;

import android.content.Context;

import io.realm.Realm;

/**
 * Keeps what the whole process shares: the application context and the Realm store.
 */
public class AppInitializer {
    private static Context context;
    private static Realm realm;

    /**
     * Opens the store once for the process.
     */
    public static void init() {
        getRealm();
    }

    /**
     * Keeps the application context, never an activity, so it outlives every screen.
     */
    public static void initContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Realm getRealm() {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }
}
