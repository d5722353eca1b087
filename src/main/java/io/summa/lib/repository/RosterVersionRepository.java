/*
 * Keeps the roster version number in the default Realm. add writes a row, update changes the
 * stored number of the row with the same id, remove deletes every row, and getVersion reads the
 * number of the first row. Each call opens its own instance and closes it in finally.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.RealmRosterVersion;

public class RosterVersionRepository {

    public void add(final RealmRosterVersion item, RepositoryCallback.OnRepositoryCallback onRepositoryCallback) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(item);
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The callback is cleared after reporting the error, so the finally block does not
            // also report success. Other exception types skip onError: onSuccess is reported in
            // finally, and then the exception propagates.
            if (onRepositoryCallback != null) {
                onRepositoryCallback.onError(ApiError.DATABASE_ERROR);
                onRepositoryCallback = null;
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (onRepositoryCallback != null) {
                onRepositoryCallback.onSuccess();
            }
        }
    }

    public void update(final RealmRosterVersion item, RepositoryCallback.OnRepositoryCallback onRepositoryCallback) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmRosterVersion version = realm.where(RealmRosterVersion.class)
                            .equalTo("id", item.getId())
                            .findFirst();

                    // An id with no stored row leaves the store unchanged.
                    if (version != null) {
                        version.setRosterVersion(item.getRosterVersion());
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public void remove(RepositoryCallback.OnRepositoryCallback onRepositoryCallback) {
        Realm realm = null;
        boolean isDeleted = false;
        try {
            realm = Realm.getDefaultInstance();

            realm.beginTransaction();
            // deleteAllFromRealm returns false when there was nothing to delete, so an empty store
            // reports onError. An exception here also leaves isDeleted false, so onError is
            // reported before the exception propagates.
            isDeleted = realm.where(RealmRosterVersion.class).findAll().deleteAllFromRealm();
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
            if (onRepositoryCallback != null) {
                if (isDeleted) {
                    onRepositoryCallback.onSuccess();
                } else {
                    onRepositoryCallback.onError(ApiError.DATABASE_ERROR);
                }
            }
        }
    }

    public Integer getVersion() {
        Realm realm = null;
        Integer version = null;
        try {
            realm = Realm.getDefaultInstance();

            // Returns null when no row exists; if there are several rows, only the first one found
            // counts.
            RealmRosterVersion rosterVersion = realm.where(RealmRosterVersion.class).findFirst();

            if (rosterVersion != null) {
                version = rosterVersion.getRosterVersion();
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return version;
    }

}
