/*
 * Callback that delivers fetched user records as an array, or an API error.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.User;

public interface GetUserDataListener {

    void onUserDataGet(User[] data);

    void onError(ApiError error);

}
