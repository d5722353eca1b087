package io.summa.lib.call;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.CallLogItem;

import java.util.List;

/**
 * Used for communicating the result of {@link CallManagerInterface#getCallList(GetCallListCallback)} and
 * {@link CallManagerInterface#getCallList()} operations to clients.
 *
 * This interface must be implemented by a client application's class in order to receive call list.
 */
public interface GetCallListCallback {

    /**
     * Used to return call log list.
     *
     * @param callLogItems returned items
     */
    void onCallListGet(List<CallLogItem> callLogItems);

    /**
     * Used to return error, if error has occurs.
     *
     * @param error error which occurs
     */
    void onError(ApiError error);

}
