/*
 * Callbacks that report the outcome of roster group edits, including the new id of a created
 * group, or an error.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;

public interface RosterGroupListener {

    void onUsersAddedToGroup();

    void onUsersRemovedFromGroup();

    void onGroupAdded(int groupId);

    void onGroupRemoved();

    void onError(ApiError apiError);

}
