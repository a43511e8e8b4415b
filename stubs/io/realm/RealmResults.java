/*
 * Stand-in for io.realm.RealmResults: no Realm build runs on the JVM. A read-only list of the
 * stored objects a query found, in the order the query gave them.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
