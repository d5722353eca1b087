/*
 * Stores presence entries keyed by the mUId field in the default Realm and returns detached copies
 * from its reads. Each method opens and closes its own Realm instance. Writes report onError with
 * DATABASE_ERROR on a runtime exception and onSuccess otherwise.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.realm.RealmResults;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.Presence;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the possibility to perform addOrUpdate, remove and removeAll operations for {@link Presence}
 */
public class PresenceRepository implements RepositoryInterface<Presence> {

    /**
     * Runs one transaction per item instead of one for the batch. If the third item fails, the
     * first two stay written while onError is still reported.
     */
    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback callback, final Presence... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            for (Presence item : items) {
                // Only UId, presence and presence message are copied into a fresh object, so
                // copyToRealmOrUpdate overwrites the stored entry with exactly those values.
                final Presence newPresence = new Presence();
                newPresence.setUId(item.getUId());
                newPresence.setPresence(item.getPresence());
                newPresence.setPresenceMessage(item.getPresenceMessage());
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(newPresence);
                    }
                });
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
                return;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Looks each item up by UId and deletes the match, skipping unknown entries. All deletions
     * share one transaction, so a failure undoes the whole batch.
     */
    @Override
    public void remove(RepositoryCallback.OnRepositoryCallback callback, final Presence... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Presence presence : items) {
                        Presence presenceDb = realm.where(Presence.class).equalTo("mUId", presence.getUId()).findFirst();
                        if (presenceDb != null) {
                            presenceDb.deleteFromRealm();
                        }
                    }
                }
            });

        } catch (RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                callback = null;
                return;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Clears every presence entry. Exceptions are not caught and reach the caller after the close.
     */
    @Override
    public void removeAll() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<Presence> presenceList = realm.where(Presence.class).findAll();
                    presenceList.deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Returns an unsorted, detached copy of all entries, or an empty list when none are stored.
     */
    @Override
    public List<Presence> getAll() {
        Realm realm = null;
        List<Presence> presenceList = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<Presence> presences = realm.where(Presence.class).findAll();
            presenceList = realm.copyFromRealm(presences);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return presenceList;
    }

    /**
     * The id is matched against mUId, so callers pass the same value used as UId when saving. No
     * match gives null.
     */
    @Override
    public Presence getItemById(int id) {
        Realm realm = null;
        Presence presence = null;
        try {
            realm = Realm.getDefaultInstance();
            presence = realm.where(Presence.class).equalTo("mUId", id).findFirst();
            if (presence != null) {
                presence = realm.copyFromRealm(presence);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return presence;
    }
}
