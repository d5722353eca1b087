package io.summa.lib.helper;

import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.authentication.AuthenticationManagerInterface;
import io.summa.lib.call.CallManagerInterface;
import io.summa.lib.connection.ConnectionManagerInterface;
import io.summa.lib.filestorage.FileStorageManagerInterface;
import io.summa.lib.groupchat.GroupChatManagerInterface;
import io.summa.lib.personal.PersonalManagerInterface;
import io.summa.lib.presence.PresenceManagerInterface;
import io.summa.lib.roster.RosterManagerInterface;

/**
 * Public entry point of the library. It hands out the manager for each feature area and reports
 * API readiness. ApiControllerInternal is the internal counterpart and adds a setter for the
 * state.
 */
public interface ApiController {
    /**
     * Getter method for the {@link io.summa.lib.call.CallManagerInterface}
     *
     * @return CallManagerInterface
     */
    CallManagerInterface getCallManager();

    /**
     * Getter method for the {@link io.summa.lib.presence.PresenceManagerInterface}
     *
     * @return PresenceManagerInterface
     */
    PresenceManagerInterface getPresenceManager();

    /**
     * Getter method for the {@link io.summa.lib.roster.RosterManagerInterface}
     *
     * @return RosterManagerInterface
     */
    RosterManagerInterface getRosterManager();

    /**
     * Getter method for the {@link io.summa.lib.personal.PersonalManagerInterface}
     *
     * @return PersonalManagerInterface
     */
    PersonalManagerInterface getPersonalManager();

    /**
     * Getter method for the {@link io.summa.lib.authentication.AuthenticationManagerInterface}
     *
     * @return AuthenticationManagerInterface
     */
    AuthenticationManagerInterface getAuthenticationManager();

    /**
     * Getter method for the {@link io.summa.lib.connection.ConnectionManagerInterface} in the Web Socket.
     *
     * @return ConnectionManagerInterface
     */
    ConnectionManagerInterface getConnectionManager();

    /**
     * Getter method for the GroupChatManagerInterface. Through SubscriberInterface, that manager
     * also takes GroupChatListener subscriptions.
     */
    GroupChatManagerInterface getGroupChatManager();

    /**
     * Getter method for the {@link io.summa.lib.filestorage.FileStorageManagerInterface} in the Web Socket.
     *
     * @return FileStorageManagerInterface
     */
    FileStorageManagerInterface getFileStorageManager();

    /**
     * Getter method for API state.
     *
     * @return API state
     */
    int getApiState();

    /**
     * If Api is ready to make unprotected api calls.
     *
     * @return  true if ready, false if not
     */
    boolean isApiReady();

    /**
     * Subscribes a listener to Ready state
     * @param listener
     */
    void apiReadySubscribe(ApiReadyListener listener);

    /**
     * Unsubscribes a listener from Ready state
     * @param listener
     */
    void apiReadyUnsubscribe(ApiReadyListener listener);
}
