package io.summa.lib.authentication;

import io.summa.lib.helper.SubscriberInterface;
import io.summa.lib.model.realm.General;

/**
 * Provides authentication functionality.
 */
public interface AuthenticationManagerInterface extends SubscriberInterface<AuthenticationListener> {

    /**
     * Logs in the user.
     *
     * @param username The user name.
     * @param password The user password.
     */
    void logIn(String username, String password);

    /**
     * Logs in the user.
     *
     * @param username the user name.
     * @param password the user password
     * @param callback for notifying client about the result of asynchronous operation of login
     */
    void logIn(String username, String password, LoginListener callback);

    /**
     * Only stores a flag; how it affects later logins or stored credentials is up to the
     * implementing manager.
     */
    void setRememberMe(boolean rememberMe);

    /**
     * @return true if currently logged in
     */
    boolean isLoggedIn();

    /**
     * @return the currently logged in user's general info
     */
    General getGeneralInfo();

    /**
     * Forces a disconnect from server and reconnects again.
     */
    void reconnect();

    /**
     * Logs out from Api.
     */
    void logOut();
}
