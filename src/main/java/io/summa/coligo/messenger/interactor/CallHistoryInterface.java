/*
 * Contract for loading grouped call history and refreshing the users in an existing grouping.
 */
package io.summa.coligo.messenger.interactor;

import io.summa.coligo.messenger.model.CallGroup;

import java.util.List;

public interface CallHistoryInterface {

    void loadCallHistory(CallHistoryListener listener);
    void updateCallHistory(CallHistoryListener listener, List<CallGroup> callGroupList);
}
