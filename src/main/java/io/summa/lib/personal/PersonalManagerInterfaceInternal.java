/*
 * Declares internal access for reading a User and saving user data with a callback.
 */
package io.summa.lib.personal;

import io.summa.lib.model.realm.User;

public interface PersonalManagerInterfaceInternal {
    public User getPersonalDataInternal();
    public void setUserDataInternal(OnUserDataSetCallback callback, User user);
}
