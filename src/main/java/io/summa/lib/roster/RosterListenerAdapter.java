/*
 * Gives each RosterListener callback an empty body. A subscriber can extend it and override only
 * the events it handles, and every other event is ignored. Its methods hold no state and do
 * nothing, so calling them in any order, or more than once, has no effect.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.UserData;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.List;

public class RosterListenerAdapter implements RosterListener {

    @Override
    public void onRosterGet(List<RosterGroup> roster) {

    }

    @Override
    public void onUserDataGet(UserData... data) {

    }

    @Override
    public void onRosterChange(List<RosterGroup> roster) {

    }

    @Override
    public void onUserDataUpdate(User[] users) {

    }

    @Override
    public void onAddGroup(int groupId) {

    }

    @Override
    public void onDeleteGroup(int groupId) {

    }

    @Override
    public void onAddMemberToGroup(int groupId, User user) {

    }

    @Override
    public void onDeleteMembersFromGroup(int groupId, User user) {

    }

    @Override
    public void onUpdateGroupOrder() {

    }

    @Override
    public void onUpdatePrivateName() {

    }

    @Override
    public void onError(ApiError error) {

    }

}
