/*
 * Presenter between a call history view and a CallHistoryInteractor that it creates itself. A load
 * request turns an indicator on, asks the interactor for the grouped call logs and, on either
 * result, turns the same indicator off before showing the groups or an error. An update passes
 * view-supplied groups through the interactor and shows what comes back, with no indicator.
 */
package io.summa.coligo.messenger.presenter;

import io.summa.coligo.messenger.interactor.CallHistoryInteractor;
import io.summa.coligo.messenger.interactor.CallHistoryInterface;
import io.summa.coligo.messenger.interactor.CallHistoryListener;
import io.summa.coligo.messenger.model.CallGroup;
import io.summa.lib.helper.ApiError;

import java.util.List;

public class CallHistoryPresenter implements CallHistoryPresenterInterface.CallHistoryActionListener {

    private CallHistoryPresenterInterface.CallHistoryView mCallHistoryView;
    private CallHistoryInterface mCallHistoryInteractor;

    public CallHistoryPresenter(CallHistoryPresenterInterface.CallHistoryView callHistoryView) {
        mCallHistoryView = callHistoryView;
        mCallHistoryInteractor = new CallHistoryInteractor();
    }

    @Override
    public void loadCallHistory(final boolean init) {
        // The init flag is captured by the callbacks below, so the indicator switched on here is
        // the same one switched off later: loadCallHistory(true) calls setProgressIndicator(true)
        // and then setProgressIndicator(false), and false uses the refresh indicator instead.
        initLoadingIndicator(init, true);

        mCallHistoryInteractor.loadCallHistory(new CallHistoryListener() {

            @Override
            public void onCallHistoryResponse(List<CallGroup> callLog) {
                // The indicator is cleared before the view is updated, on success here and on
                // error below, so it never stays active after a response.
                initLoadingIndicator(init, false);
                mCallHistoryView.showCallHistory(callLog);
            }

            @Override
            public void onCallHistoryError(ApiError error) {
                initLoadingIndicator(init, false);
                mCallHistoryView.showCallHistoryError();
            }
        });
    }

    @Override
    public void updateCallHistory(List<CallGroup> callGroups) {
        // Unlike loading, no indicator is shown; the view only receives the interactor's resulting
        // groups or an error call.
        mCallHistoryInteractor.updateCallHistory(new CallHistoryListener() {

            @Override
            public void onCallHistoryResponse(List<CallGroup> callLog) {
                mCallHistoryView.showCallHistory(callLog);
            }

            @Override
            public void onCallHistoryError(ApiError error) {
                mCallHistoryView.showCallHistoryError();
            }
        }, callGroups);
    }

    /**
     * Chooses between the first-load progress indicator (init true) and the pull-to-refresh
     * indicator (init false), then sets it to the given state.
     */
    private void initLoadingIndicator(boolean init, boolean active) {
        if (init) {
            mCallHistoryView.setProgressIndicator(active);
        } else {
            mCallHistoryView.setRefreshIndicator(active);
        }
    }
}
