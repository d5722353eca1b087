/*
 * Keeps a single General record of login settings in a separate Realm opened with
 * RepositoryHelper.generalConfig(). Reads go through getItemById, which ignores its id and returns
 * a detached copy of the first stored record. Each persist method reads that record, changes its
 * own fields and hands it to addOrUpdate, which copies every field onto the stored record. Reading
 * first is what keeps the fields a call does not touch. The remove and list operations are not
 * supported and throw.
 */
package io.summa.lib.repository;

import io.realm.Realm;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.General;

import java.util.List;

/**
 * Provides the stored values for the user (login - password, saved login - password, remember me option,
 * user id and sepa)
 */
public class GeneralRepository implements RepositoryInterface<General> {

    public static final String TAG = GeneralRepository.class.getSimpleName();

    /**
     * Every item overwrites the same single record, so with several items the last one wins. All
     * fields come from the item, so a partly filled General resets the others to whatever it
     * holds.
     */
    @Override
    public void addOrUpdate(RepositoryCallback.OnRepositoryCallback callback, final General... items) {
        Realm realm = null;
        try {
            realm = Realm.getInstance(RepositoryHelper.generalConfig());
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (General general : items) {
                        General generalDb = getItemById(0);
                        if (generalDb == null) {
                            generalDb = new General();
                        }
                        generalDb.setPassword(general.getPassword());
                        generalDb.setUsername(general.getUsername());
                        generalDb.setRememberMe(general.getRememberMe());
                        generalDb.setSavedPassword(general.getSavedPassword());
                        generalDb.setSavedUsername(general.getSavedUsername());
                        generalDb.setSavedPassword(general.getSavedPassword());
                        generalDb.setUserId(general.getUserId());
                        generalDb.setSepa(general.getSepa());
                        realm.copyToRealmOrUpdate(generalDb);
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
     * These unsupported operations throw a RuntimeException at once instead of doing nothing.
     */
    @Deprecated
    @Override
    public void remove(final RepositoryCallback.OnRepositoryCallback callback, final General... items) {
        throw new RuntimeException("Unsupported operation");
    }

    @Deprecated
    @Override
    public void removeAll() {
        throw new RuntimeException("Unsupported operation");
    }

    @Deprecated
    @Override
    public List<General> getAll() {
        throw new RuntimeException("Unsupported operation");
    }

    /**
     * Returns a copy of the first General in the store whatever id is passed, or null when nothing
     * has been saved.
     */
    @Override
    public General getItemById(int id) {
        Realm realm = null;
        General general = null;
        try {
            realm = Realm.getInstance(RepositoryHelper.generalConfig());
            general = realm.where(General.class).findFirst();
            if (general != null) {
                general = realm.copyFromRealm(general);
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
        return general;
    }

    /**
     * Passes no callback, so a failed write is only printed to the stack trace.
     */
    public void persistUsernamePassword(String mUsername, String mPassword) {
        General generalDb = getItemById(0);
        if (generalDb == null) {
            generalDb = new General();
        }
        generalDb.setUsername(mUsername);
        generalDb.setPassword(mPassword);
        addOrUpdate(null, generalDb);
    }

    public void persistSavedUsernamePassword(String mSavedUsername, String mSavedPassword) {
        General generalDb = getItemById(0);
        if (generalDb == null) {
            generalDb = new General();
        }
        generalDb.setSavedUsername(mSavedUsername);
        generalDb.setSavedPassword(mSavedPassword);
        addOrUpdate(null, generalDb);
    }

    /**
     * Same read-modify-write as above: persistRememberMe(true) keeps the stored username and
     * password because they come from the loaded record.
     */
    public void persistRememberMe(boolean rememberMe) {
        General generalDb = getItemById(0);
        if (generalDb == null) {
            generalDb = new General();
        }
        generalDb.setRememberMe(rememberMe);
        addOrUpdate(null, generalDb);
    }

    public void persistUserIdSepa(int mUserId, String mSepa) {
        General generalDb = getItemById(0);
        if (generalDb == null) {
            generalDb = new General();
        }
        generalDb.setUserId(mUserId);
        generalDb.setSepa(mSepa);
        addOrUpdate(null, generalDb);
    }

    /**
     * Callers never need a null check here: before anything is saved they get an unsaved General
     * with its default values.
     */
    public General getGeneralInfo() {
        General general = getItemById(0);
        // Nothing stored yet: passing empty general object in this case
        if (general == null) {
            general = new General();
        }
        return general;
    }
}
