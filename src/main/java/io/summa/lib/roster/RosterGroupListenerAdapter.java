/*
 * Gives every RosterGroupListener callback an empty body. A caller can subclass it and override
 * only the outcomes it needs; all other outcomes are ignored.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;

public class RosterGroupListenerAdapter implements RosterGroupListener {

    @Override
    public void onUsersAddedToGroup() {

    }

    @Override
    public void onUsersRemovedFromGroup() {

    }

    @Override
    public void onGroupAdded(int groupId) {

    }

    @Override
    public void onGroupRemoved() {

    }

    @Override
    public void onError(ApiError apiError) {

    }

}
