// Stand-in for Realm: base class of the stored models; a canonical row of a store is "managed".
package io.realm;

/**
 * Has no persisted state of its own: the only field is transient, so Gson (which reflects
 * superclass fields) and the store's field copy both skip it.
 */
public abstract class RealmObject implements RealmModel {

    /**
     * The store this object is the canonical row of, or null for an unmanaged object.
     */
    transient RealmStore mStore;

    public final boolean isManaged() {
        return mStore != null;
    }

    /**
     * Removes the row from its store, from every RealmList holding it, and nulls links to it.
     */
    public final void deleteFromRealm() {
        Realm.LOCK.lock();
        try {
            if (mStore == null) {
                throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
            }
            mStore.delete(this);
        } finally {
            Realm.LOCK.unlock();
        }
    }
}
