// Stand-in for Realm: the result of a query, a read-only snapshot of the matching managed rows.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final RealmStore mStore;
    private final List<E> mRows;

    RealmResults(RealmStore store, List<E> rows) {
        mStore = store;
        mRows = rows;
    }

    @Override
    public E get(int index) {
        return mRows.get(index);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    public E first() {
        return mRows.get(0);
    }

    /**
     * Deletes every row of this result from the store; false when the result was empty.
     */
    public boolean deleteAllFromRealm() {
        Realm.LOCK.lock();
        try {
            for (E row : mRows) {
                if (((RealmObject) row).mStore == mStore) {
                    mStore.delete((RealmObject) row);
                }
            }
            return !mRows.isEmpty();
        } finally {
            Realm.LOCK.unlock();
        }
    }
}
