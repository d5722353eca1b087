/*
 * Turns the server's raw call log into the two lists the call history screen shows, missed calls
 * and all calls, and reports them through a CallHistoryListener. loadCallHistory asks the call
 * manager for the log and handleCallHistory classifies each item against the user's own SIP
 * number. updateCallHistory refreshes the user attached to each entry of an existing grouping on a
 * worker thread, then hands the same list back on the main thread. Every callback checks the
 * listener for null first.
 */
package io.summa.coligo.messenger.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import io.summa.coligo.messenger.LibAppApplication;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.model.CallGroup;
import io.summa.coligo.messenger.model.CallLog;
import io.summa.coligo.messenger.service.LibService;
import io.summa.lib.call.GetCallListCallback;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.CallLogItem;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryInteractor implements CallHistoryInterface {

    public void loadCallHistory(final CallHistoryListener listener) {
        LibService.getApiInstance().getCallManager().getCallList(new GetCallListCallback() {
            @Override
            public void onCallListGet(List<CallLogItem> callLogItems) {
                handleCallHistory(listener, callLogItems);
            }

            @Override
            public void onError(ApiError error) {
                if (listener != null) {
                    listener.onCallHistoryError(error);
                }
            }
        });
    }

    /**
     * The CallLog objects in callGroups are changed in place on a new thread, and the same list
     * instance is handed back once the loop ends.
     */
    public void updateCallHistory(final CallHistoryListener listener, final List<CallGroup> callGroups) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(CallGroup callGroup : callGroups) {
                    for(CallLog callLog : callGroup.getCallLogs()) {
                        // Entries with no user keep none; the others are replaced by the roster
                        // manager's current data for the same id.
                        if(callLog.getUser() != null) {
                            User user = LibService.getApiInstance().getRosterManager().getUserDataById(callLog.getUser().getId());
                            callLog.setUser(user);
                        }
                    }
                }

                // A Handler on the main looper makes the listener run on the UI thread; the empty
                // message serves only to trigger handleMessage.
                new Handler(Looper.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (listener != null) {
                            listener.onCallHistoryResponse(callGroups);
                        }
                    }
                }.sendMessage(Message.obtain());
            }
        }).start();
    }

    /**
     * An item whose destination equals the user's own SIP number is incoming and is matched on its
     * source; any other item is outgoing and matched on its destination. Example: with own number
     * 100, an item from 200 to 100 with duration 0 is missed and goes in both lists, with duration
     * 45 it is answered and goes only in the all list, and an item from 100 to 300 is outgoing.
     */
    private void handleCallHistory(CallHistoryListener listener, List<CallLogItem> callLogItems) {
        List<CallGroup> callGroupList = new ArrayList<>();
        User mPersonalUser = LibService.getApiInstance().getPersonalManager().getPersonalData();
        ArrayList<CallLog> mMissedCallList = new ArrayList<>();
        ArrayList<CallLog> mAllCallList = new ArrayList<>();
        CallLog callLog;
        User user;
        for (CallLogItem callLogItem : callLogItems) {
            if (callLogItem.getDestination().equals(mPersonalUser.getSipPhone())) {
                user = LibService.getApiInstance().getRosterManager().getUserBySipPhone(callLogItem.getSource());
                // An empty source stays empty: the adapters show it as the no-caller-id string with
                // the anonymous icon, and calling it back is refused.
                callLog = new CallLog(user, callLogItem.getSource(),
                        callLogItem.getDuration(), Util.handleTimestamp(callLogItem.getTimestamp()));
                // call direction: 2 = missed, 1 = incoming, 0 = outgoing
                if (Integer.valueOf(callLogItem.getDuration()).equals(0)) {
                    callLog.setCallDirection(CallLog.CALL_INCOMING_MISSED);
                    mMissedCallList.add(callLog);
                } else {
                    callLog.setCallDirection(CallLog.CALL_INCOMING_ANSWERED);
                }
                mAllCallList.add(callLog);
            } else {
                user = LibService.getApiInstance().getRosterManager().getUserBySipPhone(callLogItem.getDestination());
                callLog = new CallLog(user, callLogItem.getDestination(), callLogItem.getDuration(),
                        Util.handleTimestamp(callLogItem.getTimestamp()), CallLog.CALL_OUTGOING);
                mAllCallList.add(callLog);
            }
        }
        // Every missed entry is also in the all list, so this holds exactly when at least one item
        // exists; with no items the listener gets an empty list instead of two empty groups,
        // otherwise missed comes first and all second.
        if (!mMissedCallList.isEmpty() || !mAllCallList.isEmpty()) {
            CallGroup missedCallGroups = new CallGroup(LibAppApplication.getAppContext().getResources().getString(R.string.call_missed), mMissedCallList);
            CallGroup allCallGroups = new CallGroup(LibAppApplication.getAppContext().getResources().getString(R.string.call_all), mAllCallList);
            callGroupList.add(missedCallGroups);
            callGroupList.add(allCallGroups);
        }
        if (listener != null) {
            listener.onCallHistoryResponse(callGroupList);
        }
    }
}
