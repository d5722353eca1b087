/*
 * Keeps a local copy of the roster, its users and groups, in step with the server and reports
 * changes to listeners. getRoster sends the stored roster version, then either stores a full
 * roster (getRosterItems) or applies a delta (getRosterUpdatedItems); both paths end in
 * fetchRoster, which writes presences into users, rebuilds the Online group and announces the
 * roster. Favourite and private group edits send a request first and change the repositories only
 * when the server answers. registerApiController must run first; readiness then subscribes to
 * roster-update pushes and presence updates, which move users in and out of the Online group.
 * notifyObservers reaches public subscribers through the main-thread runner and internal listeners
 * on the calling thread.
 */
package io.summa.lib;

import android.util.Log;

import com.google.gson.GsonBuilder;

import io.realm.RealmList;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.detail.BaseManager;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.ServerMethods;
import io.summa.lib.model.Group;
import io.summa.lib.model.RealmRosterVersion;
import io.summa.lib.model.RosterParams;
import io.summa.lib.model.UserData;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.GetPresenceListener;
import io.summa.lib.presence.PresenceListenerAdapterInternal;
import io.summa.lib.repository.GroupRepository;
import io.summa.lib.repository.RepositoryCallback;
import io.summa.lib.repository.RosterVersionRepository;
import io.summa.lib.repository.UserRepository;
import io.summa.lib.request.ParamsInterface;
import io.summa.lib.request.RequestListener;
import io.summa.lib.request.RequestManagerInterface;
import io.summa.lib.roster.GetRosterListener;
import io.summa.lib.roster.GetUserDataListener;
import io.summa.lib.roster.RosterGroupListener;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerInternal;
import io.summa.lib.roster.RosterManagerInterface;
import io.summa.lib.roster.RosterManagerInterfaceInternal;
import io.summa.lib.websocket.ServerNotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Subscribers of type RosterListener live in the base class, and RosterEvent selects the callback.
 * As an ApiReadyListener it follows the connection lifecycle, and as a ServerNotificationListener
 * it receives pushed roster updates.
 */
public class RosterManager extends BaseManager<RosterListener, RosterManager.RosterEvent> implements ApiReadyListener, RosterManagerInterface, RosterManagerInterfaceInternal, ServerNotificationListener {

    public static final String TAG = RosterManager.class.getSimpleName();

    /**
     * Holds RosterGroup records. getGroups, the favourites lookup, the Online group and every
     * group edit read or write through this one instance.
     */
    private GroupRepository groupRepository;
    /**
     * Internal listeners. notifyObservers calls them directly on the calling thread, unlike
     * mSubscriberList, which is dispatched through the main-thread runner.
     */
    private List<RosterListenerInternal> rosterListeners = new ArrayList<>();
    /**
     * One fixed instance, so the unsubscribe calls in the lifecycle methods remove the same object
     * that onApiReady added. Each presence update is passed to onPresenceUpdate, which adjusts the
     * Online group.
     */
    private PresenceListenerAdapterInternal presenceListener = new PresenceListenerAdapterInternal() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            Log.d(TAG, "onPresenceStatusUpdate() called with: " + "presence = [" + presence + "]");

