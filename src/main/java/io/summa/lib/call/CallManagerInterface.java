package io.summa.lib.call;

/**
 * Only the two-argument overload lets callers choose whether subscribers are notified too.
 */
public interface CallManagerInterface {

    /**
     * Gets call log items.
     *
     */
    void getCallList();


    /**
     * Gets call log items and sends them back to client.
     *
     * @param callListCallback callback receiving the returned data
     *
     * @see #getCallList(GetCallListCallback, boolean)
     */
    void getCallList(final GetCallListCallback callListCallback);


    /**
     * Gets call log items and sends them back to client.
     *
     * @param callListCallback callback receiving the returned data
     * @param shouldNotifySubscribers if true, subscribers are notified too
     */
    void getCallList(final GetCallListCallback callListCallback, boolean shouldNotifySubscribers);
}
