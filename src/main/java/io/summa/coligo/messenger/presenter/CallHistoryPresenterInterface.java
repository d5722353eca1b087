/*
 * Contract between the call history screen and its presenter: the view displays indicators, groups
 * or an error, and the action listener is what the view calls to load or update history.
 */
package io.summa.coligo.messenger.presenter;

import io.summa.coligo.messenger.model.CallGroup;

import java.util.List;

public interface CallHistoryPresenterInterface {

    interface CallHistoryView {

        void setRefreshIndicator(boolean active);

        void setProgressIndicator(boolean active);

        void showCallHistory(List<CallGroup> callGroups);

        void showCallHistoryError();
    }

    interface CallHistoryActionListener {

        void loadCallHistory(boolean init);

        void updateCallHistory(List<CallGroup> callGroups);
    }
}
