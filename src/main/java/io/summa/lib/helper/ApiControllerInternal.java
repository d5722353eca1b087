package io.summa.lib.helper;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.connection.ConnectionManagerInterface;
import io.summa.lib.personal.PersonalManagerInterfaceInternal;
import io.summa.lib.presence.PresenceManagerInterfaceInternal;
import io.summa.lib.roster.RosterManagerInterfaceInternal;

/**
 * Counterpart of ApiController for use inside the library. It exposes the internal manager
 * interfaces and, unlike the public interface, lets the API state be set. The state is a plain
 * int, so setApiState must be given values that getApiState readers expect.
 */
public interface ApiControllerInternal {
    /**
     * Getter method for the {@link PresenceManagerInterfaceInternal}
     *
     * @return {@link PresenceManagerInterfaceInternal}
     */
    PresenceManagerInterfaceInternal getPresenceManagerInternal();

    /**
     * Getter method for the {@link RosterManagerInterfaceInternal}
     *
     * @return {@link RosterManagerInterfaceInternal}
     */
    RosterManagerInterfaceInternal getRosterManagerInternal();

    /**
     * Getter method for the {@link PersonalManagerInterfaceInternal}
     *
     * @return {@link PersonalManagerInterfaceInternal}
     */
    PersonalManagerInterfaceInternal getPersonalManagerInternal();

    /**
     * Getter method for the WebSockets {@link io.summa.lib.connection.ConnectionManagerInterface}
     *
     * @return {@link io.summa.lib.connection.ConnectionManagerInterface}
     */
    ConnectionManagerInterface getConnectionManager();

    /**
     * Getter method for API state.
     *
     * @return API state
     */
    int getApiState();

    /**
     * Setter method for API state.
     *
     * @param state
     */
    void setApiState(int state);

    /**
     * Subscribes a listener to Ready state
     * @param listener {@link ApiReadyListener} listener
     */
    void apiReadySubscribe(ApiReadyListener listener);

    /**
     * Unsubscribes a listener from Ready state
     * @param listener {@link ApiReadyListener} listener
     */
    void apiReadyUnsubscribe(ApiReadyListener listener);
}
