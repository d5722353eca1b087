/*
 * Screen for adding roster users to the chat room whose id arrives in the CHAT_ROOM_ID extra. For
 * a group room, Finish sends only the newly chosen users to updateGroupChat. For a personal room,
 * Next first reveals a group-name field, and Finish then creates a new group with the room's
 * members plus the chosen users and opens it. mIds tracks everyone who will be in the group and
 * mAddedIds only this session's picks; both adapter callbacks keep them in step. Roster and
 * presence updates refresh both adapters between onStart and onStop.
 */
package io.summa.coligo.messenger.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import io.summa.coligo.messenger.LibAppApplication;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.AddUsersToGroupAdapter;
import io.summa.coligo.messenger.adapter.AddedUsersToGroupAdapter;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.KeyboardHelper;
import io.summa.lib.groupchat.GroupCreateListener;
import io.summa.lib.groupchat.GroupUpdateListener;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerAdapter;
import io.summa.lib.utils.mediaprovider.RequestCodes;

import java.util.ArrayList;
import java.util.List;

public class AddUsersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * The same key is read for the incoming room id and written into both the result intent and
     * the intent that opens the new chat.
     */
    public final static String CHAT_ROOM_ID = "chat_room_id";
    /**
     * Every member the group will have: the room's current users from populateIds plus users
     * checked here. The same list instance is handed to AddUsersToGroupAdapter and changed in
     * place by the callbacks.
     */
    private List<Integer> mIds;
    /**
     * Only users chosen on this screen; an empty list blocks both Next and Finish, and its
     * contents are what addUsers sends.
     */
    private List<Integer> mAddedIds;
    private AddUsersToGroupAdapter addUsersToGroupAdapter;
    private AddedUsersToGroupAdapter addedUsersToGroupAdapter;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout groupInfoPanel;
    private EditText etGroupName;
    private FloatingActionButton fabNext;
    private FloatingActionButton fabFinish;
    private ChatRoom mChatRoom;
    private Snackbar snackbar;
    /**
     * Room id from the intent extra, or -1 when the extra is absent.
     */
    private int mChatRoomId;
    private ProgressDialog mEditProgress;

    /**
     * Forwards presence changes to both adapters. The null checks cover the case where onCreate
     * returned before the adapters were created.
     */
    PresenceListener mPresenceListenerAdapter = new PresenceListenerAdapter() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            super.onPresenceStatusUpdate(presence);
            if (addUsersToGroupAdapter != null) {
                addUsersToGroupAdapter.updateUserPresence(presence);
            }
            if (addedUsersToGroupAdapter != null) {
                addedUsersToGroupAdapter.updateUserPresence(presence);
            }
        }
    };

    RosterListener mRosterListenerAdapter = new RosterListenerAdapter() {
        @Override
        public void onUserDataUpdate(User[] users) {
            super.onUserDataUpdate(users);
            if (addUsersToGroupAdapter != null) {
                addUsersToGroupAdapter.updateUserData(users);
            }
            if (addedUsersToGroupAdapter != null) {
                addedUsersToGroupAdapter.updateUserData(users);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_users);
        // finish() does not end onCreate, so a missing id still runs into populateChatRoom; the
        // mChatRoom null check is what stops the rest of setup.
        mChatRoomId = getIntent().getIntExtra(CHAT_ROOM_ID, -1);
        if (mChatRoomId == -1) finish();
        populateChatRoom();
        // the activity is already finishing when the chat room is missing
        if (mChatRoom == null) return;
        // Needs mChatRoom, so it must come after the null check above.
        populateIds();

        // custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.chat_subtitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAddedIds = new ArrayList<>();

        // linking Views
        RelativeLayout loadingHolder = (RelativeLayout) findViewById(R.id.rlLoadingHolder);
        final RelativeLayout topUsersHolder = (RelativeLayout) findViewById(R.id.rlAddedUsersHolder);
        groupInfoPanel = (RelativeLayout) findViewById(R.id.rlGroupInfoHolder);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        etGroupName = (EditText) findViewById(R.id.etGroupName);
        fabNext = (FloatingActionButton) findViewById(R.id.fabNext);
        fabNext.setOnClickListener(this);
        fabFinish = (FloatingActionButton) findViewById(R.id.fabFinish);
        fabFinish.setOnClickListener(this);
        // Personal room: Next shows first so a group name can be entered before creating. Group
        // room: Finish is available straight away, since users are added to the existing group.
        if (mChatRoom.getType() == ChatRoom.TYPE_PERSONAL) {
            fabFinish.setVisibility(View.GONE);
            fabNext.setVisibility(View.VISIBLE);
        } else {
            fabNext.setVisibility(View.GONE);
            fabFinish.setVisibility(View.VISIBLE);
        }

        // Hides the strip of chosen users when the room starts with no members; the checked-user
        // callback shows it again.
        if (mChatRoom.getUsers().isEmpty()) {
            topUsersHolder.setVisibility(View.GONE);
        }

        // initializing user RecyclerViews
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvAddUsersRecycler);
        // Change animations are turned off so rows rebound through updateRow switch state without
        // a cross-fade.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Horizontal strip showing the room's members and newly chosen users.
        RecyclerView addedUsersRecyclerView = (RecyclerView) findViewById(R.id.rvAddedUsers);
        addedUsersRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addedUsersRecyclerView.setLayoutManager(new LinearLayoutManager(addedUsersRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) addedUsersRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        addedUsersToGroupAdapter = new AddedUsersToGroupAdapter(AddUsersActivity.this, mChatRoom.getUsers(), new AddedUsersToGroupAdapter.UserRemovedListener() {
            @Override
            public void onUserRemoved(int id) {
                // The cast makes List.remove(Object) remove the value: for id 5, remove(5) with an
                // int would instead drop the element at index 5 or throw.
                mAddedIds.remove((Integer) id);
                mIds.remove((Integer) id);
                addedUsersToGroupAdapter.removeUser(id);
                addUsersToGroupAdapter.updateRow(id);
                // Finish is disabled and given the c_00 tint only when no members remain at all;
                // the strip is hidden only if its adapter is empty as well.
                if (mIds.size() == 0) {
                    fabFinish.setEnabled(false);
                    fabFinish.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AddUsersActivity.this, R.color.c_00)));
                    if (addedUsersToGroupAdapter.getItemCount() == 0) {
                        topUsersHolder.setVisibility(View.GONE);
                    }
                }
            }
        });

        addedUsersRecyclerView.setAdapter(addedUsersToGroupAdapter);

        // initializing adapter in recyclerview
        addUsersToGroupAdapter = new AddUsersToGroupAdapter(this, LibService.getApiInstance().getRosterManager().getUsers(), mIds, new AddUsersToGroupAdapter.NewUserChecked() {
            @Override
            public void onNewUserChecked(int id) {
                // A newly checked user goes into both lists, appears in the strip, and re-enables
                // Finish with the c_02 tint.
                mAddedIds.add(id);
                mIds.add(id);
                addedUsersToGroupAdapter.addUser(id);
                addUsersToGroupAdapter.updateRow(id);
                topUsersHolder.setVisibility(View.VISIBLE);
                fabFinish.setEnabled(true);
                fabFinish.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AddUsersActivity.this, R.color.c_02)));
            }
        });
        recyclerView.setAdapter(addUsersToGroupAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView mRecyclerView, int newState) {
                super.onScrollStateChanged(mRecyclerView, newState);
                // Hides the keyboard as soon as the list starts dragging or settling, so it does
                // not cover the results while scrolling.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    KeyboardHelper.hideKeyboard(LibAppApplication.getAppContext(), mRecyclerView);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.main_action_search).getActionView();
        MenuItem mSearchItem = menu.findItem(R.id.main_action_search);
        if (mSearchItem != null) {
            MenuItemCompat.setActionView(mSearchItem, mSearchView);
        }
        // Each change of query text goes to onQueryTextChange, which filters the roster list.
        mSearchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribing here and unsubscribing in onStop means adapter updates arrive only while the
        // screen is visible.
        LibService.getApiInstance().getRosterManager().subscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().subscribe(mPresenceListenerAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LibService.getApiInstance().getRosterManager().unsubscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().unsubscribe(mPresenceListenerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button closes the screen, and the event is still passed to the superclass.
        if (menuItem.getItemId() == android.R.id.home) this.finish();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering has
        // already run as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (addUsersToGroupAdapter != null) {
            // Filters the roster list on every keystroke, including an empty query.
            addUsersToGroupAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabNext:
                // Next needs at least one new user; it then reveals the group-name panel, focuses
                // the name field with the keyboard and swaps itself for Finish.
                if (mAddedIds.isEmpty()) {
                    showSnackbar(coordinatorLayout, getString(R.string.no_new_members_added));
                } else {
                    groupInfoPanel.setVisibility(View.VISIBLE);
                    // Keyboard
                    if (etGroupName.requestFocus()) {
                        KeyboardHelper.showKeyboard(getApplicationContext(), etGroupName);
                    }
                    fabNext.setVisibility(View.GONE);
                    fabFinish.setVisibility(View.VISIBLE);
                }
                break;
            // Example: a personal room with members 3 and 7 where user 9 is chosen gives mIds [3,
            // 7, 9] and mAddedIds [9]; a group room sends [9] to addUsers, and a personal room
            // sends [3, 7, 9] to createChatGroup.
            case R.id.fabFinish:
                if (mAddedIds.isEmpty()) {
                    showSnackbar(coordinatorLayout, getString(R.string.no_new_members_added));
                } else if (mChatRoom.getType() == ChatRoom.TYPE_GROUP) {
                    openProgressDialog(R.string.dialog_please_wait, R.string.dialog_adding_users);
                    addUsers();
                } else {
                    openProgressDialog(R.string.dialog_please_wait, R.string.dialog_creating_new_group_chat);
                    createChatGroup();
                }
                break;
        }
    }

    private void populateChatRoom() {
        mChatRoom = LibService.getApiInstance().getGroupChatManager().getChatRoom(mChatRoomId);
        // Closes the screen when the room cannot be found; onCreate also checks mChatRoom, because
        // finish() alone does not stop setup.
        if (mChatRoom == null) finish();
    }

    private void populateIds() {
        mIds = new ArrayList<>();
        for (User user : mChatRoom.getUsers()) {
            mIds.add(user.getId());
        }
    }

    private void addUsers() {
        // Passes null as the name and only the newly added ids, so existing members are not sent
        // again. Success closes the dialog and the screen; an error keeps the screen open and
        // shows a snackbar.
        LibService.getApiInstance().getGroupChatManager().updateGroupChat(new GroupUpdateListener() {
            @Override
            public void onGroupChatNameUpdated(ChatRoom chatRoom) {
            }

            @Override
            public void onGroupParticipantsUpdated() {
                closeProgressDialog();
                finish();
            }

            @Override
            public void onError(ApiError error) {
                closeProgressDialog();
                showSnackbar(coordinatorLayout, getString(R.string.error_chat_group_update));
            }
        }, mChatRoomId, null, mAddedIds.toArray(new Integer[mAddedIds.size()]));
    }

    private void createChatGroup() {
        // Copies every member id, existing and new, into the array the create call needs.
        Integer[] ids = new Integer[mIds.size()];
        for (int i = 0; i < mIds.size(); i++) {
            ids[i] = mIds.get(i);
        }

        LibService.getApiInstance().getGroupChatManager().createGroupChat(new GroupCreateListener() {
            @Override
            public void onGroupChatCreated(final ChatRoom room) {
                // runOnUiThread makes sure the dialog and views are touched on the main thread,
                // whichever thread the callback arrives on.
                AddUsersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        startNewGroupChat(room);
                    }
                });
            }

            @Override
            public void onError(final ApiError error) {
                AddUsersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        showSnackbar(coordinatorLayout, error.toString());
                        // Finish is re-enabled so the user can retry after the error.
                        fabFinish.setEnabled(true);
                    }
                });
            }
        }, false, etGroupName.getText().toString(), ids);
    }


    /**
     * Sets a result holding the original room id, with ADD_USER_REQUEST as the result code, then
     * opens ChatActivity for the new room and closes this screen.
     */
    public void startNewGroupChat(ChatRoom room) {
        Intent intent = new Intent();
        intent.putExtra(CHAT_ROOM_ID, mChatRoomId);
        setResult(RequestCodes.ADD_USER_REQUEST, intent);

        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra(CHAT_ROOM_ID, room.getId());
        this.startActivity(chatIntent);
        finish();
    }

    // Progress Dialog
    public void openProgressDialog(int title, int text) {
        // Indeterminate and not cancelable, so the user cannot dismiss it; only
        // closeProgressDialog closes it, once a callback reports back.
        mEditProgress = ProgressDialog.show(this, getResources().getString(title), getResources().getString(text), true, false);
    }

    public void closeProgressDialog() {
        // Checking both null and isShowing lets this be called before any dialog was opened, or
        // twice, without error.
        if (mEditProgress != null && mEditProgress.isShowing()) {
            mEditProgress.cancel();
        }
    }

    // Snackbar
    private void showSnackbar(View view, String message) {
        // When a snackbar is still visible its text is replaced, rather than a second one being
        // stacked on top.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(message);
        } else {
            snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }
}
