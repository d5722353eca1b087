// Stand-in for Realm: a small in-memory store per configuration, kept for the life of the process.
package io.realm;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An instance is a handle on a shared store. Writes go straight to the store's canonical objects,
 * so reads inside a transaction see its writes. One global reentrant lock guards every read and
 * write and is held for a whole transaction, so instances opened and closed inside a transaction on
 * the same thread keep working, and other threads wait.
 */
public class Realm {

    static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Stores by path (files dir + "/" + name), like realm files: they outlive the instances.
     */
    private static final Map<String, RealmStore> sStores = new HashMap<>();
    private static volatile Context sContext;
    private static volatile RealmConfiguration sDefaultConfiguration;

    private final RealmStore mStore;
    /**
     * Transactions begun and not yet committed on this instance; close() ends them.
     */
    private int mOpenTransactions;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        mStore = store;
    }

    /**
     * Remembers the context (its files dir places the stores) and makes the default store
     * ("default.realm") the default configuration.
     */
    public static void init(Context context) {
        sContext = context;
        sDefaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static File getFilesDir() {
        if (sContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return sContext.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = sDefaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        LOCK.lock();
        try {
            RealmStore store = sStores.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore();
                sStores.put(configuration.getPath(), store);
            }
            return new Realm(store);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Runs the transaction under the lock; an exception is rethrown (writes made before it stay).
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
     * Runs synchronously: the callers pass no callbacks and report success right away.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    public void beginTransaction() {
        LOCK.lock();
        mOpenTransactions++;
    }

    public void commitTransaction() {
        mOpenTransactions--;
        LOCK.unlock();
    }

    /**
     * Ends only this instance's own open transactions; the data stays in the store.
     */
    public void close() {
        while (mOpenTransactions > 0) {
            commitTransaction();
        }
    }

    /**
     * Empties this instance's store only.
     */
    public void deleteAll() {
        LOCK.lock();
        try {
            mStore.clear();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Deep upsert by primary key; returns the canonical (managed) object.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        LOCK.lock();
        try {
            return mStore.upsert(object);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Returns a detached deep copy, with unmanaged lists.
     */
    public <E extends RealmModel> E copyFromRealm(E object) {
        LOCK.lock();
        try {
            return mStore.copyOut(object, new IdentityHashMap<Object, Object>());
        } finally {
            LOCK.unlock();
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        LOCK.lock();
        try {
            Map<Object, Object> copies = new IdentityHashMap<>();
            List<E> list = new ArrayList<>();
            for (E object : objects) {
                list.add(mStore.copyOut(object, copies));
            }
            return list;
        } finally {
            LOCK.unlock();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(mStore, clazz);
    }
}
