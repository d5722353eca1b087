/*
 * Shows the user's chat rooms in a list that switches between a normal adapter and a searchable
 * one, and keeps both in step with library events. onStart subscribes group chat, presence and
 * roster listeners on the shared LibService API and asks for the chat rooms, and onStop removes
 * the same three listeners. Each group chat event reloads the full room list from the group chat
 * manager, pushes it into whichever adapters exist, then rechecks the empty state. Search menu
 * callbacks toggle the recycler view's search mode and install the matching adapter, while onPause
 * and onResume save and restore the scroll position.
 */
package io.summa.coligo.messenger.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.activity.CreateGroupActivity;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.adapter.ChatListAdapter;
import io.summa.coligo.messenger.adapter.SearchChatListAdapter;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.ui.activity.GroupInfoActivity;
import io.summa.coligo.messenger.utils.search.SearchListener;
import io.summa.coligo.messenger.utils.tab.TabSelectListener;
import io.summa.coligo.messenger.views.CustomRecyclerView;
import io.summa.lib.chat.ChatRejoinListener;
import io.summa.lib.groupchat.GroupChatListener;
import io.summa.lib.groupchat.GroupChatListenerAdapter;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerAdapter;
import io.summa.lib.utils.mediaprovider.RequestCodes;

import java.util.List;

/**
 * Implements SearchListener so the search menu can drive adapter switching and filtering, and
 * TabSelectListener, whose scrollToTop it provides.
 */
