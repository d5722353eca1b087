/*
 * Stores contacts and the logged-in user as User rows in the default Realm, keyed by id. Each
 * query or write opens its own default instance and closes it in finally. Stored rows are returned
 * as copies detached with copyFromRealm, so callers can keep them after the instance closes.
 * Writes load or build a detached User, set fields from the input and save it with
 * copyToRealmOrUpdate, which replaces the row with that id. The logged-in user is the row with
 * isLoggedIn true, and list and search queries leave it out.
 */
package io.summa.lib.repository;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;

import java.util.ArrayList;
import java.util.List;

public class UserRepository implements RepositoryInterface<User> {

    public UserRepository() {
    }

    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, final User... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (final User item : items) {
                        User contactModel = getItemById(item.getId());

                        if (contactModel == null) {
                            contactModel = new User();
                        }

                        contactModel.setId(item.getId());
                        contactModel.setFirstName(item.getFirstName());
                        contactModel.setEmail(item.getEmail());
                        contactModel.setSipPhone(item.getSipPhone());
                        contactModel.setImageUrl(item.getImageUrl());
                        contactModel.setPresence(item.getPresence() == null ? createDefaultPresence(item.getId()) : item.getPresence());

                        realm.copyToRealmOrUpdate(contactModel);
                    }
                }
            });
        } catch (RuntimeException e) {
            // executeTransaction cancels the transaction before rethrowing, so no item from this
            // call is saved. The callback is then cleared, so finally does not also send
            // onSuccess.
            e.printStackTrace();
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

    @Override
    public void remove(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, final User... items) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (final User item : items) {
                        User contactModel = realm.where(User.class)
                                .equalTo("id", item.getId())
                                .findFirst();

                        if (contactModel != null) {
                            contactModel.deleteFromRealm();
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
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

    @Override
    public void removeAll() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmResults<User> model = realm.where(User.class).findAll();
                    model.deleteAllFromRealm();
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public List<User> getAll() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmResults<User> results = realm.where(User.class)
                    .notEqualTo("isLoggedIn", true)
                    .findAllSorted("firstName", Sort.ASCENDING);

            return realm.copyFromRealm(results);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public User getItemById(int id) {
        Realm realm = null;
        User model = null;
        try {
            realm = Realm.getDefaultInstance();

            User user = realm.where(User.class)
                    .equalTo("id", id)
                    .findFirst();

            if (user != null) {
                model = realm.copyFromRealm(user);
            } else {
                model = User.makeUnknownUser(id);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return model;
    }

    /**
     * Runs one query per id and keeps the input order, so the result has one entry per id,
     * duplicates included. Missing ids get makeUnknownUser placeholders, and an empty array gives
     * an empty list.
     */
    public List<User> getUsersById(int[] ids) {
        Realm realm = null;
        List<User> models = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();

            for (int id : ids) {
                User user = realm.where(User.class)
                        .equalTo("id", id)
                        .findFirst();

                if (user != null) {
                    models.add(realm.copyFromRealm(user));
                } else {
                    models.add(User.makeUnknownUser(id));
                }
            }

        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return models;
    }

    /**
     * Returns a detached copy of the first row with isLoggedIn true, or null when no user is
     * logged in.
     */
    public User getPersonalData() {
        Realm realm = null;
        User model = null;
        try {
            realm = Realm.getDefaultInstance();

            User user = realm.where(User.class)
                    .equalTo("isLoggedIn", true)
                    .findFirst();

            if (user != null) {
                model = realm.copyFromRealm(user);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return model;
    }

    public void addOrUpdatePersonalData(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, final User item) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    final RealmResults<User> users = realm.where(User.class)
                            .equalTo("isLoggedIn", true)
                            .findAll();

                    User model;
                    // Starts from item's stored row when a user is logged in, so fields not set
                    // below (such as presence) keep their stored values. The row is written under
                    // item's id. A stored logged-in row with a different id is logged out.
                    if (!users.isEmpty()) {
                        model = getItemById(item.getId());
                    } else {
                        // When nobody is logged in, the row is built from a new User. A stored row
                        // with item's id therefore has fields not set below, such as presence,
                        // overwritten by copyToRealmOrUpdate.
                        model = new User();
                    }
                    for (User user : users) {
                        if (user.getId() != item.getId()) {
                            user.setIsLoggedIn(false);
                        }
                    }

                    model.setId(item.getId());
                    model.setFirstName(item.getFirstName());
                    model.setEmail(item.getEmail());
                    model.setSipPhone(item.getSipPhone());
                    model.setImageUrl(item.getImageUrl());
                    // The flag comes from item. Example: stored logged-in id 7, item id 9 with the
                    // flag true gives row 7 logged out and row 9 saved as the only logged-in user.
                    // If item's flag is false, no logged-in user remains.
                    model.setIsLoggedIn(item.getIsLoggedIn());
                    model.setHostname(item.getHostname());
                    realm.copyToRealmOrUpdate(model);
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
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

    public void setPersonalImage(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, final String path) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // getPersonalData opens and closes its own instance and returns a detached copy. That
            // copy is changed and written back by primary key. If no user is logged in nothing is
            // written, and success is still reported. This method catches every Exception, not
            // only RuntimeException.
            final User personalData = getPersonalData();
            if (personalData != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        personalData.setImageUrl(path);
                        // personalData is detached, so setImageUrl alone changes nothing stored;
                        // copyToRealmOrUpdate writes the whole copy back by id.
                        realm.copyToRealmOrUpdate(personalData);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Each presence is matched to a user by its uId through getItemById. A uId with no stored row
     * gets a makeUnknownUser placeholder, which is saved with that presence when it is not null.
     * Users that already exist have their stored presence replaced.
     */
    public void populatePresenceData(RepositoryCallback.OnRepositoryCallback onRepositoryCallback, final List<Presence> presenceList) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (Presence presence : presenceList) {
                        User contactModel = getItemById(presence.getUId());
                        if (contactModel != null) {
                            contactModel.setPresence(presence);
                            realm.copyToRealmOrUpdate(contactModel);
                        }
                    }
                }
            });
        } catch (RuntimeException e) {
            e.printStackTrace();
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

    /**
     * Filters on the linked presence's mPresence field, so users without a presence never match.
     * The logged-in user is left out, and results are sorted by first name.
     */
    public List<User> getOnlineUsers() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmResults<User> results = realm.where(User.class)
                    .equalTo("mPresence.mPresence", Presence.ONLINE)
                    .notEqualTo("isLoggedIn", true)
                    .findAllSorted("firstName", Sort.ASCENDING);

            return realm.copyFromRealm(results);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Substring match on first name, ignoring case. A null constraint throws NullPointerException
     * at toLowerCase before any query, and finally then closes the instance.
     */
    public List<User> getUserByName(String constraint) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            RealmResults<User> results = realm.where(User.class)
                    .contains("firstName", constraint.toLowerCase(), Case.INSENSITIVE)
                    .notEqualTo("isLoggedIn", true)
                    .findAllSorted("firstName", Sort.ASCENDING);

            return realm.copyFromRealm(results);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Exact match on sipPhone. Returns the first matching row as a detached copy, or null when
     * none match.
     */
    public User getUserBySipPhone(String sipPhone) {
        Realm realm = null;
        User model = null;
        try {
            realm = Realm.getDefaultInstance();

            User user = realm.where(User.class)
                    .equalTo("sipPhone", sipPhone)
                    .findFirst();

            if (user != null) {
                model = realm.copyFromRealm(user);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return model;
    }

    /**
     * Used when a saved contact has no presence: offline, empty message, and uId set to the
     * contact's id so the presence points back to it.
     */
    private Presence createDefaultPresence(int id) {
        Presence presence = new Presence();
        presence.setUId(id);
        presence.setPresence(Presence.OFFLINE);
        presence.setPresenceMessage("");

        return presence;
    }

}
