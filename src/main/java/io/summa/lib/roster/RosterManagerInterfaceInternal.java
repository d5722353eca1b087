/*
 * Internal roster operations: fetching users and the roster, and adding or removing subscribers.
 * Each subscriber type, RosterListener or RosterListenerInternal, has its own pair of methods.
 */
package io.summa.lib.roster;

public interface RosterManagerInterfaceInternal {

    void getUserDataInternal(GetUserDataListener listener, Integer... users);

    void getRosterInternal(GetRosterListener rosterListener);

    void subscribeInternal(RosterListener listener);

    void subscribeInternalListener(RosterListenerInternal listener);

    void unsubscribeInternal(RosterListener listener);

    void unsubscribeInternalListener(RosterListenerInternal listener);

}