public class ChatListFragment extends Fragment implements SearchListener,
        TabSelectListener {

    /**
     * Item count used by scrollToTop both as the threshold above which it first jumps and as the
     * position it jumps to before smooth scrolling.
     */
    public static final int SMOOTH_SCROLL_ITEMS = 60;
    private static final String TAG = ChatListFragment.class.getSimpleName();

    private ChatListAdapter mAdapter;
    private SearchChatListAdapter mSearchAdapter;
    private CustomRecyclerView mRecyclerView;
    private TextView mEmptyView;
    private TextView mSearchEmptyView;
    /**
     * First fully visible item, saved in onPause and restored in onResume; it can be
     * RecyclerView.NO_POSITION when no row was fully visible, which onResume skips.
     */
    private int currentPosition = 0;
    /**
     * Intent extra key under which the room id is passed to both ChatActivity and
     * GroupInfoActivity.
     */
    private static final String CHAT_ROOM_ID = "chat_room_id";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        Log.d(TAG, "onCreateView() called with: " +
                "inflater = [" + inflater + "], " +
                "container = [" + container + "], " +
                "savedInstanceState = [" + savedInstanceState + "]");

        mRecyclerView = (CustomRecyclerView)mView.findViewById(R.id.rvChatList);
        mEmptyView = (TextView) mView.findViewById(R.id.tvEmptyView);
        mSearchEmptyView = (TextView) mView.findViewById(R.id.tvSearchEmptyView);
        // Without this the fragment does not receive onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        // Change animations are turned off so in-place updates such as presence or user data
        // changes redraw rows without the default cross-fade; an animator of another type is left
        // as it is.
        RecyclerView.ItemAnimator itemAnimator = mRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        return mView;
    }

    /**
     * Builds a fresh adapter from the manager's current chat list on every call, so onResume and
     * collapsing search both start from the latest rooms. The empty view is registered with the
     * custom recycler view before the adapter is set, and checkAdapterIfEmpty then applies the
     * visibility directly.
     */
    public void setUpChatAdapter() {
        mAdapter = new ChatListAdapter(LibService.getApiInstance().getGroupChatManager().getChats(),this);
        mAdapter.setChatClickListener(mChatListener);
        mRecyclerView.setEmptyView(mEmptyView);
        mRecyclerView.setAdapter(mAdapter);
        checkAdapterIfEmpty();
    }

    /**
     * Replaces the normal adapter on the recycler view, but mAdapter keeps its reference and keeps
     * receiving list, presence and roster updates while search is open. Filtering starts only when
     * onSearchTextChanged passes text to this adapter's filter.
     */
    public void setUpSearchAdapter() {
        mSearchAdapter = new SearchChatListAdapter(this,LibService.getApiInstance().getGroupChatManager().getChats());
        mSearchAdapter.setChatClickListener(mChatListener);
        mRecyclerView.setEmptySearchView(mSearchEmptyView);
        mRecyclerView.setAdapter(mSearchAdapter);
    }

    /**
     * Decides visibility from mAdapter only, even while the search adapter is showing. A null
     * adapter falls into the else branch, so the list is shown rather than the empty text; for
     * example 0 rooms hides the list and shows tvEmptyView, while 3 rooms does the opposite.
     */
    public void checkAdapterIfEmpty(){
        if (mAdapter != null && mAdapter.getItemCount() == 0){
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The three listeners are subscribed before getChatRooms is called so they are in place
        // when the request is made; onStop unsubscribes the same instances, keeping subscriptions
        // paired with the started state.
        LibService.getApiInstance().getGroupChatManager().subscribe(mGroupChatListenerAdapter);
        LibService.getApiInstance().getPresenceManager().subscribe(mPresenceListener);
        LibService.getApiInstance().getRosterManager().subscribe(mRosterListener);
        LibService.getApiInstance().getGroupChatManager().getChatRooms();
    }

    @Override
    public void onStop() {
        super.onStop();
        LibService.getApiInstance().getGroupChatManager().unsubscribe(mGroupChatListenerAdapter);
        LibService.getApiInstance().getPresenceManager().unsubscribe(mPresenceListener);
        LibService.getApiInstance().getRosterManager().unsubscribe(mRosterListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While search is active the search adapter is left in place, so returning to the screen
        // keeps the filtered view instead of rebuilding the normal list.
        if (!mRecyclerView.isSearchEnabled()){
            setUpChatAdapter();
        }
        // NO_POSITION is -1, so any saved position from 0 up is restored; for example leaving with
        // row 12 fully visible at the top scrolls back to row 12.
        if (currentPosition > RecyclerView.NO_POSITION) {
            mRecyclerView.getLayoutManager().scrollToPosition(
                    currentPosition
            );
        }

        // Reset to the top so a saved position is applied for one resume only.
        currentPosition = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast relies on the LinearLayoutManager set in onCreateView; the value is -1 if no
        // row is fully visible at this moment.
        currentPosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onSearchTextChanged(String newText) {
        // Text arriving before the search menu is first expanded is ignored, since the search
        // adapter is created only in onSearchMenuExpanded.
        if (mSearchAdapter != null){
            mSearchAdapter.getFilter().filter(newText);
        }
    }

    @Override
    public void onSearchMenuExpanded() {
        // The null check covers search callbacks that arrive before onCreateView has assigned the
        // recycler view.
        if (mRecyclerView != null) {
            mRecyclerView.setSearchEnabled(true);
            setUpSearchAdapter();
        }
    }

    @Override
    public void onSearchMenuCollapsed() {
        if (mRecyclerView != null) {
            // Search mode is cleared before the normal adapter is rebuilt, matching the
            // isSearchEnabled check onResume makes.
            mRecyclerView.setSearchEnabled(false);
            setUpChatAdapter();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the new chat item that onOptionsItemSelected handles.
        getActivity().getMenuInflater().inflate(R.menu.fragment_chat_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only new_chat is handled here, opening CreateGroupActivity and logging a Chat Create
        // event; every other id returns the superclass result.
        switch (item.getItemId()) {
            case R.id.new_chat:
                Intent intent = new Intent(getContext(), CreateGroupActivity.class);
                startActivity(intent);
                Answers.getInstance().logCustom(new CustomEvent("Chat Create")
                        .putCustomAttribute("Where", "Chat List Tab")
                        .putCustomAttribute("Context", "Menu Button"));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shared by both adapters, so taps behave the same in normal and search mode.
     */
    ChatListAdapter.ChatClickListener mChatListener = new ChatListAdapter.ChatClickListener() {
        @Override
        public void onChatItemClick(ChatRoom chatRoom) {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            // Only the room id travels in the intent, under CHAT_ROOM_ID.
            intent.putExtra(CHAT_ROOM_ID, chatRoom.getId());
            startActivity(intent);
            Answers.getInstance().logCustom(new CustomEvent("Chat Open")
                    .putCustomAttribute("Where", "Chat List Tab")
                    .putCustomAttribute("Context", "Normal Button"));
        }

        @Override
        public void onChatItemLongClick(ChatRoom chatRoom) {
            // A long press opens the bottom sheet, whose actions depend on the room's type and
            // status.
            contextMenu(chatRoom);
        }

        // In the group branch id is sent as the chat room id under the same key ChatActivity
        // receives, and the activity is started for a result with request code 10.
        @Override
        public void onProfileClick(int id, boolean isPersonal) {
            if (isPersonal) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra(ProfileActivity.IS_PERSONAL, false);
                intent.putExtra(ProfileActivity.USER_ID, id);
                startActivity(intent);
                Answers.getInstance().logCustom(new CustomEvent("User Page Opened")
                        .putCustomAttribute("Where", "Chat List Tab")
                        .putCustomAttribute("Context", "Avatar"));
            } else {
                Intent intent = new Intent(getContext(), GroupInfoActivity.class);
                intent.putExtra(CHAT_ROOM_ID, id);
                startActivityForResult(intent, RequestCodes.EXIT_REQUEST);
                Answers.getInstance().logCustom(new CustomEvent("Chat Info Opened")
                        .putCustomAttribute("Where", "Chat List Tab"));
            }
        }
    };

    /**
     * Presence changes are forwarded to each adapter that exists; neither the room list nor the
     * empty state is reloaded.
     */
    PresenceListener mPresenceListener = new PresenceListenerAdapter() {

        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            if (mAdapter != null){
                mAdapter.updateUserPresence(presence);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateUserPresence(presence);
            }
        }
    };

    /**
     * Roster updates are forwarded the same way, passing the users array to whichever adapters
     * exist.
     */
    RosterListener mRosterListener = new RosterListenerAdapter() {
        @Override
        public void onUserDataUpdate(User[] users) {
            if (mAdapter != null){
                mAdapter.updateUserData(users);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateUserData(users);
            }
        }
    };

    /**
     * Every list-changing callback below ignores its own argument and reloads the whole list from
     * getChats, so both adapters show the manager's current state; the null checks cover adapters
     * not yet created, such as the search adapter before search is first opened.
     */
    GroupChatListener mGroupChatListenerAdapter = new GroupChatListenerAdapter() {
        @Override
        public void onGroupMessageReceived(ChatMessage groupMessage) {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupChatsGet(List<ChatRoom> groupChats) {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupChatCreated(ChatRoom groupChat) {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupParticipantsUpdated() {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupChatNameUpdated(ChatRoom groupChat) {

            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupDeleted(int id) {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onGroupLeave(int id) {
            // Calls the base implementation first, unlike the other list callbacks here, then
            // refreshes in the same way.
            super.onGroupLeave(id);
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onError(ApiError error) {
            super.onError(error);
            // Only leave and delete failures show a toast with that error's description; other
            // errors reach the base implementation only.
            if (error == ApiError.CHAT_LEAVE) {
                Toast.makeText(getActivity(),
                        ApiError.CHAT_LEAVE.getDescription(), Toast.LENGTH_SHORT).show();
            } else if (error == ApiError.CHAT_DELETE) {
                Toast.makeText(getActivity(),
                        ApiError.CHAT_DELETE.getDescription(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The dialog is final so the click listeners can capture and dismiss it. Leave and rejoin are
     * wired only for group rooms, with online and left status choosing between them; for other
     * rooms only mute and delete get listeners, and the visibility of leave and rejoin stays as
     * the layout sets it.
     */
    private void contextMenu(ChatRoom room) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate
                (R.layout.bottom_sheet_chat_list_dialog, null);
        TextView mute = (TextView) sheetView.findViewById(R.id.tvMute);
        TextView leave = (TextView)sheetView.findViewById(R.id.tvLeave);
        TextView rejoin = (TextView)sheetView.findViewById(R.id.tvRejoin);
        TextView delete = (TextView)sheetView.findViewById(R.id.tvDelete);

        if (room.getType() == ChatRoom.TYPE_GROUP && room.getStatus() == ChatRoom.STATUS_ONLINE) {
            rejoin.setVisibility(View.GONE);
            leave.setVisibility(View.VISIBLE);
            leave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When offline, checkConnection has already shown a toast, so the sheet is
                    // just closed without calling the manager.
                    if (!checkConnection()) {
                        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                            mBottomSheetDialog.dismiss();
                        }
                    } else {
                        // leaveGroup receives only the room id, unlike rejoinGroup, which is also
                        // given rejoinListener.
                        LibService.getApiInstance().getGroupChatManager().leaveGroup(room.getId());
                        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                            mBottomSheetDialog.dismiss();
                        }
                    }
                }
            });
        } else if (room.getType() == ChatRoom.TYPE_GROUP && room.getStatus() == ChatRoom.STATUS_LEAVE) {
            leave.setVisibility(View.GONE);
            rejoin.setVisibility(View.VISIBLE);
            rejoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!checkConnection()) {
                        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                            mBottomSheetDialog.dismiss();
                        }
                    } else {
                        // Rejoin reports through rejoinListener, which reloads the list on success
                        // and shows a fixed error toast on failure.
                        LibService.getApiInstance().getGroupChatManager().rejoinGroup
                                (room.getId(), rejoinListener);
                        if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                            mBottomSheetDialog.dismiss();
                        }
                    }
                }
            });
        }

        // Mute only closes the sheet; no manager call is made.
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                    mBottomSheetDialog.dismiss();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkConnection()) {
                    if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()){
                        mBottomSheetDialog.dismiss();
                    }
                } else {
                    // The delete event is logged only when online, before deleteGroup is
                    // requested.
                    Answers.getInstance().logCustom(new CustomEvent("Chat Delete")
                            .putCustomAttribute("Where", "Chat List Tab")
                            .putCustomAttribute("Context", "Normal Button"));
                    LibService.getApiInstance().getGroupChatManager().deleteGroup(room.getId());
                    if (mBottomSheetDialog != null && mBottomSheetDialog.isShowing()) {
                        mBottomSheetDialog.dismiss();
                    }
                }
            }
        });

        // The content view is set after all listeners are attached, then the sheet is shown.
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
    }

    /**
     * Passed to rejoinGroup from the bottom sheet; on success it refreshes both adapters from
     * getChats in the same way as the group chat listener.
     */
    ChatRejoinListener rejoinListener = new ChatRejoinListener() {
        @Override
        public void onSuccess(ChatRoom groupChat) {
            List<ChatRoom> roomList = LibService.getApiInstance().getGroupChatManager().getChats();

            if (mAdapter != null){
                mAdapter.updateList(roomList);
            }

            if (mSearchAdapter != null) {
                mSearchAdapter.updateList(roomList);
            }
            checkAdapterIfEmpty();
        }

        @Override
        public void onError(ApiError error) {
            // The error value is not inspected; every rejoin failure shows the same string
            // resource.
            Toast.makeText(getActivity(), getResources().getString(R.string.error_chat_group_update),
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void scrollToTop() {
        if (mRecyclerView != null) {

            // Jump closer first so the smooth scroll stays short on long lists
            LinearLayoutManager mng = (LinearLayoutManager)
                    mRecyclerView.getLayoutManager();
            // For example, with row 200 at the top the list jumps to row 60 and then smooth
            // scrolls over 60 rows; with row 40 at the top it smooth scrolls directly.
            if (mng.findFirstCompletelyVisibleItemPosition() > SMOOTH_SCROLL_ITEMS) {
                mRecyclerView.scrollToPosition(SMOOTH_SCROLL_ITEMS);
            }

            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Returns true when the connection manager reports online; otherwise it shows the no
     * connection toast and returns false, so the callers only close the sheet.
     */
    private boolean checkConnection() {
        boolean isOnline = false;
        if (!LibService.getApiInstance().getConnectionManager().isOnline()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_connection),
                    Toast.LENGTH_SHORT).show();
        } else {
            isOnline = true;
        }
        return isOnline;
    }
}
