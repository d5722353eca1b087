package io.summa.lib.presence;

import io.summa.lib.helper.SubscriberInterface;
import io.summa.lib.model.realm.Presence;

import java.util.List;

/**
 * Public accessor for the presence manager.
 * Provides a way to register/unregister {@link PresenceListener} from updates.
 */
public interface  PresenceManagerInterface extends SubscriberInterface<PresenceListener> {
    /**
     * Method that allows to get presence for list of users.
     * @param ids are {@link Integer} values that represent user ids.
     */
    public void getPresence(Integer... ids);

    /**
     * Method that allows to get presence for list of users.
     * @param ids are {@link Integer} values that represent user ids.
     * @param callback is {@link GetPresenceListener} that contains a callback methods that will be triggered after request will be processed.
     */
    public void getPresence(GetPresenceListener callback, Integer... ids);

    /**
     * Method that allows to get presence for list of users.
     * @param ids are {@link Integer} values that represent user ids.
     * @param notifySubscribers is {@link Boolean} that decides whether subscribers are notified.
     * @param callback is {@link GetPresenceListener} that contains a callback methods that will be triggered after request will be processed.
     */
    public void getPresence(GetPresenceListener callback, boolean notifySubscribers, Integer... ids);

    /**
     * Method that allows to set presence for library client user.
     * @param status is a status of the user.
     * @param message is the presence status message.
     */
    public void setPresence(int status, String message);

    /**
     * Method that allows to set presence for library client user.
     * @param status is a status of the user.
     * @param message is the presence status message.
     * @param callback is a {@link SetPresenceListener} that will be triggered when appropriate method ( {@link SetPresenceListener#onPresenceSet()} or {@link SetPresenceListener#onError(io.summa.lib.helper.ApiError)} ) is called as the result of passed parameters.
     */
    public void setPresence(int status, String message, SetPresenceListener callback);

    /**
     * Method for getting info about current information about presence.
     * @return {@link List} of {@link Presence} instance.
     */
    public List<Presence> getPresenceData();
}
