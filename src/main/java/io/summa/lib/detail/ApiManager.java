/*
 * Declares what the API core must provide: an integer API state with a getter and setter, the
 * internal roster, presence and personal managers, and subscription for ApiReadyListener. All
 * members are protected, so only subclasses and code in this package can call them.
 */
package io.summa.lib.detail;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.personal.PersonalManagerInterfaceInternal;
import io.summa.lib.presence.PresenceManagerInterfaceInternal;
import io.summa.lib.roster.RosterManagerInterfaceInternal;

public abstract class ApiManager {

    /**
     * The meaning of each int state value is left to the subclass.
     */
    protected abstract void setApiState(int state);


    /**
     * Gets the current state of the Api.
     *
     * @return Current state of the API.
     */
    protected abstract int getApiState();

    protected abstract RosterManagerInterfaceInternal getRosterManagerInternal();

    protected abstract PresenceManagerInterfaceInternal getPresenceManagerInternal();


    protected abstract void apiReadySubscribe(ApiReadyListener subscriber);

    protected abstract void apiReadyUnsubscribe(ApiReadyListener subscriber);

    protected abstract PersonalManagerInterfaceInternal getPersonalManagerInternal();
}
