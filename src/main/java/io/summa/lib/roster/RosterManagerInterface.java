/*
 * Public contract for roster work: fetching groups and user data, editing private and favourite
 * groups, and reading users and groups. Most operations that reach the server come in three
 * overloads. The first takes a per-call listener plus a flag for whether RosterListener
 * subscribers are also told. The second takes only the listener, and the third takes neither. It
 * extends SubscriberInterface typed to RosterListener, so broadcast roster events go to
 * RosterListener implementations.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.SubscriberInterface;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;

import java.util.List;

public interface RosterManagerInterface extends SubscriberInterface<RosterListener> {

    void getRoster(GetRosterListener listener, boolean shouldNotifySubscribers);

    void getRoster(GetRosterListener listener);

    void getRoster();

    RosterGroup getOnlineGroup();

    RosterGroup getFavouritesGroup();

    /**
     * User ids are varargs, so one call can ask for several users.
     */
    void getUserData(GetUserDataListener listener, boolean shouldNotifySubscribers, Integer... userIds);

    void getUserData(GetUserDataListener listener, Integer... userIds);

    void getUserData(Integer... userIds);

    List<User> searchUsersByName(String searchedName);

    /**
     * Renaming and reordering have no listener overload; their signatures give no way to report
     * the outcome to the caller.
     */
    void updateGroupName(int groupId, String name);

    void updateGroupOrder(Integer... groups);

    /**
     * The new group's id comes back through the listener's onGroupAdded(int).
     */
    void addPrivateGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, String name, Integer... userIds);

    void addPrivateGroup(RosterGroupListener listener, String name, Integer... userIds);

    void addPrivateGroup(String name, Integer... userIds);

    void deletePrivateGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, int groupId);

    void deletePrivateGroup(RosterGroupListener listener, int groupId);

    void deletePrivateGroup(int groupId);

    void addMembersToPrivateGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, int groupId, Integer... members);

    void addMembersToPrivateGroup(RosterGroupListener listener, int groupId, Integer... members);

    void addMembersToPrivateGroup(int groupId, Integer... members);

    void deleteMembersFromPrivateGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, int groupId, Integer... members);

    void deleteMembersFromPrivateGroup(RosterGroupListener listener, int groupId, Integer... members);

    void deleteMembersFromPrivateGroup(int groupId, Integer... members);

    /**
     * Favourite-group methods take no group id, unlike the private-group methods.
     */
    void addMembersToFavouriteGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, Integer... members);

    void addMembersToFavouriteGroup(RosterGroupListener listener, Integer... members);

    void addMembersToFavouriteGroup(Integer... members);

    void deleteMembersFromFavouriteGroup(RosterGroupListener listener, boolean shouldNotifySubscribers, Integer... members);

    void deleteMembersFromFavouriteGroup(RosterGroupListener listener, Integer... members);

    void deleteMembersFromFavouriteGroup(Integer... members);

    /**
     * These lookups return their values directly instead of through a listener.
     */
    User getUserBySipPhone(String sipPhone);

    User getUserDataById(int userId);

    List<User> getUsers();

    List<RosterGroup> getGroups();

}
