/*
 * Empty implementations of both CallListListener methods, so a subclass can override only the list
 * result or only the error.
 */
package io.summa.lib.call;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.CallLogItem;

import java.util.List;

public class CallListenerAdapter implements CallListListener {

    @Override
    public void onCallListGet(List<CallLogItem> callLogItems) {

    }

    @Override
    public void onError(ApiError error) {

    }

}
