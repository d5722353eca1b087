/*
 * Stores roster groups in the default Realm and returns them as detached copies that outlive the
 * Realm instance each method opens and closes. Membership changes load a group copy with
 * getItemById, edit its user list in a transaction and write the whole group back, with users
 * looked up by id through UserRepository. Only IllegalArgumentException is turned into onError
 * with DATABASE_ERROR. When none is thrown the callback gets onSuccess, even if nothing was found
 * to change.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the possibility to perform addOrUpdate, remove and removeAll operations for {@link RosterGroup}
 */
public class GroupRepository implements RepositoryInterface<RosterGroup> {

    /**
     * Builds a new RosterGroup from the item's id, name, type and user list. The stored record is
     * not read first, so it is overwritten with exactly these values.
     */
    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback callback, final RosterGroup... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (RosterGroup group : items) {
                        RosterGroup rosterGroup = new RosterGroup();
                        rosterGroup.setId(group.getId());
                        rosterGroup.setName(group.getName());
                        rosterGroup.setType(group.getType());
                        rosterGroup.setUserList(group.getUserList());
                        realm.copyToRealmOrUpdate(rosterGroup);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(ApiError.DATABASE_ERROR);
                // Nulling the local parameter keeps the finally block from following onError with
                // onSuccess.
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
     * Deletes each group found by id; items with no stored match are skipped without error.
     */
    @Override
    public void remove(RepositoryCallback.OnRepositoryCallback callback, final RosterGroup... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (RosterGroup group : items) {
                        RosterGroup rosterGroup = realm.where(RosterGroup.class).equalTo("id", group.getId()).findFirst();
                        if (rosterGroup != null) {
                            rosterGroup.deleteFromRealm();
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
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
     * Deletes all groups in one transaction. Failures are not caught and reach the caller.
     */
    @Override
    public void removeAll() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<RosterGroup> rosterGroups = realm.where(RosterGroup.class).findAll();
                    rosterGroups.deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public List<RosterGroup> getAll() {
        Realm realm = null;
        List<RosterGroup> rosterGroupsList = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            // Ordered by id ascending and detached with copyFromRealm for use after the close.
            RealmResults<RosterGroup> rosterGroups = realm.where(RosterGroup.class).findAllSorted("id", Sort.ASCENDING);
            rosterGroupsList = realm.copyFromRealm(rosterGroups);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return rosterGroupsList;
    }

    /**
     * Returns a detached copy of the group with that id, or null. Editing the copy has no effect
     * until it is written back.
     */
    @Override
    public RosterGroup getItemById(int id) {
        Realm realm = null;
        RosterGroup rosterGroup = null;
        try {
            realm = Realm.getDefaultInstance();
            rosterGroup = realm.where(RosterGroup.class).equalTo("id", id).findFirst();
            if (rosterGroup != null) {
                rosterGroup = realm.copyFromRealm(rosterGroup);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return rosterGroup;
    }

    /**
     * Adds the users with the given ids to a group, skipping ids with no stored user. If the group
     * does not exist, no transaction runs but onSuccess is still called.
     */
    public void addGroupUsers(RepositoryCallback.OnRepositoryCallback callback, int groupId, final Integer... userId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            final RosterGroup rosterGroup = getItemById(groupId);
            if (rosterGroup != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int id : userId) {
                            User user = new UserRepository().getItemById(id);
                            if (user != null) {
                                // When contains finds the user, that entry is removed first and
                                // the user appended, so it moves to the end instead of appearing
                                // twice. For example, [1, 2, 3] plus a matching user 1 gives [2,
                                // 3, 1].
                                if (rosterGroup.getUserList().contains(user)) {
                                    rosterGroup.getUserList().remove(user);
                                }
                                rosterGroup.getUserList().add(user);
                            }
                        }
                        // The group is written back even when no id matched, which stores the
                        // loaded copy unchanged.
                        realm.copyToRealmOrUpdate(rosterGroup);
                    }
                });
            }
        } catch (IllegalArgumentException e) {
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
     * Removes the users with the given ids from a group. Ids with no stored user, or whose user is
     * not in the list, are skipped. A missing group still ends in onSuccess.
     */
    public void removeGroupUsers(RepositoryCallback.OnRepositoryCallback callback, int groupId, final Integer... userId) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            final RosterGroup rosterGroup = getItemById(groupId);
            if (rosterGroup != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int id : userId) {
                            User user = new UserRepository().getItemById(id);
                            if (user != null && rosterGroup.getUserList().contains(user)) {
                                rosterGroup.getUserList().remove(user);
                            }
                        }
                        realm.copyToRealmOrUpdate(rosterGroup);
                    }
                });
            }
        } catch (IllegalArgumentException e) {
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
     * Exact name match. When several groups share the name, the first result is copied out; no
     * match returns null.
     */
    public RosterGroup getGroupByName(String name) {
            Realm realm = null;
            RosterGroup rosterGroup = null;
            try {
                realm = Realm.getDefaultInstance();
                rosterGroup = realm.where(RosterGroup.class).equalTo("name", name).findFirst();
                if (rosterGroup != null) {
                    rosterGroup = realm.copyFromRealm(rosterGroup);
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
            return rosterGroup;
    }
}
