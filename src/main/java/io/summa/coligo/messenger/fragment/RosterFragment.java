/*
 * Shows the user's roster as expandable groups in one recycler view, and swaps that view to a
 * flat, filterable contact list while the search menu is open. Each switch rebuilds the chosen
 * adapter from the roster manager's current data. Between onStart and onStop the fragment
 * subscribes to roster and presence updates and forwards each event to whichever adapter has been
 * built, checking for null because either may not exist yet. Both adapters share one click
 * listener, which opens a profile, toggles a favourite, starts a one-to-one chat or opens the
 * dialer.
 */
package io.summa.coligo.messenger.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.adapter.RosterAdapter;
import io.summa.coligo.messenger.adapter.SearchContactsAdapter;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.utils.search.SearchListener;
import io.summa.coligo.messenger.utils.tab.TabSelectListener;
import io.summa.coligo.messenger.views.CustomRecyclerView;
import io.summa.lib.groupchat.GroupCreateListener;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterGroupListenerAdapter;
import io.summa.lib.roster.RosterListenerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment consists of roster user contacts and allows to scroll and select each user.
 */
public class RosterFragment extends Fragment implements SearchListener, TabSelectListener {

    private static final String TAG = "RosterFragment";
    /**
     * Row position that scrollToTop jumps to before it smooth-scrolls, so the animated part never
     * covers more than 60 rows.
     */
    public static final int SMOOTH_SCROLL_ITEMS = 60;
    private CustomRecyclerView mRecyclerView;
    private RosterAdapter mRosterAdapter;
    private SearchContactsAdapter mSearchAdapter;
    private TextView mEmptyView;
    private TextView mEmptySearchView;
    /**
     * Holds the expand and collapse state of the roster groups and wraps the roster adapter; a new
     * one replaces it each time the roster view is rebuilt.
     */
    private RecyclerViewExpandableItemManager expMgr;

