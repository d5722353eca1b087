/*
 * Holds a named group of call logs, keeping the list reference it is given instead of a copy, so
 * later changes to that list show through getCallLogs.
 */
package io.summa.coligo.messenger.model;

import java.util.List;

public class CallGroup {

    private String mName;
    private List<CallLog> mCallLogs;

    public CallGroup(String name, List<CallLog> callLogs) {
        mName = name;
        mCallLogs = callLogs;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public List<CallLog> getCallLogs() {
        return mCallLogs;
    }

    public void setCallList(List<CallLog> mCallLogs) {
        this.mCallLogs = mCallLogs;
    }
}
