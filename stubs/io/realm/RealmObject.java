/*
 * Stand-in for io.realm.RealmObject: no Realm build runs on the JVM. Base class of the app's
 * models, stored as they are in the in-memory Realm stand-in; only deleteFromRealm() is called.
 */
package io.realm;

public abstract class RealmObject {

    /**
     * Removes this stored object from the store. An object that is not stored fails, as an
     * unmanaged or already deleted object does in Realm.
     */
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }
}
