/*
 * Lets the user pick roster users and create a chat room from them, then opens that room in
 * ChatActivity. The selected user ids live in mIds, which is shared by both adapters: ticking a
 * user in the vertical list adds the id, and removing one from the horizontal strip takes it out,
 * and each change refreshes the rows, the strip and the buttons. With one user selected, the next
 * button creates the room at once with no name. With two or more, it reveals the group name panel
 * and swaps itself for the finish button, which sends the name. Roster and presence listeners push
 * updates into both adapters between onStart and onStop, and search text filters the add list.
 */
package io.summa.coligo.messenger.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.summa.coligo.messenger.LibAppApplication;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.AddUsersToGroupAdapter;
import io.summa.coligo.messenger.adapter.AddedUsersToGroupAdapter;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.ui.activity.ChatActivity;
import io.summa.coligo.messenger.utils.KeyboardHelper;
import io.summa.lib.groupchat.GroupCreateListener;
import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to create group chat
 *
 */

public class CreateGroupActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Vertical list of roster users; its checked callback calls addedUsersToGroupAdapter, so that
     * adapter is built first in onCreate.
     */
    AddUsersToGroupAdapter addUsersToGroupAdapter;
    AddedUsersToGroupAdapter addedUsersToGroupAdapter;
    /**
     * Ids of the selected users in selection order; the same list is handed to
     * addUsersToGroupAdapter and copied into an Integer array when the room is created.
     */
    List<Integer> mIds;
    FloatingActionButton fabNext;
    FloatingActionButton fabFinish;
    /**
     * Last snackbar made by showSnackbar, kept so a new message can replace the text of one still
     * on screen.
     */
    Snackbar snackbar;

    /**
     * Forwards each presence change to both adapters so status shows up in the list and in the
     * selected strip; it is subscribed only between onStart and onStop.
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

    /**
     * Forwards changed user data to both adapters so rows in either list show the current details.
     */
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.chat_subtitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created before any button or adapter callback can run, since both buttons and both
        // adapters read it.
        mIds = new ArrayList<>();

        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        final RelativeLayout loadingHolder = (RelativeLayout) findViewById(R.id.rlLoadingHolder);
        final RelativeLayout topUsersHolder = (RelativeLayout) findViewById(R.id.rlAddedUsersHolder);
        final RelativeLayout groupInfoPanel = (RelativeLayout) findViewById(R.id.rlGroupInfoHolder);
        final EditText etGroupName = (EditText) findViewById(R.id.etGroupName);
        fabNext = (FloatingActionButton) findViewById(R.id.fabNext);
        fabFinish = (FloatingActionButton) findViewById(R.id.fabFinish);

        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero selected gives only an error; one selected creates a direct chat at once
                // with no name; two or more open the naming step.
                if (mIds.size() == 0) {
                    showSnackbar(coordinatorLayout, getString(R.string.error_chat_no_members));
                } else if (mIds.size() == 1) {
                    // Copies the list into the Integer array that createGroupChat takes; in this
                    // branch it always has length 1.
                    Integer[] userIds = new Integer[mIds.size()];
                    for (int i=0;i<mIds.size();i++) {
                        userIds[i] = mIds.get(i);
                    }
                    // Disabled so a second tap can't send another create request while this one is
                    // pending; it is re-enabled only in onError.
                    fabNext.setEnabled(false);
                    LibService.getApiInstance().getGroupChatManager().createGroupChat(new GroupCreateListener() {
                        @Override
                        public void onGroupChatCreated(final ChatRoom room) {
                            // Results are posted with runOnUiThread so the view and activity calls
                            // run on the main thread whichever thread calls the listener.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(CreateGroupActivity.this, ChatActivity.class);
                                    // ChatActivity gets the new room id, and finish removes this
                                    // screen so going back from the chat skips it.
                                    i.putExtra(ChatActivity.CHAT_ROOM_ID, room.getId());
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                        @Override
                        public void onError(final ApiError apiError) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSnackbar(coordinatorLayout, apiError.toString());
                                    fabNext.setEnabled(true);
                                    loadingHolder.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, false, null, userIds);
                } else {
                    // Naming step: show the name panel, focus the field and show the keyboard,
                    // then replace the next button with finish.
                    groupInfoPanel.setVisibility(View.VISIBLE);
                    if (etGroupName.requestFocus()) {
                        KeyboardHelper.showKeyboard(getApplicationContext(), etGroupName);
                    }
                    fabNext.setVisibility(View.GONE);
                    fabFinish.setVisibility(View.VISIBLE);
                }
            }
        });

        fabFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again because users can still be removed from the strip after the name
                // panel opens.
                if (mIds.size() == 0) {
                    showSnackbar(coordinatorLayout, getString(R.string.error_chat_no_members));
                } else {
                    // The disabled button and the loading overlay block double submission; onError
                    // undoes both.
                    fabFinish.setEnabled(false);
                    loadingHolder.setVisibility(View.VISIBLE);
                    Integer[] userIds = new Integer[mIds.size()];
                    for (int i=0;i<mIds.size();i++) {
                        userIds[i] = mIds.get(i);
                    }
                    // The name is sent only when more than one user is selected, else an empty
                    // string: with 3 ids the field text is sent, with 1 id it is "".
                    LibService.getApiInstance().getGroupChatManager().createGroupChat(new GroupCreateListener() {
                        @Override
                        public void onGroupChatCreated(final ChatRoom room) {
                            // The analytics event is logged only on success, from the callback's
                            // own thread, before the UI work is posted.
                            Answers.getInstance().logCustom(new CustomEvent("Chat Create")
                                    .putCustomAttribute("Where", "Chat Create Screen"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(CreateGroupActivity.this, ChatActivity.class);
                                    i.putExtra(ChatActivity.CHAT_ROOM_ID, room.getId());
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                        @Override
                        public void onError(final ApiError apiError) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showSnackbar(coordinatorLayout, apiError.toString());
                                    fabFinish.setEnabled(true);
                                    loadingHolder.setVisibility(View.GONE);
                                }
                            });
                        }
                    }, false, userIds.length > 1 ? etGroupName.getText().toString() : "", userIds);
                }
            }
        });

        // Start state with nothing selected: the strip is hidden and next is tinted c_00; the add
        // callback changes the tint to c_02.
        topUsersHolder.setVisibility(View.GONE);
        fabNext.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.c_00)));
        RecyclerView recyclerViewAdd = (RecyclerView) findViewById(R.id.rvAddUsersRecycler);
        LinearLayoutManager lManager = new LinearLayoutManager(recyclerViewAdd.getContext(), LinearLayoutManager.VERTICAL, false);
        // Change animations are turned off just below, on both lists, so updateRow redraws a row
        // in place with no default crossfade.
        recyclerViewAdd.setLayoutManager(lManager);
        ((SimpleItemAnimator) recyclerViewAdd.getItemAnimator()).setSupportsChangeAnimations(false);

        RecyclerView recyclerViewAdded = (RecyclerView) findViewById(R.id.rvAddedUsers);
        // Horizontal strip of selected users, with no overscroll glow.
        recyclerViewAdded.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayoutManager lManager2 = new LinearLayoutManager(recyclerViewAdded.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewAdded.setLayoutManager(lManager2);
        ((SimpleItemAnimator) recyclerViewAdded.getItemAnimator()).setSupportsChangeAnimations(false);

        // Starts with null data; filled only through addUser from the add callback, and emptied
        // through its own removal callback.
        addedUsersToGroupAdapter = new AddedUsersToGroupAdapter(this, null, new AddedUsersToGroupAdapter.UserRemovedListener() {
            @Override
            public void onUserRemoved(int id) {
                // The cast to Integer makes List.remove(Object) drop the id value, not the element
                // at index id.
                mIds.remove((Integer)id);
                addedUsersToGroupAdapter.removeUser(id);
                // Refreshing the row lets the add list show the user as unselected again.
                addUsersToGroupAdapter.updateRow(id);
                // Back to zero hides the strip and restores the c_00 tint; back to one disables
                // and clears the name, since a lone user gets a direct chat with no name.
                if (mIds.size() == 0) {
                    fabNext.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(CreateGroupActivity.this, R.color.c_00)));
                    topUsersHolder.setVisibility(View.GONE);
                } else if (mIds.size() == 1) {
                    etGroupName.setEnabled(false);
                    etGroupName.setText(null);
                }
            }
        });
        recyclerViewAdded.setAdapter(addedUsersToGroupAdapter);

        // Built from the roster's current users and the shared mIds list.
        addUsersToGroupAdapter = new AddUsersToGroupAdapter(this,
                LibService.getApiInstance().getRosterManager().getUsers(),
                mIds,
                new AddUsersToGroupAdapter.NewUserChecked() {
            @Override
            public void onNewUserChecked(int id) {
                // Each add appends the id, shows it in the strip, refreshes its row, shows the
                // strip and tints next c_02.
                mIds.add(id);
                addedUsersToGroupAdapter.addUser(id);
                addUsersToGroupAdapter.updateRow(id);
                topUsersHolder.setVisibility(View.VISIBLE);
                fabNext.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(CreateGroupActivity.this, R.color.c_02)));
                // The name field is enabled only once two or more users are chosen, matching when
                // the finish step sends a name.
                if (mIds.size() > 1) {
                    etGroupName.setEnabled(true);
                }
            }
        });
        recyclerViewAdd.setAdapter(addUsersToGroupAdapter);

        recyclerViewAdd.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling on the user list hides the keyboard so it doesn't cover the
                // list while browsing.
                if(newState != RecyclerView.SCROLL_STATE_IDLE)
                {
                    KeyboardHelper.hideKeyboard(LibAppApplication.getAppContext(), recyclerView);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main menu's search item; this activity listens to its query text to filter
        // the add list.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        SearchView mSearchView = (SearchView) menu.findItem(R.id.main_action_search).getActionView();

        MenuItem mSearchItem = menu.findItem(R.id.main_action_search);
        if (mSearchItem != null) {
            MenuItemCompat.setActionView(mSearchItem, mSearchView);
        }
        mSearchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to default handling; filtering already runs on every text
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(addUsersToGroupAdapter != null) {
            // Each change filters only the add list; the selected strip stays as it is.
            addUsersToGroupAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates are received only between onStart and onStop, while the screen is visible.
        LibService.getApiInstance().getRosterManager().subscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().subscribe(mPresenceListenerAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LibService.getApiInstance().getRosterManager().unsubscribe(mRosterListenerAdapter);
        LibService.getApiInstance().getPresenceManager().unsubscribe(mPresenceListenerAdapter);
    }
    /**
     * A snackbar still on screen gets its text replaced instead of another being stacked;
     * otherwise a new long one is anchored on v.
     */
    private void showSnackbar(View v, String text) {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(text);
        } else {
            snackbar = Snackbar.make(v, text, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }
}
