package io.summa.lib.call;

/**
 * Only the two-argument overload lets callers get null instead of an empty list when there are no
 * items, so callers of it must handle both.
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
     * @param returnNullIfNoItems if true return null instead of empty call list when there are no call log items
     */
    void getCallList(final GetCallListCallback callListCallback, boolean returnNullIfNoItems);
}
