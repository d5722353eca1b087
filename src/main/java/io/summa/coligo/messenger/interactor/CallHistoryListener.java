/*
 * Receives either the grouped call history or the error that stopped loading it.
 */
package io.summa.coligo.messenger.interactor;

import io.summa.coligo.messenger.model.CallGroup;
import io.summa.lib.helper.ApiError;

import java.util.List;

public interface CallHistoryListener {
    void onCallHistoryResponse(List<CallGroup> callGroup);
    void onCallHistoryError(ApiError error);
}