            onPresenceUpdate(presence);
        }
    };
    /**
     * Sends every server method used here and delivers ROSTER_UPDATE pushes back to
     * notificationReceived.
     */
    private RequestManagerInterface requestManager;
    /**
     * execute moves repository work off the caller's thread, and executeOnMainThread is used for
     * public subscriber callbacks.
     */
    private ThreadManager threadManager;
    private UserRepository userRepository;
    /**
     * Stores the last roster version written by addRosterVersion. RosterVersionParams reads it
     * when a roster request is built.
     */
    private RosterVersionRepository rosterVersionRepository;

    /**
     * Creates the repositories here, but mApiController is only available after
     * registerApiController. Anything that reaches presence or personal data, such as fetchRoster,
     * addRosterVersion and onPresenceUpdate, therefore needs that call to have happened first.
     */
    protected RosterManager(RequestManagerInterface requestManager) {
        this.requestManager = requestManager;
        groupRepository = new GroupRepository();
        userRepository = new UserRepository();
        rosterVersionRepository = new RosterVersionRepository();
        threadManager = ThreadManager.getThreadManager();
    }

    /**
     * The base class handles the controller first, because the next line already uses
     * mApiController. Subscribing for readiness is what later triggers onApiReady.
     */
    @Override
    public void registerApiController(Api summaApiController) {
        super.registerApiController(summaApiController);

        mApiController.apiReadySubscribe(this);
    }

    @Override
    public void onApiReady() {
        // Subscribes to ROSTER_UPDATE pushes, so notificationReceived can start a new getRoster
        // whenever the server reports a change.
        requestManager.subscribeToNotifications(ServerMethods.ROSTER_UPDATE, this);
        // The listener is removed before it is added, so a repeated ready event does not register
        // the same presence listener a second time.
        mApiController.getPresenceManagerInternal().unsubscribeInternalListener(presenceListener);
        mApiController.getPresenceManagerInternal().subscribeInternalListener(presenceListener);
    }

    /**
     * Presence updates are dropped while the connection is being set up. onApiReady subscribes
     * again once the API is usable.
     */
    @Override
    public void onApiConnecting() {
        mApiController.getPresenceManagerInternal().unsubscribeInternalListener(presenceListener);
    }

    /**
     * Same as onApiConnecting: a disconnected API must not keep pushing presence changes into the
     * Online group.
     */
    @Override
    public void onApiDisconnected() {
        mApiController.getPresenceManagerInternal().unsubscribeInternalListener(presenceListener);
    }

    /**
     * Has no direct listener, so the result goes to subscribers only. notificationReceived uses
     * this form.
     */
    @Override
    public void getRoster() {
        getRoster(null, true);
    }

    /**
     * The result goes only to the given listener; subscribers receive no event for this request.
     */
    @Override
    public void getRoster(GetRosterListener listener) {
        getRoster(listener, false);
    }

    /**
     * Both outcomes are reported per flag: subscribers when shouldNotifySubscribers is true, and
     * the listener when it is not null. On success the result arrives later from fetchRoster,
     * after all repository writes.
     */
    @Override
    public void getRoster(final GetRosterListener listener, final boolean shouldNotifySubscribers) {

        // The same object is used twice. sendMessage reads getParams to build the request, and the
        // response handler calls getParams again to choose between the full and the delta path.
        // Each call reads the stored version anew.
        final RosterVersionParams versionParams = new RosterVersionParams();

        requestManager.sendMessage(ServerMethods.ROSTER_GET_2, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                // The first element of the response array holds the roster as a JSON string. Gson
                // is told to skip fields without @Expose, so only the annotated fields of
                // RosterParams are filled.
                RosterResponse rosterResponse = new RosterResponse(result);
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                RosterParams rosterParams = gsonBuilder.create().fromJson(rosterResponse.getJson(), RosterParams.class);

                // No stored roster version: store the full roster, otherwise apply the changes
                if (versionParams.getParams().isNull(0)) {
                    getRosterItems(rosterParams, listener, shouldNotifySubscribers);
                } else {
                    getRosterUpdatedItems(rosterParams, listener, shouldNotifySubscribers);
                }
            }

            // A failed request leaves the repositories and the stored version untouched, so the
            // next getRoster sends the same version again.
            @Override
            public void onError(ApiError error, Object... result) {
                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }, versionParams);
    }

    /**
     * Final step of every roster load. It fetches presences, then on a threadManager worker writes
     * them into the stored users, rebuilds the Online group and reports success. getRosterItems
     * calls it after storing the version, and getRosterUpdatedItems calls it when its tracker
     * reaches zero.
     */
    private void fetchRoster(final GetRosterListener listener, final boolean shouldNotifySubscribers) {
        mApiController.getPresenceManagerInternal().getPresenceInternal(new GetPresenceListener() {
            @Override
            public void onPresenceGet(final List<Presence> presenceList) {
                // The presence callback hands the repository work to threadManager.execute rather
                // than doing it on the callback's own thread.
                threadManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        userRepository.populatePresenceData(new RepositoryCallback.OnRepositoryCallback() {
                            @Override
                            public void onSuccess() {
                                // populateOnlineGroup is started before getGroups is read for the
                                // event, so the Online group is rebuilt from the presences just
                                // written.
                                populateOnlineGroup();
                                if (shouldNotifySubscribers) {
                                    // The event carries the full sorted group list from getGroups
                                    // as data[0].
                                    notifyObservers(RosterEvent.ON_ROSTER_GET, getGroups());
                                }

                                if (listener != null) {
                                    listener.onRosterGet();
                                }
                            }

                            @Override
                            public void onError(ApiError error) {
                                if (shouldNotifySubscribers) {
                                    notifyObservers(RosterEvent.ON_ERROR, error);
                                }

                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        }, presenceList);
                    }
                });
            }

            // When the presence lookup fails, nothing is written to users and no roster event is
            // sent; only the error is reported.
            @Override
            public void onError(ApiError error) {
                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Sorts each group's user list in place before returning, so the repository's lists themselves
     * are reordered. The order is by lower-cased first name. For example, "bob" and "Alice" become
     * "Alice", "bob".
     */
    @Override
    public List<RosterGroup> getGroups() {
        List<RosterGroup> userGroups = groupRepository.getAll();
        for (RosterGroup rosterGroup : userGroups) {
            // A raw Comparator casts both elements to User, which assumes every element of a user
            // list is a User.
            Collections.sort(rosterGroup.getUserList(), new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByFirstName((User) lhs, (User) rhs);
                }

                // Lower-casing makes the order ignore case. Collections.sort is stable, so users
                // with equal names keep their current relative order.
                private int compareByFirstName(User item1, User item2) {
                    String name1 = item1.getFirstName().toLowerCase();
                    String name2 = item2.getFirstName().toLowerCase();
                    return name1.compareTo(name2);
                }
            });
        }

        return userGroups;
    }

    @Override
    public List<User> getUsers() {
        return userRepository.getAll();
    }

    @Override
    public List<User> searchUsersByName(String value) {
        return userRepository.getUserByName(value);
    }

    /**
     * The favourites group is the stored group whose id equals RosterGroup.TAGGED.
     */
    @Override
    public RosterGroup getFavouritesGroup() {
        return groupRepository.getItemById(RosterGroup.TAGGED);
    }

    /**
     * Fire-and-forget form: no listener, and subscribers are notified.
     */
    @Override
    public void addMembersToFavouriteGroup(final Integer... userIds) {
        addMembersToFavouriteGroup(null, true, userIds);
    }

    /**
     * Listener form: only the listener is told, and subscribers are not.
     */
    @Override
    public void addMembersToFavouriteGroup(final RosterGroupListener listener, final Integer... userIds) {
        addMembersToFavouriteGroup(listener, false, userIds);
    }

    /**
     * ROSTER_SET_TAGGED_USER takes the complete favourites list rather than a change, so the
     * request lists the current members plus the new ids. If any requested id is already present,
     * USER_EXISTS is reported and nothing is sent. For example, with favourites {1,2}, adding
     * (3,2) queues 3, then hits 2, reports the error and drops 3 as well.
     */
    @Override
    public void addMembersToFavouriteGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final Integer... userIds) {

        RosterGroup favoritesGroup = getFavouritesGroup();
        final List<Integer> favoriteUserIds = new ArrayList<>();
        // A favourites group without a user list is treated as having no members.
        if (favoritesGroup.getUserList() != null) {
            for (User friend : favoritesGroup.getUserList()) {
                favoriteUserIds.add(friend.getId());
            }
        }
        for (Integer id : userIds) {
            // An id repeated within userIds counts as already present the second time, because its
            // first occurrence was just added to favoriteUserIds.
            if (!favoriteUserIds.contains(id)) {
                favoriteUserIds.add(id);
            } else {
                if (listener != null) {
                    listener.onError(ApiError.USER_EXISTS);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, ApiError.USER_EXISTS);
                }
                return;
            }
        }

        // The local favourites group is only changed after the server accepts the new list. A
        // server error leaves local state as it was.
        final RequestListener requestListener = new RequestListener() {
            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }

            @Override
            public void onResponse(final Object... result) {
                // The group is read again after the response to get its id for the local write and
                // for the events.
                RosterGroup favouritesGroup = getFavouritesGroup();
                groupRepository.addGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onUsersAddedToGroup();
                        }

                        if (shouldNotifySubscribers) {
                            for (Integer userId : userIds) {
                                // One event per requested id, each pairing the favourites group id
                                // with the locally stored user for that id.
                                notifyObservers(RosterEvent.ON_ADD_MEMBERS_TO_GROUP, favouritesGroup.getId(), getUserDataById(userId));
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }

                        if (shouldNotifySubscribers) {
                            notifyObservers(RosterEvent.ON_ERROR, error);
                        }

                    }
                }, favouritesGroup.getId(), userIds);
            }
        };

        // The list holds the old members followed by the new ids. FavouriteMembersParams turns it
        // into the request body.
        requestManager.sendMessage(ServerMethods.ROSTER_SET_TAGGED_USER, requestListener, new FavouriteMembersParams(favoriteUserIds));
    }

    @Override
    public void deleteMembersFromFavouriteGroup(final Integer... userIds) {
        deleteMembersFromFavouriteGroup(null, true, userIds);
    }

    @Override
    public void deleteMembersFromFavouriteGroup(final RosterGroupListener listener, final Integer... userIds) {
        deleteMembersFromFavouriteGroup(listener, false, userIds);
    }

    /**
     * Mirrors the add: it builds the full list that remains after removal and sends it. Any id
     * that is not currently a favourite reports USER_DOES_NOT_EXIST, and nothing is sent. Removing
     * every member sends an empty list, which FavouriteMembersParams encodes as [null].
     */
    @Override
    public void deleteMembersFromFavouriteGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final Integer... userIds) {
        final RosterGroup favoritesGroup = getFavouritesGroup();
        final List<Integer> favoriteUsers = new ArrayList<>();
        if (favoritesGroup.getUserList() != null) {
            for (User friend : favoritesGroup.getUserList()) {
                favoriteUsers.add(friend.getId());
            }
        }
        for (Integer id : userIds) {
            if (favoriteUsers.contains(id)) {
                // id is an Integer, so this calls List.remove(Object) and removes the matching
                // value, not an index. For example, with [5,7], removing 7 leaves [5] rather than
                // failing on index 7.
                favoriteUsers.remove(id);
            } else {
                if (listener != null) {
                    listener.onError(ApiError.USER_DOES_NOT_EXIST);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, ApiError.USER_DOES_NOT_EXIST);
                }
                return;
            }
        }

        RequestListener requestListener = new RequestListener() {
            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    RosterManager.this.notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }

            @Override
            public void onResponse(final Object... result) {
                RosterGroup favouritesGroup = RosterManager.this.getFavouritesGroup();

                // The local group loses the requested ids only after the server has accepted the
                // shortened list.
                RosterManager.this.groupRepository.removeGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) {
                            listener.onUsersRemovedFromGroup();
                        }

                        if (shouldNotifySubscribers) {
                            for (Integer userId : userIds) {
                                notifyObservers(RosterEvent.ON_DELETE_MEMBERS_FROM_GROUP, favouritesGroup.getId(), getUserDataById(userId));
                            }
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }

                        if (shouldNotifySubscribers) {
                            notifyObservers(RosterEvent.ON_ERROR, error);
                        }
                    }
                }, favouritesGroup.getId(), userIds);
            }
        };

        requestManager.sendMessage(ServerMethods.ROSTER_SET_TAGGED_USER, requestListener, new FavouriteMembersParams(favoriteUsers));
    }

    /**
     * Both the listener and the subscriber flag are off here, so the fetched data reaches no one.
     */
    @Override
    public void getUserData(Integer... userIds) {
        getUserData(null, userIds);
    }

    @Override
    public void getUserData(final GetUserDataListener listener, Integer... userIds) {
        getUserData(listener, false, userIds);
    }

    /**
     * An empty id array becomes null, so "no ids" and "null" send the same [null] request. For
     * example, getUserData() sends [null], while getUserData(4, 9) sends [[4,9]].
     */
    @Override
    public void getUserData(final GetUserDataListener listener, final boolean shouldNotifySubscribers, Integer... userIds) {
        if (userIds != null && userIds.length == 0) {
            userIds = null;
        }

        final Integer[] finalUserIds = userIds;

        final RequestListener requestListener = new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                // The users are parsed with a plain Gson, with no @Expose filtering, unlike the
                // roster. They are handed to listeners only and are not stored in the user
                // repository.
                UserDataResponse userDataResponse = new UserDataResponse(result);
                GsonBuilder gsonBuilder = new GsonBuilder();
                User[] userArr = gsonBuilder.create().fromJson(userDataResponse.getJson(), User[].class);
                if (listener != null) {
                    listener.onUserDataGet(userArr);
                }

                if (shouldNotifySubscribers) {
                    // Casting to Object[] passes the array itself as the varargs data, so
                    // notifyObservers receives the user array whole instead of wrapped in a
                    // one-element array.
                    notifyObservers(RosterEvent.ON_USER_DATA_GET, (Object[]) userArr);
                }
            }

            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }
        };

        requestManager.sendMessage(ServerMethods.USER_DATA_GET, requestListener, new UserDataParams(finalUserIds));
    }

    @Override
    public void addPrivateGroup(String groupName, Integer... userIds) {
        addPrivateGroup(null, groupName, userIds);
    }

    @Override
    public void addPrivateGroup(final RosterGroupListener listener, final String groupName, final Integer... userIds) {
        addPrivateGroup(listener, false, groupName, userIds);
    }

    /**
     * The server creates the group and returns its id. The local copy gets that id, the given
     * name, type "5" and an empty user list. The ids sent to the server are not put into the local
     * user list. The listener and subscribers are told straight after the write is started, and
     * the repository callbacks do nothing.
     */
    @Override
    public void addPrivateGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final String groupName, final Integer... userIds) {
        requestManager.sendMessage(ServerMethods.GROUP_PRIVATE_ADD, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                // On a parse failure the group id stays 0, and the local group and the events then
                // use 0.
                AddGroupResponse addGroupResponse = new AddGroupResponse(result);
                Group group = new Group();
                group.setGroupType(5);
                group.setGroupID(addGroupResponse.getGroupId());
                group.setGroupLabel(groupName);

                RosterGroup rosterGroup = new RosterGroup();
                rosterGroup.setId(addGroupResponse.getGroupId());
                rosterGroup.setName(groupName);
                rosterGroup.setType("5");
                rosterGroup.setUserList(new RealmList<User>());

                groupRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, rosterGroup);

                if (listener != null) {
                    listener.onGroupAdded(addGroupResponse.getGroupId());
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ADD_GROUP, addGroupResponse.getGroupId());
                }
            }

            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }
        }, new AddPrivateGroupParams(groupName, userIds));
    }

    @Override
    public void deletePrivateGroup(int groupId) {
        deletePrivateGroup(null, groupId);
    }

    @Override
    public void deletePrivateGroup(final RosterGroupListener listener, final int groupId) {
        deletePrivateGroup(listener, false, groupId);
    }

    @Override
    public void deletePrivateGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final int groupId) {
        // On success the group is removed locally through a RosterGroup that carries only the id.
        // Errors from that removal are not reported, and listeners are told right away.
        requestManager.sendMessage(ServerMethods.GROUP_PRIVATE_DELETE, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                RosterGroup rosterGroup = new RosterGroup();
                rosterGroup.setId(groupId);

                groupRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, rosterGroup);

                if (listener != null) {
                    listener.onGroupRemoved();
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_REMOVE_GROUP, groupId);
                }
            }

            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }
        }, new GroupIdParams(groupId));
    }

    @Override
    public void addMembersToPrivateGroup(int groupId, Integer... userIds) {
        addMembersToPrivateGroup(null, groupId, userIds);
    }

    @Override
    public void addMembersToPrivateGroup(final RosterGroupListener listener, final int groupId, final Integer... userIds) {
        addMembersToPrivateGroup(listener, false, groupId, userIds);
    }

    @Override
    public void addMembersToPrivateGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final int groupId, final Integer... userIds) {
        // The member change is sent to the server first. Locally the ids are added to the group
        // afterwards, and one ON_ADD_MEMBERS_TO_GROUP event per id is sent without waiting for the
        // repository callback.
        requestManager.sendMessage(ServerMethods.GROUP_PRIVATE_ADD_MEMBER, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                groupRepository.addGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, groupId, userIds);

                if (listener != null) {
                    listener.onUsersAddedToGroup();
                }

                if (shouldNotifySubscribers) {
                    for (Integer userId : userIds) {
                        notifyObservers(RosterEvent.ON_ADD_MEMBERS_TO_GROUP, groupId, getUserDataById(userId));
                    }
                }
            }

            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }
        }, new GroupMembersParams(groupId, userIds));
    }

    @Override
    public void deleteMembersFromPrivateGroup(int groupId, Integer... userIds) {
        deleteMembersFromPrivateGroup(null, groupId, userIds);
    }

    @Override
    public void deleteMembersFromPrivateGroup(final RosterGroupListener listener, final int groupId, final Integer... userIds) {
        deleteMembersFromPrivateGroup(listener, false, groupId, userIds);
    }

    @Override
    public void deleteMembersFromPrivateGroup(final RosterGroupListener listener, final boolean shouldNotifySubscribers, final int groupId, final Integer... userIds) {
        // Same pattern as addMembersToPrivateGroup: server first, then a local removal whose
        // result is not reported, then one event per user id.
        requestManager.sendMessage(ServerMethods.GROUP_PRIVATE_DELETE_MEMBER, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                groupRepository.removeGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, groupId, userIds);

                if (listener != null) {
                    listener.onUsersRemovedFromGroup();
                }

                if (shouldNotifySubscribers) {
                    for (Integer userId : userIds) {
                        notifyObservers(RosterEvent.ON_DELETE_MEMBERS_FROM_GROUP, groupId, getUserDataById(userId));
                    }
                }
            }

            @Override
            public void onError(ApiError error, Object... result) {
                if (listener != null) {
                    listener.onError(error);
                }

                if (shouldNotifySubscribers) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }
        }, new GroupMembersParams(groupId, userIds));
    }

    /**
     * Has no listener or flag, so subscribers are always told. The local groups are not reordered
     * here. For example, the ids (3,1,2) are sent as [3,1,2].
     */
    @Override
    public void updateGroupOrder(final Integer... groupIds) {
        requestManager.sendMessage(ServerMethods.GROUP_UPDATE_ORDER, new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                notifyObservers(RosterEvent.ON_UPDATE_GROUP_ORDER);
            }

            @Override
            public void onError(ApiError error, Object... result) {
                notifyObservers(RosterEvent.ON_ERROR, error);
            }
        }, new GroupOrderParams(groupIds));
    }

    /**
     * Only the server is asked to rename. The local group keeps its old name, and the success
     * event carries no data.
     */
    @Override
    public void updateGroupName(final int groupId, final String groupName) {
        final RequestListener requestListener = new RequestListener() {
            @Override
            public void onResponse(Object... result) {
                notifyObservers(RosterEvent.ON_UPDATE_PRIVATE_GROUP_NAME);
            }

            @Override
            public void onError(ApiError error, Object... result) {
                notifyObservers(RosterEvent.ON_ERROR, error);
            }
        };

        requestManager.sendMessage(ServerMethods.GROUP_UPDATE_GROUP_NAME, requestListener, new RenameGroupParams(groupId, groupName));
    }

    @Override
    public User getUserDataById(int userId) {
        return userRepository.getItemById(userId);
    }

    @Override
    public User getUserBySipPhone(String sipPhone) {
        return userRepository.getUserBySipPhone(sipPhone);
    }

    /**
     * The version is stored under the user's own id, taken from personal data, with no completion
     * callback. The personal manager's data must be available when this runs.
     */
    public void addRosterVersion(int rosterVersion) {
        RealmRosterVersion realmRosterVersion = new RealmRosterVersion();
        realmRosterVersion.setId(mApiController.getPersonalManagerInternal().getPersonalDataInternal().getId());
        realmRosterVersion.setRosterVersion(rosterVersion);
        rosterVersionRepository.add(realmRosterVersion, null);
    }

    /**
     * Full-roster path, used when no version is stored. The user list of each group is filled from
     * the userData delivered in the same response, then users, groups and the version are written
     * in that order, and fetchRoster runs last.
     */
    public void getRosterItems(final RosterParams params, final GetRosterListener listener, final boolean shouldNotifySubscribers) {

        // The recents group is removed through an object that carries only its id. List.remove
        // uses equals, so this relies on RosterGroup equality by id.
        RosterGroup removeGroup = new RosterGroup();
        removeGroup.setId(RosterGroup.RECENTS);
        params.getRoster().remove(removeGroup);
        for (RosterGroup rosterGroup : params.getRoster()) {
            for (int userId : rosterGroup.getGroupMembers()) {
                User user = new User();
                user.setId(userId);
                // contains and indexOf compare against a User that carries only an id, so lookup
                // relies on User equality by id. Members missing from userData are skipped. For
                // example, members [4,9] with only user 4 in userData yield a list holding just
                // user 4.
                if (params.getUserData().contains(user)) {
                    if (rosterGroup.getUserList().contains(user)) {
                        // An existing entry equal to this user is removed before the userData
                        // instance is added, so the group ends up holding the full record without
                        // a duplicate.
                        rosterGroup.getUserList().remove(params.getUserData().get(params.getUserData().indexOf(user)));
                    }
                    rosterGroup.getUserList().add(params.getUserData().get(params.getUserData().indexOf(user)));
                }
            }
        }

        // Each write starts only after the previous one succeeds. A failure stops the chain and
        // reaches the listener only, not subscribers, and the version is not stored, so the next
        // request is again a full load.
        userRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
            @Override
            public void onSuccess() {
                groupRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        addRosterVersion(params.getVersion());
                        fetchRoster(listener, shouldNotifySubscribers);
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }, params.getRoster().toArray(new RosterGroup[params.getRoster().size()]));
            }

            @Override
            public void onError(ApiError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }, params.getUserData().toArray(new User[params.getUserData().size()]));
    }


    /**
     * Delta path, used when a version is stored. Each section starts its own writes, and each
     * finished write calls tracker.endUpdate. The call that reaches zero stores the version and
     * runs fetchRoster. A write whose callback reports an error does not count down, so in that
     * case neither happens.
     */
    public void getRosterUpdatedItems(final RosterParams params, final GetRosterListener listener, final boolean shouldNotifySubscribers) {

        final RosterUpdateTracker tracker = new RosterUpdateTracker(params);
        // beginUpdate returns true only when the delta holds no writes at all. The version is then
        // already stored, and the roster is loaded at once.
        if (tracker.beginUpdate()) {
            fetchRoster(listener, shouldNotifySubscribers);
        }

        // All added users share one pending unit and one write. Their presences are fetched first
        // so they are stored with presence attached.
        if (params.getAddedUsers() != null) {
            final ArrayList<User> addedUsers = params.getAddedUsers();
            Integer[] addedUsersIds = new Integer[addedUsers.size()];
            for (int i = 0; i < addedUsers.size(); i++) {
                addedUsersIds[i] = addedUsers.get(i).getId();
            }

            if (!addedUsers.isEmpty()) {
                mApiController.getPresenceManagerInternal().getPresenceInternal(new GetPresenceListener() {
                    @Override
                    public void onPresenceGet(List<Presence> presences) {
                        for (Presence presence : presences) {
                            for (int x = 0; x < addedUsers.size(); x++) {
                                // Each presence goes to the first added user with the same id.
                                // Added users without a matching presence are stored without one.
                                if (presence.getUId() == addedUsers.get(x).getId()) {
                                    addedUsers.get(x).setPresence(presence);
                                    break;
                                }
                            }
                        }
                        userRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                            @Override
                            public void onSuccess() {
                                if (tracker.endUpdate()) {
                                    fetchRoster(listener, shouldNotifySubscribers);
                                }
                            }

                            @Override
                            public void onError(ApiError error) {
                            }
                        }, addedUsers.toArray(new User[addedUsers.size()]));
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }, addedUsersIds);
            }
        }

        // Each deleted user is removed in its own write and counts as its own pending unit,
        // matching countPendingWrites.
        if (params.getDeletedUsers() != null) {
            for (int userId : params.getDeletedUsers()) {
                User user = new User();
                user.setId(userId);
                userRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (tracker.endUpdate()) {
                            fetchRoster(listener, shouldNotifySubscribers);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, user);
            }
        }

        // Handled like the added users, one unit for all of them. ON_USER_DATA_UPDATE is also sent
        // after the write, whatever shouldNotifySubscribers says.
        if (params.getUpdatedUsers() != null) {
            final ArrayList<User> updatedUsers = params.getUpdatedUsers();
            Integer[] updatedUsersIds = new Integer[updatedUsers.size()];
            for (int i = 0; i < updatedUsers.size(); i++) {
                updatedUsersIds[i] = updatedUsers.get(i).getId();
            }

            if (!updatedUsers.isEmpty()) {
                mApiController.getPresenceManagerInternal().getPresenceInternal(new GetPresenceListener() {
                    @Override
                    public void onPresenceGet(List<Presence> presences) {
                        for (Presence presence : presences) {
                            for (int x = 0; x < updatedUsers.size(); x++) {
                                if (presence.getUId() == updatedUsers.get(x).getId()) {
                                    updatedUsers.get(x).setPresence(presence);
                                    break;
                                }
                            }
                        }
                        userRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                            @Override
                            public void onSuccess() {
                                if (tracker.endUpdate()) {
                                    fetchRoster(listener, shouldNotifySubscribers);
                                }

                                // This runs after the tracker check. If this write was the last
                                // one, fetchRoster has already been started when the update event
                                // is sent.
                                notifyObservers(RosterEvent.ON_USER_DATA_UPDATE, (Object[]) updatedUsers.toArray(new User[updatedUsers.size()]));
                            }

                            @Override
                            public void onError(ApiError error) {
                            }
                        }, updatedUsers.toArray(new User[updatedUsers.size()]));
                    }

                    @Override
                    public void onError(ApiError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                }, updatedUsersIds);
            }
        }

        // Each added group gets its user list from users already stored locally. Ids with no
        // stored user, and users whose first name equals User.UNKNOWN_USER, are left out. Each
        // group is written and counted separately.
        if (params.getAddedGroups() != null) {
            for (final RosterGroup group : params.getAddedGroups()) {
                for (int userId : group.getGroupMembers()) {
                    User user = getUserDataById(userId);
                    if (user != null && !User.UNKNOWN_USER.equals(user.getFirstName())) {
                        group.getUserList().add(user);
                    }
                }
                groupRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (tracker.endUpdate()) {
                            fetchRoster(listener, shouldNotifySubscribers);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, group);
            }
        }

        if (params.getUpdatedGroups() != null) {
            for (final RosterGroup group : params.getUpdatedGroups()) {
                for (int userId : group.getGroupMembers()) {
                    User user = getUserDataById(userId);
                    if (user != null && !User.UNKNOWN_USER.equals(user.getFirstName())) {
                        // For each listed member, any existing entry is removed before the stored
                        // copy is added, so the group holds the current record once. Re-added
                        // users move to the end of the list.
                        if (group.getUserList().contains(user)) {
                            group.getUserList().remove(user);
                        }
                        group.getUserList().add(user);
                    }
                }
                groupRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (tracker.endUpdate()) {
                            fetchRoster(listener, shouldNotifySubscribers);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, group);
            }
        }

        // Deleted groups are removed by id through otherwise empty RosterGroup objects, one write
        // and one pending unit each.
        if (params.getDeletedGroups() != null) {
            for (int groupId : params.getDeletedGroups()) {
                RosterGroup group = new RosterGroup();
                group.setId(groupId);
                groupRepository.remove(new RepositoryCallback.OnRepositoryCallback() {
                    @Override
                    public void onSuccess() {
                        if (tracker.endUpdate()) {
                            fetchRoster(listener, shouldNotifySubscribers);
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                }, group);
            }
        }
    }

    /**
     * The Online group is found by its name, "Online", not by id. Callers treat a null result as
     * "no Online group".
     */
    @Override
    public RosterGroup getOnlineGroup() {
        return groupRepository.getGroupByName("Online");
    }

    /**
     * Replaces the Online group's whole member list with the users the repository reports as
     * online. It writes a fresh RosterGroup with the same id, name and type, so nothing of the old
     * list remains. Nothing happens without an Online group, and write errors are ignored.
     */
    public void populateOnlineGroup() {
        RosterGroup onlineGroup = getOnlineGroup();
        if (onlineGroup != null) {
            List<User> onlineUsers = userRepository.getOnlineUsers();
            RealmList<User> userList = new RealmList<>();
            // subList(0, size) covers the whole list, so every online user is copied into the
            // RealmList.
            userList.addAll(onlineUsers.subList(0, onlineUsers.size()));

            RosterGroup rosterGroup = new RosterGroup();
            rosterGroup.setId(onlineGroup.getId());
            rosterGroup.setName(onlineGroup.getName());
            rosterGroup.setType(onlineGroup.getType());
            rosterGroup.setUserList(userList);
            groupRepository.addOrUpdate(new RepositoryCallback.OnRepositoryCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(ApiError error) {
                }
            }, rosterGroup);
        }
    }

    /**
     * Only Presence.ONLINE counts; any other status sends the user down the removal path in
     * onPresenceUpdate.
     */
    boolean isOnline(int presence) {
        return (presence == Presence.ONLINE);
    }

    /**
     * response[0] carries the method name. A ROSTER_UPDATE push starts the no-listener getRoster,
     * so subscribers receive the refreshed roster.
     */
    @Override
    public void notificationReceived(Object... response) {
        if (ServerMethods.ROSTER_UPDATE.equals(response[0])) {
            getRoster();
        }
    }

    /**
     * The event decides how data is read. ON_ROSTER_GET and ON_ROSTER_CHANGE take a group list in
     * data[0]. The member events take a group id in data[0] and a User in data[1]. Group add and
     * remove take an id. ON_ERROR takes an ApiError. The user-data events take the whole array.
     */
    @Override
    public void notifyObservers(final RosterEvent event, final Object... data) {
        // mSubscriberList is read when the runnable runs on the main thread, not when
        // notifyObservers is called, so subscriptions changed in between are already reflected.
        threadManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (RosterListener rosterListener : mSubscriberList) {
                    switch (event) {
                        case ON_USER_DATA_GET:
                            rosterListener.onUserDataGet((UserData[]) data);
                            break;
                        case ON_ROSTER_GET:
                            rosterListener.onRosterGet((List<RosterGroup>) data[0]);
                            break;
                        case ON_ROSTER_CHANGE:
                            rosterListener.onRosterChange((List<RosterGroup>) data[0]);
                            break;
                        case ON_USER_DATA_UPDATE:
                            rosterListener.onUserDataUpdate((User[]) data);
                            break;
                        case ON_ADD_GROUP:
                            rosterListener.onAddGroup((Integer) data[0]);
                            break;
                        case ON_REMOVE_GROUP:
                            rosterListener.onDeleteGroup((Integer) data[0]);
                            break;
                        case ON_ADD_MEMBERS_TO_GROUP:
                            rosterListener.onAddMemberToGroup((Integer) data[0], (User) data[1]);
                            break;
                        case ON_DELETE_MEMBERS_FROM_GROUP:
                            rosterListener.onDeleteMembersFromGroup((Integer) data[0], (User) data[1]);
                            break;
                        case ON_UPDATE_GROUP_ORDER:
                            rosterListener.onUpdateGroupOrder();
                            break;
                        case ON_UPDATE_PRIVATE_GROUP_NAME:
                            rosterListener.onUpdatePrivateName();
                            break;
                        case ON_ERROR:
                            rosterListener.onError((ApiError) data[0]);
                            break;
                    }
                }
            }
        });

        // Internal listeners are called synchronously on the caller's thread, so they can run
        // before the public subscribers, whose dispatch was only queued above.
        for (RosterListenerInternal rosterListener : rosterListeners) {
            switch (event) {
                case ON_USER_DATA_GET:
                    rosterListener.onUserDataGet((UserData[]) data);
                    break;
                case ON_ROSTER_GET:
                    rosterListener.onRosterGet((List<RosterGroup>) data[0]);
                    break;
                case ON_ROSTER_CHANGE:
                    rosterListener.onRosterChange((List<RosterGroup>) data[0]);
                    break;
                case ON_USER_DATA_UPDATE:
                    rosterListener.onUserDataUpdate((User[]) data);
                    break;
                case ON_ADD_GROUP:
                    rosterListener.onAddGroup((Integer) data[0]);
                    break;
                case ON_REMOVE_GROUP:
                    rosterListener.onDeleteGroup((Integer) data[0]);
                    break;
                case ON_ADD_MEMBERS_TO_GROUP:
                    rosterListener.onAddMemberToGroup((Integer) data[0], (User) data[1]);
                    break;
                case ON_DELETE_MEMBERS_FROM_GROUP:
                    rosterListener.onDeleteMembersFromGroup((Integer) data[0], (User) data[1]);
                    break;
                case ON_UPDATE_GROUP_ORDER:
                    rosterListener.onUpdateGroupOrder();
                    break;
                case ON_UPDATE_PRIVATE_GROUP_NAME:
                    rosterListener.onUpdatePrivateName();
                    break;
                case ON_ERROR:
                    rosterListener.onError((ApiError) data[0]);
                    break;
            }
        }
    }

    /**
     * Internal form of getUserData with a listener: the result goes to that listener only.
     */
    @Override
    public void getUserDataInternal(GetUserDataListener listener, Integer... userIds) {
        getUserData(listener, false, userIds);
    }

    @Override
    public void subscribeInternal(RosterListener rosterListener) {
        subscribe(rosterListener);
    }

    @Override
    public void unsubscribeInternal(RosterListener rosterListener) {
        unsubscribe(rosterListener);
    }

    /**
     * Delegates to the listener-only getRoster, so subscribers get no event from internal roster
     * loads.
     */
    @Override
    public void getRosterInternal(GetRosterListener listener) {
        getRoster(listener);
    }

    @Override
    public void subscribeInternalListener(RosterListenerInternal listener) {
        // No duplicate check: adding the same listener twice makes it receive each event twice.
        rosterListeners.add(listener);
    }

    @Override
    public void unsubscribeInternalListener(RosterListenerInternal listener) {
        rosterListeners.remove(listener);
    }

    private void onPresenceUpdate(final Presence presence) {
        // Runs on a threadManager worker because it reads and writes the repositories. The own
        // user id comes from personal data, which must be available.
        threadManager.execute(new Runnable() {
            @Override
            public void run() {
                int userId = presence.getUId();
                if (isOnline(presence.getPresence())
                        && mApiController.getPersonalManagerInternal().getPersonalDataInternal().getId() != presence.getUId()) {

                    // The own user is never added to the online group
                    addToGroup(getOnlineGroup(), getUserDataById(userId));
                } else {
                    // Every status other than ONLINE, and every update about the user's own id,
                    // takes this branch, so the own user is removed even when shown online.
                    removeFromGroup(getOnlineGroup(), getUserDataById(userId));
                }
            }
        });
    }

    /**
     * Does nothing when the group or the user is null, as happens when there is no Online group or
     * the id is unknown locally. Success and failure always go to subscribers, since there is no
     * flag.
     */
    public void addToGroup(final RosterGroup group, final User user) {
        if (group != null && user != null) {
            groupRepository.addGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                @Override
                public void onSuccess() {
                    notifyObservers(RosterEvent.ON_ADD_MEMBERS_TO_GROUP, group.getId(), user);
                }

                @Override
                public void onError(ApiError error) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }, group.getId(), user.getId());
        }
    }

    /**
     * Mirror of addToGroup: null group or user is ignored, and the outcome always goes to
     * subscribers.
     */
    public void removeFromGroup(final RosterGroup group, final User user) {
        if (group != null && user != null) {
            groupRepository.removeGroupUsers(new RepositoryCallback.OnRepositoryCallback() {
                @Override
                public void onSuccess() {
                    notifyObservers(RosterEvent.ON_DELETE_MEMBERS_FROM_GROUP, group.getId(), user);
                }

                @Override
                public void onError(ApiError error) {
                    notifyObservers(RosterEvent.ON_ERROR, error);
                }
            }, group.getId(), user.getId());

        }
    }

    /**
     * Kinds of event that notifyObservers dispatches. Each dispatched kind maps to one
     * RosterListener callback and fixes the shape of the data array.
     */
    protected enum RosterEvent {
        ON_USER_DATA_GET,
        ON_USER_ANONYMOUS_GET,
        ON_ROSTER_GET,
        ON_ROSTER_CHANGE,
        ON_ROSTER_ITEM_CHANGE,
        ON_ROSTER_ITEM_REMOVED,
        ON_ROSTER_ITEM_ADDED,
        ON_USER_DATA_UPDATE,
        ON_ADD_GROUP,
        ON_REMOVE_GROUP,
        ON_ADD_MEMBERS_TO_GROUP,
        ON_DELETE_MEMBERS_FROM_GROUP,
        ON_UPDATE_GROUP_ORDER,
        ON_UPDATE_PRIVATE_GROUP_NAME,
        ON_ERROR
    }

    /**
     * Expects response[0] to be a JSONArray whose first element is the roster as a JSON string. If
     * that read fails, the error is logged and json stays null.
     */
    class RosterResponse {
        private String json;

        RosterResponse(Object[] response) {
            JSONArray jsonArray = (JSONArray) response[0];
            try {
                this.json = jsonArray.getString(0);
            } catch (JSONException e) {
                Log.d(TAG, "GetRosterResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        public String getJson() {
            return json;
        }
    }

    /**
     * Request body for ROSTER_GET_2: a one-element array holding the stored roster version. It is
     * rebuilt from a new repository instance on each getParams call.
     */
    class RosterVersionParams implements ParamsInterface {

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new RosterVersionRepository().getVersion());
            return jsonArray;
        }
    }

    /**
     * Same shape as RosterResponse: the user data arrives as a JSON string in the first element,
     * and a failed read leaves json null.
     */
    class UserDataResponse {
        private String json;

        UserDataResponse(Object[] response) {
            JSONArray jsonArray = (JSONArray) response[0];
            try {
                this.json = jsonArray.getString(0);
            } catch (JSONException e) {
                Log.d(TAG, "GetUserDataResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        public String getJson() {
            return json;
        }
    }

    /**
     * Wraps the ids in an inner array, for example 4 and 9 give [[4,9]]. With no ids the request
     * is [null].
     */
    class UserDataParams implements ParamsInterface {

        Object[] userIds;

        UserDataParams(Object[] userIds) {
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = null;
            if (userIds == null || userIds.length == 0) {
                jsonArray = new JSONArray();
                jsonArray.put(null);
            } else {
                JSONArray secondLevel = new JSONArray();
                for (Object prop : userIds) {
                    secondLevel.put(prop);
                }
                jsonArray = new JSONArray();
                jsonArray.put(secondLevel);
            }

            return jsonArray;
        }
    }

    /**
     * The first element is the member array, or null when there are no members; the name comes
     * second. For example, ("Team", 3, 5) gives [[3,5],"Team"], and ("Team") gives [null,"Team"].
     */
    class AddPrivateGroupParams implements ParamsInterface {

        private String groupName;
        private Integer[] userIds;

        AddPrivateGroupParams(String groupName, Integer[] userIds) {
            this.groupName = groupName;
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();

            if (userIds != null && userIds.length > 0) {
                JSONArray secondLevel = new JSONArray();
                for (Integer value : userIds) {
                    secondLevel.put(value.intValue());
                }
                jsonArray.put(secondLevel);
            } else {
                jsonArray.put(null);
            }
            jsonArray.put(groupName);
            return jsonArray;
        }
    }

    /**
     * Reads the new group's id as the first element of the first response array. If the read
     * fails, the error is logged and the id stays 0.
     */
    class AddGroupResponse {
        private int groupId;

        AddGroupResponse(Object[] data) {
            JSONArray jsonArray = (JSONArray) data[0];
            try {
                this.groupId = jsonArray.getInt(0);
            } catch (JSONException e) {
                Log.d(TAG, "GetRosterResponseParams: error: " + e.getLocalizedMessage());
            }
        }

        public int getGroupId() {
            return groupId;
        }
    }

    /**
     * Body for GROUP_PRIVATE_DELETE: a one-element array with the group id.
     */
    class GroupIdParams implements ParamsInterface {
        private int groupId;

        GroupIdParams(int groupId) {
            this.groupId = groupId;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(groupId);
            return jsonArray;
        }
    }

    /**
     * The group id comes first and the member ids follow in a nested array, for example (12, 3, 5)
     * gives [12,[3,5]]. An empty id list gives [12,[]], not null.
     */
    private class GroupMembersParams implements ParamsInterface {

        private int groupId;
        private Integer[] userIds;

        public GroupMembersParams(int groupId, Integer[] userIds) {
            this.groupId = groupId;
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(groupId);
            JSONArray secondLevel = new JSONArray();
            for (Integer id : userIds) {
                secondLevel.put(id.intValue());
            }
            jsonArray.put(secondLevel);
            return jsonArray;
        }
    }

    /**
     * A flat id array in the order given, for example (3, 1, 2) gives [3,1,2].
     */
    private class GroupOrderParams implements ParamsInterface {

        private Integer[] groupIds;

        public GroupOrderParams(Integer[] groupIds) {
            this.groupIds = groupIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            for (Integer id : groupIds) {
                jsonArray.put(id.intValue());
            }
            return jsonArray;
        }
    }

    /**
     * A non-empty list becomes one nested array, for example [5,7] gives [[5,7]]. An empty list
     * becomes [null], which is what removing the last favourite sends.
     */
    private class FavouriteMembersParams implements ParamsInterface {

        private List<Integer> userIds;

        public FavouriteMembersParams(List<Integer> userIds) {
            this.userIds = userIds;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            if (userIds.isEmpty()) {
                jsonArray.put(null);
            } else {
                JSONArray ids = new JSONArray();
                for (Integer id : userIds) {
                    ids.put(id.intValue());
                }
                jsonArray.put(ids);
            }
            return jsonArray;
        }
    }

    /**
     * Body for GROUP_UPDATE_GROUP_NAME: [groupId, groupName], for example [12,"Team"].
     */
    private class RenameGroupParams implements ParamsInterface {
        private int groupId;
        private String groupName;

        public RenameGroupParams(int groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
        }

        @Override
        public JSONArray getParams() {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(groupId);
            jsonArray.put(groupName);

            return jsonArray;
        }
    }

    /**
     * Counts the outstanding repository writes for one roster delta. beginUpdate runs once before
     * the writes, and endUpdate once after each write that succeeds. The call that brings the
     * count to zero stores the version and returns true, telling the caller to run fetchRoster.
     */
    private class RosterUpdateTracker {
        RosterParams params;
        private int pendingCount;
        private int rosterVersion;

        /**
         * Must match the write branches of getRosterUpdatedItems unit for unit. A write without a
         * unit here drives the count below zero, and a unit without a write keeps it from reaching
         * zero.
         */
        private int countPendingWrites(RosterParams params) {
            int total = 0;
            if (params.getAddedUsers() != null && !params.getAddedUsers().isEmpty()) {
                total++;
            }

            if (params.getUpdatedUsers() != null && !params.getUpdatedUsers().isEmpty()) {
                total++;
            }

            if (params.getDeletedUsers() != null && params.getDeletedUsers().length > 0) {
                total += params.getDeletedUsers().length;
            }

            if (params.getAddedGroups() != null && !params.getAddedGroups().isEmpty()) {
                total += params.getAddedGroups().size();
            }

            if (params.getUpdatedGroups() != null && !params.getUpdatedGroups().isEmpty()) {
                total += params.getUpdatedGroups().size();
            }

            if (params.getDeletedGroups() != null && params.getDeletedGroups().length > 0) {
                total += params.getDeletedGroups().length;
            }

            return total;
        }


        public RosterUpdateTracker(RosterParams params) {
            this.params = params;
        }

        public boolean beginUpdate() {
            // One pending unit per write: one for each of the added and the updated users, one per
            // deleted user and per added, updated or deleted group; a null section and an empty
            // one both count as zero. For example, added users plus two deleted groups gives 3.
            pendingCount = countPendingWrites(params);
            // The version is captured once, so the same value is stored whichever write finishes
            // last.
            rosterVersion = params.getVersion();
            if (pendingCount == 0) {
                addRosterVersion(rosterVersion);
                return true;
            }

            return false;
        }

        /**
         * A count of 0 here means the last pending write just finished. For example, with 3
         * pending, the calls return false, false, then true. A count of 0 at begin means no writes
         * were started, so no endUpdate call occurs.
         */
        public boolean endUpdate() {
            pendingCount--;
            if (pendingCount == 0) {
                addRosterVersion(rosterVersion);
                return true;
            }

            return false;
        }
    }


}
