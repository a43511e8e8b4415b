/*
 * Stand-in for io.realm.Sort: no Realm build runs on the JVM; the sort order taken by the
 * in-memory RealmQuery stand-in.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
