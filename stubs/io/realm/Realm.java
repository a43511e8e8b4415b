/*
 * Stand-in for io.realm.Realm: no Realm build runs on the JVM (Android-only native library); a
 * small in-memory store with only the members this app calls. One store serves the process.
 * Objects are kept as the instances themselves, per class in insertion order, so a setter called
 * on a queried object (inside a transaction) changes the stored row. Fields are addressed by their
 * Java field name. A transaction holds a write lock that keeps other threads' transactions out
 * until it commits; changes are applied at once and are not rolled back when a transaction fails.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static Realm defaultInstance;

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Waits while another thread is in a transaction. The same thread may begin again; each begin
     * needs its commit.
     */
    public void beginTransaction() {
        writeLock.lock();
    }

    public void commitTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction.");
        }
        writeLock.unlock();
    }

    public boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    /**
     * Ends the transaction like commitTransaction: changes already made stay (no rollback here).
     */
    public void cancelTransaction() {
        commitTransaction();
    }

    /**
     * Runs the transaction and commits it, also when it throws (the exception is passed on).
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /**
     * Stores the object when no stored object of its class has the same primary key; otherwise
     * copies its field values into the stored one, so every holder of the stored object sees
     * them. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        synchronized (tables) {
            List<RealmObject> rows = table(object.getClass());
            RealmObject stored = findByKey(rows, key, read(key, object));
            if (stored == null) {
                rows.add(object);
                return object;
            }
            if (stored != object) {
                for (Field field : fields(object.getClass())) {
                    write(field, stored, read(field, object));
                }
            }
            return (E) stored;
        }
    }

    /**
     * Sets the fields the JSON names (names without a field are skipped) on the stored object
     * with the JSON's primary key, or on a new object that is then stored.
     */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        Field key = primaryKey(clazz);
        synchronized (tables) {
            List<RealmObject> rows = table(clazz);
            E target = null;
            if (json.has(key.getName())) {
                target = clazz.cast(findByKey(rows, key, convert(json.opt(key.getName()), key)));
            }
            boolean created = target == null;
            if (created) {
                target = newInstance(clazz);
            }
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                Field field = findField(clazz, name);
                if (field != null) {
                    write(field, target, convert(json.opt(name), field));
                }
            }
            if (created) {
                rows.add(target);
            }
            return target;
        }
    }

    void delete(RealmObject object) {
        synchronized (tables) {
            List<RealmObject> rows = table(object.getClass());
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == object) {
                    rows.remove(i);
                    return;
                }
            }
        }
        throw new IllegalStateException("The object is not stored in this Realm.");
    }

    /**
     * A copy of the stored objects of the class, in insertion order.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (tables) {
            return new ArrayList<>((List<E>) table(clazz));
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    private static RealmObject findByKey(List<RealmObject> rows, Field key, Object value) {
        for (RealmObject row : rows) {
            if (sameValue(read(key, row), value)) {
                return row;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field.");
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * The stored fields of the class and its superclasses below RealmObject: instance fields that
     * are not transient (Realm keeps no transient field).
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    static Field findField(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        Field field = findField(clazz, name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getName());
        }
        return field;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Numbers are equal by value whatever their boxed type (an Integer 3 equals a long field 3).
     */
    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        return a.equals(b);
    }

    static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /**
     * Converts a JSON value to the field's type.
     */
    private static Object convert(Object value, Field field) {
        Class<?> type = field.getType();
        if (value == null || value == JSONObject.NULL) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' cannot be null.");
            }
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        Number number = value instanceof Number ? (Number) value : new BigDecimal(value.toString());
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == short.class || type == Short.class) {
            return number.shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return number.byteValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        throw new IllegalArgumentException("Field '" + field.getName() + "' has an unsupported type: " + type.getName());
    }
}
