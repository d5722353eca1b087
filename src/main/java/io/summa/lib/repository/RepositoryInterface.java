/*
 * Generic contract for Realm-backed stores: callback-reporting add/update and remove over varargs,
 * listing, lookup by id, clearing.
 */
package io.summa.lib.repository;

import io.realm.RealmModel;

import java.util.List;

public interface RepositoryInterface <T extends RealmModel> {
    void addOrUpdate(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, T... items);
    void remove(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, T... items);
    List<T> getAll();
    T getItemById(int id);
    void removeAll();
}
