/*
 * Subscriber callbacks for roster events: the group list when fetched or changed, user data
 * fetched or updated, groups added or deleted, members added or removed, group reordering, private
 * name updates, and errors.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserData;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.List;

public interface RosterListener {

    void onRosterGet(List<RosterGroup> roster);

    void onUserDataGet(UserData... data);

    void onRosterChange(List<RosterGroup> roster);

    void onUserDataUpdate(User[] users);

    void onAddGroup(int groupId);

    void onDeleteGroup(int groupId);

    void onAddMemberToGroup(int groupId, User user);

    void onDeleteMembersFromGroup(int groupId, User user);

    void onUpdateGroupOrder();

    void onUpdatePrivateName();

    void onError(ApiError error);

}
