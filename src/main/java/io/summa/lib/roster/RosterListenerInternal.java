/*
 * Internal twin of RosterListener, with the same eleven callbacks: roster and user data, group and
 * member changes, reordering, private names and errors. It is a separate type, so internal
 * subscribers register through their own methods.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserData;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.List;

public interface RosterListenerInternal {

    void onRosterGet(List<RosterGroup> roster);

    void onUserDataGet(UserData... data);

    void onAddGroup(int groupId);

    void onDeleteGroup(int groupId);

    void onAddMemberToGroup(int groupId, User user);

    void onDeleteMembersFromGroup(int groupId, User user);

    void onUpdatePrivateName();

    void onUpdateGroupOrder();

    void onRosterChange(List<RosterGroup> roster);

    void onUserDataUpdate(User[] users);

    void onError(ApiError error);

}
