package com.welderio;

import com.welderio.download.AppInitializer;

import java.util.ArrayList;

import io.realm.RealmObject;

/**
 * Empties the app's process-wide store of the given model classes, so each test starts from and
 * leaves behind no rows of its own.
 */
public final class StoreRows {

    private StoreRows() {
    }

    @SafeVarargs
    public static void clear(final Class<? extends RealmObject>... types) {
        AppInitializer.getRealm().executeTransaction(realm -> {
            for (Class<? extends RealmObject> type : types) {
                for (RealmObject row : new ArrayList<>(realm.where(type).findAll())) {
                    row.deleteFromRealm();
                }
            }
        });
    }
}
