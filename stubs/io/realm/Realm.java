/*
 * Stand-in for io.realm.Realm (Realm Java). The real library keeps its data in a native store that
 * loads only on Android; this one keeps model objects in memory for the life of the process. All
 * instances share one store. Managed objects are the stored instances themselves, so setters on them
 * inside a write transaction persist; copyFromRealm hands out detached deep copies. Rows are found by
 * reflection over the model fields; the field marked @PrimaryKey identifies a row.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    // model class -> stored rows in insertion order
    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    // model class -> primary key value -> row
    private static final Map<Class<?>, Map<Object, RealmObject>> KEYS = new HashMap<>();
    // Reads hold the lock for one call; a write transaction holds it from begin to commit or cancel.
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static volatile Thread writer;

    // Row lists, key maps and field values before the transaction, restored by cancelTransaction.
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<Class<?>, Map<Object, RealmObject>> savedKeys;
    private Map<RealmObject, Object[]> savedValues;

    private Realm() {
    }

    /**
     * Each call builds a fresh instance with no setup check, unlike Realm, which throws unless
     * Realm.init has run and hands out a reference-counted instance cached per thread.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @Override
    public void close() {
        if (isInTransaction()) {
            cancelTransaction();
        }
    }

    // ---- transactions ----

    public void beginTransaction() {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        LOCK.lock();
        writer = Thread.currentThread();
        savedTables = new HashMap<>();
        savedKeys = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : TABLES.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject row : table.getValue()) {
                savedValues.put(row, readValues(row));
            }
        }
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> keys : KEYS.entrySet()) {
            savedKeys.put(keys.getKey(), new HashMap<>(keys.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        for (List<RealmObject> rows : TABLES.values()) {
            for (RealmObject row : rows) {
                if (!savedValues.containsKey(row)) {
                    row.deleted = true;
                }
            }
        }
        TABLES.clear();
        TABLES.putAll(savedTables);
        KEYS.clear();
        KEYS.putAll(savedKeys);
        for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
            writeValues(saved.getKey(), saved.getValue());
            saved.getKey().deleted = false;
        }
        endTransaction();
    }

    public void deleteAll() {
        checkInTransaction();
        for (List<RealmObject> rows : TABLES.values()) {
            for (RealmObject row : rows) {
                row.deleted = true;
            }
        }
        TABLES.clear();
        KEYS.clear();
    }

    public boolean isInTransaction() {
        return savedValues != null && writer == Thread.currentThread();
    }

    private void endTransaction() {
        savedTables = null;
        savedKeys = null;
        savedValues = null;
        writer = null;
        LOCK.unlock();
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void checkWriter() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- queries ----

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        // The calling thread is not checked here, unlike Realm, which throws when an instance is
        // used on a thread other than the one that opened it.
        return new RealmQuery<>(clazz);
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> rows(Class<E> clazz) {
        // A read on one thread waits here while another thread holds a write transaction, unlike
        // Realm, whose readers keep seeing the last committed data without blocking.
        LOCK.lock();
        try {
            List<RealmObject> rows = TABLES.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>((List<E>) rows);
        } finally {
            LOCK.unlock();
        }
    }

    // ---- writes ----

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        RealmObject row = newInstance(clazz);
        store(row, null);
        return clazz.cast(row);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        return copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        checkInTransaction();
        Map<Object, Object> copied = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(copyIn(object, false, copied));
        }
        return result;
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkHasPrimaryKey(object);
        return copyIn(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        Map<Object, Object> copied = new IdentityHashMap<>();
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            checkHasPrimaryKey(object);
            result.add(copyIn(object, true, copied));
        }
        return result;
    }

    static void delete(RealmObject row) {
        checkWriter();
        if (row.deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        List<RealmObject> rows = TABLES.get(row.getClass());
        rows.remove(row);
        Field key = primaryKey(row.getClass());
        if (key != null) {
            KEYS.get(row.getClass()).remove(get(key, row));
        }
        row.deleted = true;
        // As in Realm, the row leaves every list and set that holds it, and links to it become null.
        for (List<RealmObject> table : TABLES.values()) {
            for (RealmObject other : table) {
                for (Field field : fields(other.getClass())) {
                    Object value = get(field, other);
                    if (value == row) {
                        set(field, other, null);
                    } else if (value instanceof RealmList || value instanceof RealmSet) {
                        ((Collection<?>) value).removeIf(item -> item == row);
                    }
                }
            }
        }
    }

    private static void checkHasPrimaryKey(RealmModel object) {
        if (object != null && primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    @SuppressWarnings("unchecked")
    private <E> E copyIn(E object, boolean update, Map<Object, Object> copied) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        RealmObject source = (RealmObject) object;
        if (source.managed) {
            if (source.deleted) {
                throw new IllegalArgumentException("Only valid managed objects can be copied into Realm.");
            }
            return object;
        }
        Object done = copied.get(source);
        if (done != null) {
            return (E) done;
        }
        Class<?> clazz = source.getClass();
        Field keyField = primaryKey(clazz);
        Object key = keyField != null ? get(keyField, source) : null;
        RealmObject target = keyField != null ? keys(clazz).get(key) : null;
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        if (target == null) {
            target = newInstance(clazz);
            store(target, key);
        }
        copied.put(source, target);
        for (Field field : fields(clazz)) {
            set(field, target, copyInValue(get(field, source), update, copied));
        }
        return (E) target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object copyInValue(Object value, boolean update, Map<Object, Object> copied) {
        if (value instanceof RealmObject) {
            return copyIn(value, update, copied);
        } else if (value instanceof RealmList) {
            RealmList list = new RealmList();
            for (Object item : (RealmList) value) {
                list.add(copyInValue(item, update, copied));
            }
            return list;
        } else if (value instanceof RealmSet) {
            RealmSet set = new RealmSet();
            for (Object item : (RealmSet) value) {
                set.add(copyInValue(item, update, copied));
            }
            return set;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static void store(RealmObject row, Object key) {
        row.managed = true;
        TABLES.computeIfAbsent(row.getClass(), c -> new ArrayList<>()).add(row);
        if (primaryKey(row.getClass()) != null) {
            keys(row.getClass()).put(key, row);
        }
    }

    private static Map<Object, RealmObject> keys(Class<?> clazz) {
        return KEYS.computeIfAbsent(clazz, c -> new HashMap<>());
    }

    // ---- detached copies ----

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        LOCK.lock();
        try {
            checkValidForDetach(object);
            return (E) copyOut(object, new IdentityHashMap<>());
        } finally {
            LOCK.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        LOCK.lock();
        try {
            Map<Object, Object> copied = new IdentityHashMap<>();
            List<E> result = new ArrayList<>();
            for (E object : objects) {
                checkValidForDetach(object);
                result.add((E) copyOut(object, copied));
            }
            return result;
        } finally {
            LOCK.unlock();
        }
    }

    private static void checkValidForDetach(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        RealmObject row = (RealmObject) object;
        if (!row.managed || row.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copyOut(Object value, Map<Object, Object> copied) {
        if (value instanceof RealmObject) {
            Object done = copied.get(value);
            if (done != null) {
                return done;
            }
            RealmObject copy = newInstance(value.getClass());
            copied.put(value, copy);
            for (Field field : fields(value.getClass())) {
                set(field, copy, copyOut(get(field, value), copied));
            }
            return copy;
        } else if (value instanceof RealmList) {
            RealmList list = new RealmList();
            for (Object item : (RealmList) value) {
                list.add(copyOut(item, copied));
            }
            return list;
        } else if (value instanceof RealmSet) {
            RealmSet set = new RealmSet();
            for (Object item : (RealmSet) value) {
                set.add(copyOut(item, copied));
            }
            return set;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ---- reflection over model fields ----

    // Persisted fields: every non-static, non-transient field declared below RealmObject.
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] readValues(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = get(fields.get(i), row);
            // Lists and sets are saved by content, since setters and add() change them in place.
            if (value instanceof RealmList) {
                values[i] = new SavedItems((Collection<?>) value, new ArrayList<>((Collection<?>) value));
            } else if (value instanceof RealmSet) {
                values[i] = new SavedItems((Collection<?>) value, new ArrayList<>((Collection<?>) value));
            } else {
                values[i] = value;
            }
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writeValues(RealmObject row, Object[] values) {
        List<Field> fields = fields(row.getClass());
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof SavedItems) {
                Collection collection = ((SavedItems) value).collection;
                collection.clear();
                collection.addAll(((SavedItems) value).items);
                value = collection;
            }
            set(fields.get(i), row, value);
        }
    }

    private static final class SavedItems {
        final Collection<?> collection;
        final List<?> items;

        SavedItems(Collection<?> collection, List<?> items) {
            this.collection = collection;
            this.items = items;
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }
}
