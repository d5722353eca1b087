// Stand-in for Realm: a query over one store's canonical objects of a class.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Field names are Java field names, also link paths such as "mPresence.mPresence"; a condition
 * whose path crosses a null link does not match. Conditions are ANDed; not() negates the next
 * condition or group.
 */
public class RealmQuery<E extends RealmModel> {

    /**
     * The value of a path that crosses a null link.
     */
    private static final Object NO_VALUE = new Object();

    private final RealmStore mStore;
    private final Class<E> mClass;
    /**
     * The open groups, innermost first; each holds its conditions.
     */
    private final Deque<List<Predicate<Object>>> mGroups = new ArrayDeque<>();
    private final Deque<Boolean> mGroupNegated = new ArrayDeque<>();
    private boolean mNegateNext;

    RealmQuery(RealmStore store, Class<E> clazz) {
        mStore = store;
        mClass = clazz;
        mGroups.push(new ArrayList<Predicate<Object>>());
    }

    private static Object value(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return NO_VALUE;
            }
            // A field name is checked here, only when a row is tested, so a bad name on a class
            // with no stored rows gives no error; Realm rejects an invalid field name with
            // IllegalArgumentException when the condition is built.
            value = RealmStore.get(RealmStore.field(value.getClass(), name), value);
        }
        return value;
    }

    private static boolean matchesAll(List<Predicate<Object>> conditions, Object row) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nulls (and null links) count as smallest.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = a == NO_VALUE ? null : a;
        b = b == NO_VALUE ? null : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (mNegateNext) {
            condition = condition.negate();
            mNegateNext = false;
        }
        mGroups.peek().add(condition);
        return this;
    }

    private RealmQuery<E> is(final String fieldName, final Object expected, final boolean equal) {
        return add(row -> {
            Object value = value(row, fieldName);
            return value != NO_VALUE && Objects.equals(value, expected) == equal;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return is(fieldName, value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return is(fieldName, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return is(fieldName, value, false);
    }

    /**
     * Case-insensitive substring match (Case has only INSENSITIVE).
     */
    public RealmQuery<E> contains(final String fieldName, final String value, Case casing) {
        final String needle = value.toLowerCase(Locale.ROOT);
        return add(row -> {
            Object haystack = value(row, fieldName);
            return haystack instanceof String && ((String) haystack).toLowerCase(Locale.ROOT).contains(needle);
        });
    }

    public RealmQuery<E> not() {
        mNegateNext = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        mGroupNegated.push(mNegateNext);
        mNegateNext = false;
        mGroups.push(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        final List<Predicate<Object>> group = mGroups.pop();
        mNegateNext = mGroupNegated.pop();
        return add(row -> matchesAll(group, row));
    }

    private List<E> matches() {
        List<E> rows = new ArrayList<>();
        for (RealmObject row : mStore.rows(mClass)) {
            if (matchesAll(mGroups.getLast(), row)) {
                rows.add(mClass.cast(row));
            }
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        Realm.LOCK.lock();
        try {
            // The result is a fixed snapshot taken now, so later writes never show up in it; a
            // RealmResults from Realm is live and updates after each commit.
            return new RealmResults<>(mStore, matches());
        } finally {
            Realm.LOCK.unlock();
        }
    }

    /**
     * The first match in insertion order, or null.
     */
    public E findFirst() {
        Realm.LOCK.lock();
        try {
            List<E> rows = matches();
            return rows.isEmpty() ? null : rows.get(0);
        } finally {
            Realm.LOCK.unlock();
        }
    }

    public RealmResults<E> findAllSorted(final String fieldName, Sort sortOrder) {
        Realm.LOCK.lock();
        try {
            List<E> rows = matches();
            Comparator<E> order = (a, b) -> compare(value(a, fieldName), value(b, fieldName));
            Collections.sort(rows, sortOrder == Sort.DESCENDING ? order.reversed() : order);
            return new RealmResults<>(mStore, rows);
        } finally {
            Realm.LOCK.unlock();
        }
    }

    /**
     * The largest value of the field among the matches, or null when nothing matches.
     */
    public Number max(String fieldName) {
        Realm.LOCK.lock();
        try {
            Object max = null;
            for (E row : matches()) {
                Object value = value(row, fieldName);
                if (value != NO_VALUE && compare(value, max) > 0) {
                    max = value;
                }
            }
            return (Number) max;
        } finally {
            Realm.LOCK.unlock();
        }
    }
}
