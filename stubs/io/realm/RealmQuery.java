/*
 * Stand-in for io.realm.RealmQuery: no Realm build runs on the JVM. Filters the stored objects of
 * one class of the in-memory Realm stand-in by Java field name; the conditions are all required.
 * Results are the stored objects themselves.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return addCondition(fieldName, value, false);
    }

    /**
     * The first match in insertion order, or null when nothing matches.
     */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(find());
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    /**
     * Nulls come first in ascending order (last in descending); equal values keep insertion order.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final Field field = Realm.field(clazz, fieldName);
        List<E> found = find();
        Comparator<E> ascending = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return compareValues(Realm.read(field, a), Realm.read(field, b));
            }
        };
        Collections.sort(found, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(ascending) : ascending);
        return new RealmResults<>(found);
    }

    /**
     * The largest non-null value of a number field among the matches (a Long for whole-number
     * fields, a Double otherwise), or null when there is none.
     */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E row : find()) {
            Number value = (Number) Realm.read(field, row);
            if (value != null && (max == null || Realm.compareNumbers(value, max) > 0)) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        Class<?> type = field.getType();
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return max.doubleValue();
        }
        return max.longValue();
    }

    public long count() {
        return find().size();
    }

    private RealmQuery<E> addCondition(String fieldName, Object value, boolean equal) {
        conditions.add(new Condition(Realm.field(clazz, fieldName), value, equal));
        return this;
    }

    private List<E> find() {
        List<E> found = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                if (Realm.sameValue(Realm.read(condition.field, row), condition.value) != condition.equal) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                found.add(row);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Realm.compareNumbers((Number) a, (Number) b);
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static class Condition {
        final Field field;
        final Object value;
        final boolean equal;

        Condition(Field field, Object value, boolean equal) {
            this.field = field;
            this.value = value;
            this.equal = equal;
        }
    }
}