    boolean isRosterCalled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.roster_fragment, container, false);

        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        mRecyclerView = (CustomRecyclerView) view.findViewById(R.id.rvRoster);
        mEmptyView = (TextView) view.findViewById(R.id.list_empty);
        mEmptySearchView = (TextView) view.findViewById(R.id.list_search_empty);

        // The roster view is the default, so the fields above must be assigned before this call
        // uses them.
        setRosterAdapter();

        return view;
    }

    /**
     * Builds the expandable roster view; it is called once from onCreateView and again each time
     * search closes, so it must work whether or not an earlier manager exists.
     */
    private void setRosterAdapter() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // No saved state is passed in, so earlier expand or collapse choices are not restored.
        // Every group starts expanded. The last manager is released first.
        if (expMgr != null) {
            expMgr.release();
        }
        expMgr = new RecyclerViewExpandableItemManager(null);
        expMgr.setDefaultGroupsExpandedState(true);
        // The adapter starts from the groups the roster manager holds right now; later changes
        // reach it through updateRoster and the listeners below.
        mRosterAdapter = new RosterAdapter(LibService.getApiInstance().getRosterManager().getGroups(), expMgr, this);
        mRecyclerView.setEmptyView(mEmptyView);
        // The recycler view gets the manager's wrapper around the adapter, while mRosterAdapter is
        // kept for direct updates.
        mRecyclerView.setAdapter(expMgr.createWrappedAdapter(mRosterAdapter));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRosterAdapter.setClickListener(mClickListener);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The manager is attached after the wrapped adapter is set, and expandAll then opens every
        // group.
        expMgr.attachRecyclerView(mRecyclerView);
        expMgr.expandAll();
    }

    /**
     * Builds a flat list of all roster users; a new adapter is made each time search opens, so
     * filtering always starts from the manager's current user list.
     */
    private void setSearchAdapter() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mSearchAdapter = new SearchContactsAdapter(this, LibService.getApiInstance().getRosterManager().getUsers());
        mSearchAdapter.setClickListener(mClickListener);
        mRecyclerView.setEmptySearchView(mEmptySearchView);
        mRecyclerView.setAdapter(mSearchAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isRosterCalled = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed in onStart and unsubscribed in onStop with the same listener objects, so
        // events arrive only while the fragment is started.
        LibService.getApiInstance().getRosterManager().subscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().subscribe(mPresenceListenerAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LibService.getApiInstance().getRosterManager().unsubscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().unsubscribe(mPresenceListenerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the groups to pick up roster changes made while the fragment was stopped and
        // not listening.
        if (mRosterAdapter != null){
            mRosterAdapter.updateRoster(LibService.getApiInstance().getRosterManager().getGroups());
        }
    }

    public RosterFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static RosterFragment newInstance() {
        Bundle args = new Bundle();
        RosterFragment fragment = new RosterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One listener serves both the roster adapter and the search adapter, so clicks act the same
     * in both views.
     */
    private RosterAdapter.ClickListener mClickListener = new RosterAdapter.ClickListener() {

        /**
         * Opens User Profile activity while clicking on user avatar.
         * @param uid - User id.
         */
        @Override
        public void onProfileClick(int uid) {
            // The profile screen gets false for IS_PERSONAL together with the clicked user's id.
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra(ProfileActivity.IS_PERSONAL, false);
            intent.putExtra(ProfileActivity.USER_ID, uid);
            startActivity(intent);
            Answers.getInstance().logCustom(new CustomEvent("User Page Opened")
                    .putCustomAttribute("Where", "Roster Tab")
                    .putCustomAttribute("Context", "Avatar"));
        }

        /**
         * Adds user to favourites group/ removes from fav group.
         * @param uid - User id.
         */
        @Override
        public void onFavouriteClick(int uid) {
            Answers.getInstance().logCustom(new CustomEvent("User Favourite Toggled")
                    .putCustomAttribute("Where", "Roster Tab")
                    .putCustomAttribute("Context", "Normal Button"));
            RosterGroup mFavouritesGroup = LibService.getApiInstance().getRosterManager().getFavouritesGroup();
            User mUserData = LibService.getApiInstance().getRosterManager().getUserDataById(uid);
            // Favourite state is decided by whether the favourites group's user list contains this
            // user, which relies on User equality.
            boolean mIsFavourite = mFavouritesGroup.getUserList().contains(mUserData);
            // A user not yet in favourites is added, otherwise removed; both requests send only
            // the user's id.
            if (!mIsFavourite) {
                LibService.getApiInstance().getRosterManager().addMembersToFavouriteGroup(new RosterGroupListenerAdapter() {
                    @Override
                    public void onUsersAddedToGroup() {
                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                }, mUserData.getId());
            } else {
                LibService.getApiInstance().getRosterManager().deleteMembersFromFavouriteGroup(new RosterGroupListenerAdapter() {
                    @Override
                    public void onUsersRemovedFromGroup() {

                    }

                    @Override
                    public void onError(ApiError error) {

                    }
                }, mUserData.getId());
            }
        }

        /**
         * Creates 1-1 chat with selected user
         * @param user - selected user.
         */
        @Override
        public void onChatClick(User user) {
            Answers.getInstance().logCustom(new CustomEvent("Chat Open")
                    .putCustomAttribute("Where", "Roster Tab")
                    .putCustomAttribute("Context", "Normal Button"));
            // A chat is made from the user's id alone; see createChat.
            createChat(user.getId());

        }

        @Override
        public void onMakeCallClick(int uid) {
            Answers.getInstance().logCustom(new CustomEvent("Call")
                    .putCustomAttribute("Where", "Roster Tab")
                    .putCustomAttribute("Context", "Normal Button"));
            // Any failure here, such as an ActivityNotFoundException when no app handles the dial
            // intent, is only logged.
            try {
                String sipPhone = LibService.getApiInstance().getRosterManager().getUserDataById(uid).getSipPhone();
                // A null or empty number shows an error toast; otherwise ACTION_DIAL opens the
                // dialer with the number filled in, without placing the call.
                if (sipPhone == null || sipPhone.isEmpty()) {
                    Toast.makeText(getContext(), R.string.call_error, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + sipPhone));
                    startActivity(intent);
                }
            } catch (Exception e) {
                Log.d(TAG, "Start dialer activity exception: " + e.toString());
            }
        }
    };

    /**
     * Presence changes go to both adapters, since a user can appear in the grouped roster and in
     * the search list.
     */
    PresenceListener mPresenceListenerAdapter = new PresenceListenerAdapter() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            super.onPresenceStatusUpdate(presence);
            if (mRosterAdapter != null) mRosterAdapter.updateUserPresence(presence);
            if (mSearchAdapter != null) mSearchAdapter.updateUserPresence(presence);
        }
    };

    /**
     * Roster events are forwarded only to adapters that exist; group membership changes go to the
     * roster adapter alone because the search list has no groups.
     */
    RosterListenerAdapter mRosterListenerAdapter = new RosterListenerAdapter() {
        @Override
        public void onUserDataUpdate(User[] users) {
            super.onUserDataUpdate(users);
            if (mRosterAdapter != null) mRosterAdapter.updateUserData(users);
            if (mSearchAdapter != null) mSearchAdapter.updateUserData(users);
        }

        @Override
        public void onAddMemberToGroup(int groupId, User user) {
            if (mRosterAdapter != null) mRosterAdapter.addMemberToGroup(groupId, user);
        }

        @Override
        public void onDeleteMembersFromGroup(int groupId, User user) {
            if (mRosterAdapter != null) mRosterAdapter.removeMemberFromGroup(groupId, user);
        }

        // Both a full roster load and a roster change replace the grouped data the same way.
        @Override
        public void onRosterGet(List<RosterGroup> roster) {
            super.onRosterGet(roster);
            if (mRosterAdapter != null) mRosterAdapter.updateRoster(roster);
        }

        @Override
        public void onRosterChange(List<RosterGroup> roster) {
            super.onRosterChange(roster);
            if (mRosterAdapter != null) mRosterAdapter.updateRoster(roster);
        }
    };

    /**
     * Communicate to searchAdapter to update user list while user provide input in search view.
     * @param newText - search text.
     */
    @Override
    public void onSearchTextChanged(String newText) {
        // Filtering goes through the adapter's Filter, which runs in the background; text typed
        // before the search adapter exists is ignored.
        if (mSearchAdapter != null) mSearchAdapter.getFilter().filter(newText);
    }

    /**
     * If search view is opened it switches to SearchContactsAdapter.
     */
    @Override
    public void onSearchMenuExpanded() {
        // The guard skips the switch when the view has not been created yet.
        if (mRecyclerView != null) {
            mRecyclerView.setSearchEnabled(true);
            setSearchAdapter();
        }
    }

    /**
     * If search view is closed it switches to RosterAdapter
     */
    @Override
    public void onSearchMenuCollapsed() {
        if (mRecyclerView != null) {
            mRecyclerView.setSearchEnabled(false);
            setRosterAdapter();
        }
    }

    @Override
    public void scrollToTop() {
        // Example: with row 500 first fully visible, the list jumps to row 60 and then animates to
        // 0; from row 30 it animates straight to 0. When no row is fully visible the position is
        // -1, so only the smooth scroll runs.
        if (mRecyclerView != null) {
            LinearLayoutManager mng = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (mng.findFirstCompletelyVisibleItemPosition() > SMOOTH_SCROLL_ITEMS) {
                mRecyclerView.scrollToPosition(SMOOTH_SCROLL_ITEMS);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Creates 1-1 chat.
     * @param userId - selected user for chating.
     */
    private void createChat(int userId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(userId);
        LibService.getApiInstance().getGroupChatManager().createGroupChat(new GroupCreateListener() {
            @Override
            public void onGroupChatCreated(ChatRoom room) {
                // The reply can arrive after the fragment has left its activity; returning early
                // avoids using a null context and starting an activity from a detached fragment.
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(getContext(), ChatActivity.class);
                intent.putExtra(ChatActivity.CHAT_ROOM_ID, room.getId());
                startActivity(intent);
            }

            @Override
            public void onError(ApiError error) {
                if (!isAdded()) {
                    return;
                }
                // A network error gets its own message; a null error or any other error gets the
                // generic chat-creation message.
                if (error != null && error.equals(ApiError.NETWORK_NOT_CONNECTED)) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.error_chat_group_creating), Toast.LENGTH_LONG).show();
                }
            }
        }, false, null, ids.toArray(new Integer[ids.size()]));
    }
}
