// Stand-in for Realm: one store (one "realm file"), the canonical objects of each model class by primary key.
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * Every method runs under Realm.LOCK. Persisted fields are the instance fields of a model class
 * that are not static, transient or @Ignore.
 */
final class RealmStore {

    private static final ClassValue<List<Field>> PERSISTED_FIELDS = new ClassValue<List<Field>>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return Collections.unmodifiableList(fields);
        }
    };

    /**
     * Model class -> primary key -> canonical object, in insertion order.
     */
    private final Map<Class<?>, Map<Object, RealmObject>> mTables = new HashMap<>();

    static List<Field> persistedFields(Class<?> type) {
        return PERSISTED_FIELDS.get(type);
    }

    static Field field(Class<?> type, String name) {
        for (Field field : persistedFields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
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

    private static Object primaryKey(Object object) {
        for (Field field : persistedFields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Snapshot of the canonical objects of a class.
     */
    List<RealmObject> rows(Class<?> type) {
        Map<Object, RealmObject> table = mTables.get(type);
        return table == null ? new ArrayList<RealmObject>() : new ArrayList<>(table.values());
    }

    <E> E upsert(E object) {
        checkRequired(object, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        @SuppressWarnings("unchecked")
        E row = (E) copyIn((RealmObject) object, new IdentityHashMap<Object, RealmObject>());
        return row;
    }

    /**
     * Throws before anything is written when a @Required field anywhere in the graph is null.
     */
    private void checkRequired(Object object, Set<Object> seen) {
        if (((RealmObject) object).mStore == this || !seen.add(object)) {
            return;
        }
        for (Field field : persistedFields(object.getClass())) {
            Object value = get(field, object);
            if (value == null && field.isAnnotationPresent(Required.class)) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' of "
                        + object.getClass().getSimpleName() + " is required, but null was given");
            } else if (value instanceof RealmObject) {
                checkRequired(value, seen);
            } else if (value instanceof RealmList) {
                for (Object item : (RealmList<?>) value) {
                    checkRequired(item, seen);
                }
            }
        }
    }

    /**
     * Overwrites the canonical object with the same primary key in place (links to it see the
     * change) or creates it; links and list items are upserted the same way.
     */
    private RealmObject copyIn(RealmObject source, Map<Object, RealmObject> done) {
        if (source.mStore == this) {
            return source;
        }
        RealmObject row = done.get(source);
        if (row != null) {
            return row;
        }
        Map<Object, RealmObject> table = mTables.get(source.getClass());
        if (table == null) {
            table = new LinkedHashMap<>();
            mTables.put(source.getClass(), table);
        }
        Object key = primaryKey(source);
        row = table.get(key);
        if (row == null) {
            row = newInstance(source.getClass());
            row.mStore = this;
            table.put(key, row);
        }
        done.put(source, row);
        for (Field field : persistedFields(source.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmObject) {
                value = copyIn((RealmObject) value, done);
            } else if (RealmList.class.isAssignableFrom(field.getType())) {
                List<RealmObject> items = new ArrayList<>();
                if (value != null) {
                    for (Object item : (RealmList<?>) value) {
                        items.add(copyIn((RealmObject) item, done));
                    }
                }
                @SuppressWarnings("unchecked")
                RealmList<RealmObject> list = (RealmList<RealmObject>) get(field, row);
                if (list == null || !list.mManaged) {
                    list = new RealmList<>();
                    list.mManaged = true;
                }
                list.clear();
                list.addAll(items);
                value = list;
            }
            set(field, row, value);
        }
        return row;
    }

    /**
     * Detached deep copy; the same row met twice gives the same copy.
     */
    <E> E copyOut(E object, Map<Object, Object> done) {
        Object copy = done.get(object);
        if (copy == null) {
            copy = newInstance(object.getClass());
            done.put(object, copy);
            for (Field field : persistedFields(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmObject) {
                    value = copyOut(value, done);
                } else if (RealmList.class.isAssignableFrom(field.getType())) {
                    RealmList<RealmModel> list = new RealmList<>();
                    if (value != null) {
                        for (Object item : (RealmList<?>) value) {
                            list.add((RealmModel) copyOut(item, done));
                        }
                    }
                    value = list;
                }
                set(field, copy, value);
            }
        }
        @SuppressWarnings("unchecked")
        E result = (E) copy;
        return result;
    }

    void delete(RealmObject row) {
        Map<Object, RealmObject> table = mTables.get(row.getClass());
        if (table != null) {
            table.values().removeIf(r -> r == row);
        }
        // A deleted row reports isManaged() false in this stub; in Realm a deleted object stays
        // managed and instead reports isValid() false.
        row.mStore = null;
        for (Map<Object, RealmObject> other : mTables.values()) {
            for (RealmObject holder : other.values()) {
                for (Field field : persistedFields(holder.getClass())) {
                    Object value = get(field, holder);
                    if (value == row) {
                        set(field, holder, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(item -> item == row);
                    }
                }
            }
        }
    }

    void clear() {
        for (Map<Object, RealmObject> table : mTables.values()) {
            for (RealmObject row : table.values()) {
                // As with delete, every row emptied here stops being managed, where Realm would
                // keep such objects managed but invalid.
                row.mStore = null;
            }
        }
        mTables.clear();
    }
}
