/*
 * Runs the app's main screen: a swipeable pager of three pages (contacts, chats, call history)
 * driven by a tab bar, and a navigation drawer whose header shows the signed-in user's name,
 * avatar, presence status and presence message. Library listeners are subscribed in onStart and
 * removed in onStop, and onResume refreshes the personal panel, the unread badge and the
 * connection banner, because events that arrive while stopped are not delivered. Drawer item
 * actions are held in mRunnable and run only once the drawer has settled after closing. The
 * toolbar search view forwards expand, collapse and text events to whichever page is current.
 */
package io.summa.coligo.messenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.gigamole.navigationtabbar.ntb.NavigationTabBar;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.PresenceSpinnerAdapter;
import io.summa.coligo.messenger.adapter.ViewPagerAdapter;
import io.summa.coligo.messenger.fragment.CallHistoryFragment;
import io.summa.coligo.messenger.fragment.ChatListFragment;
import io.summa.coligo.messenger.fragment.RosterFragment;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.KeyboardHelper;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.coligo.messenger.utils.notifications.NotificationHelper;
import io.summa.coligo.messenger.utils.search.SearchListener;
import io.summa.coligo.messenger.utils.tab.TabSelectListener;
import io.summa.coligo.messenger.views.CustomViewPager;
import io.summa.lib.Api;
import io.summa.lib.authentication.ApiReadyListener;
import io.summa.lib.authentication.AuthenticationListenerAdapter;
import io.summa.lib.groupchat.GroupChatListener;
import io.summa.lib.groupchat.GroupChatListenerAdapter;
import io.summa.lib.helper.AnalyticsHelper;
import io.summa.lib.helper.ApiError;
import io.summa.lib.helper.PresenceController;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.personal.PersonalListener;
import io.summa.lib.personal.PersonalListenerAdapter;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.presence.SetPresenceListener;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.ArrayList;

/**
 * Acts as its own listener for drawer item clicks, for the search menu item expanding and
 * collapsing, and for search text changes.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MenuItemCompat.OnActionExpandListener, SearchView.OnQueryTextListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the profile screen; an OK result for this code makes onActivityResult
     * rebuild the personal panel.
     */
    public static final int PROFILE_INTENT = 101;
    /**
     * Request code passed when the drawer opens the settings screen.
     */
    public static final int REQUEST_CODE_SETTINGS_ACTIVITY = 102;

    /**
     * Page indexes. They must match the order in which setupViewPager adds the fragments and the
     * tab models (0 contacts, 1 chats, 2 calls), because the FAB, search and scroll-to-top logic
     * all compare the pager's current item against these values.
     */
    public static final int TAB_ROSTER = 0;
    public static final int TAB_CHAT_LIST = 1;
    public static final int TAB_CALL_LIST = 2;

    ViewPagerAdapter mViewPagerAdapter;
    NavigationTabBar navigationTabBar;

    DrawerLayout drawer;
    NavigationView mNavigationView;
    private FloatingActionButton mFab;

    ImageView mIvBadge;
    TextView mUsername;
    Spinner mPresenceSpinner;

    EditText mPresenceMessage;

    Menu mMenu;
    ImageView mUserImageView;

    CustomViewPager mViewPager;

    /**
     * Taken when the activity is constructed and handed to the pager adapter in setupViewPager.
     */
    private FragmentManager mFragmentManager = getSupportFragmentManager();

    FrameLayout mTabWrapper;

    private AuthenticationListenerAdapter mAuthenticationListenerAdapter;
    private Api mApi;
    /**
     * Index of the last selected page. onPageSelected compares against it to detect that the
     * already shown page was selected again.
     */
    private int mCurrentSelectedTab;
    /**
     * Cached signed-in user, refreshed on every initPersonalPanel call and read by the presence
     * listener and the spinner and message callbacks. Those callbacks assume it is non-null, which
     * holds because initPersonalPanel finishes the activity when it is null.
     */
    private User mPersonalData;
    /**
     * A single pending drawer action set by runWhenIdle. The drawer toggle runs it and clears it
     * the next time the drawer reaches the idle state.
     */
    private Runnable mRunnable;

    /**
     * Banner showing the connecting or no-connection text. Both resolveApiState and
     * mApiReadyListener update it.
     */
    TextView mNoConnectionError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate() called with: " + "savedInstanceState = [" + savedInstanceState + "]");

        // Must be set before initPersonalPanel runs, because that method's logout branch calls
        // into mApi.
        mApi = LibService.getApiInstance();

        // Only builds the listener; onStart subscribes it.
        createAuthenticationListener();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mTabWrapper = (FrameLayout) findViewById(R.id.wrapper_ntb_horizontal);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mFab = (FloatingActionButton) findViewById(R.id.fabMain);
        mIvBadge = (ImageView) findViewById(R.id.ivBadge);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // The drawer reports idle after its close animation ends, so a queued action such
                // as opening another screen starts after the drawer is fully shut. Clearing the
                // field keeps the action from running again on a later idle state.
                if (mRunnable != null && newState == DrawerLayout.STATE_IDLE) {
                    mRunnable.run();
                    mRunnable = null;
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The presence message field lives in the drawer header and may still hold focus
                // and the keyboard when the drawer closes.
                KeyboardHelper.hideKeyboard(MainActivity.this, drawerView);
            }

        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        mMenu = navigationView.getMenu();
        // Header view 0 holds the personal panel widgets that initPersonalPanel fills.
        mPresenceSpinner = (Spinner) navigationView.getHeaderView(0).findViewById(R.id.sPresence);
        mUserImageView = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivAvatarImage);
        mUsername = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUsername);
        mPresenceMessage = (EditText) navigationView.getHeaderView(0).findViewById(R.id.etPresenceMessage);

        mNoConnectionError = (TextView) findViewById(R.id.no_connection_error);

        // May finish the activity and go to the login screen when no personal data exists. The
        // pager and FAB are still set up afterwards.
        initPersonalPanel();

        setupViewPager();

        setUpFab();
    }

    private void setupViewPager() {
        /*
         ===========================ViewPager========================================
        */

        mViewPager = (CustomViewPager) findViewById(R.id.vpTabs);
        mViewPagerAdapter = new ViewPagerAdapter(mFragmentManager);
        // The order of these three calls fixes the page indexes TAB_ROSTER, TAB_CHAT_LIST and
        // TAB_CALL_LIST.
        mViewPagerAdapter.addFragment(new RosterFragment(), getResources().getString(R.string.drawer_contacts), RosterFragment.class, null);
        mViewPagerAdapter.addFragment(new ChatListFragment(), getResources().getString(R.string.drawer_chats), ChatListFragment.class, null);
        mViewPagerAdapter.addFragment(new CallHistoryFragment(), getResources().getString(R.string.drawer_calls), CallHistoryFragment.class, null);
        // With three pages, a limit of three keeps every page's fragment alive when swiping away
        // from it.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.setAdapter(mViewPagerAdapter);


        /*
        ====================================Tabs====================================
        */
        navigationTabBar = (NavigationTabBar) findViewById(R.id.ntb_horizontal);
        // Tab models are added in the same order as the pages, so tab i drives page i.
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_tab_contact),
                        ContextCompat.getColor(this, R.color.c_01)
                )
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_tab_contact_over))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_tab_chat),
                        ContextCompat.getColor(this, R.color.c_03))
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_tab_chat_over))
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        getResources().getDrawable(R.drawable.ic_tab_call),
                        ContextCompat.getColor(this, R.color.c_05))
                        .selectedIcon(getResources().getDrawable(R.drawable.ic_tab_call_over))
                        .build()
        );

        navigationTabBar.setModels(models);
        // The screen opens on the chat list. mCurrentSelectedTab is set to match, so selecting
        // that tab again is recognised as a re-selection.
        navigationTabBar.setViewPager(mViewPager, TAB_CHAT_LIST);
        mCurrentSelectedTab = TAB_CHAT_LIST;
        /*
            Pager listener
          */
        navigationTabBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A selection of the page already recorded as current scrolls that page to the
                // top. Every page fragment must implement TabSelectListener, or this cast throws.
                if (mCurrentSelectedTab == position) {
                    ((TabSelectListener) mViewPagerAdapter.getItem(mViewPager.getCurrentItem())).scrollToTop();
                }
                mCurrentSelectedTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Runs on every scroll state change, including settling to idle, so the FAB
                // matches the page the pager ends on.
                updateFab();
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Answers.getInstance().logCustom(new CustomEvent("Screen Swiped"));
                }
            }
        });
    }

    private void createAuthenticationListener() {
        // Only onLogout does work here: it closes this screen and opens the login screen. The
        // other overrides just call the base adapter.
        mAuthenticationListenerAdapter = new AuthenticationListenerAdapter() {
            @Override
            public void onLoginInProgress() {
                super.onLoginInProgress();
            }

            @Override
            public void onSuccessfulLogin() {
                super.onSuccessfulLogin();
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
            }

            @Override
            public void onLogout() {
                super.onLogout();
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), LoginActivity.class);
                finish();
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads personal data in case it changed while another screen was in front.
        initPersonalPanel();
        toggleBadge();

        // The banner listener is unsubscribed while stopped, so the current state is read directly
        // instead of waiting for the next event.
        resolveApiState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each subscribe here is paired with an unsubscribe of the same instance in onStop, so
        // listeners are active only while the activity is started.
        mApi.getAuthenticationManager().subscribe(mAuthenticationListenerAdapter);
        mApi.getPersonalManager().subscribe(mPersonalListener);
        mApi.getPresenceManager().subscribe(mPresenceListener);
        mApi.getGroupChatManager().subscribe(mGroupChatListener);
        mApi.apiReadySubscribe(mApiReadyListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mApi.getAuthenticationManager().unsubscribe(mAuthenticationListenerAdapter);
        mApi.getPersonalManager().unsubscribe(mPersonalListener);
        mApi.getPresenceManager().unsubscribe(mPresenceListener);
        mApi.getGroupChatManager().unsubscribe(mGroupChatListener);
        mApi.apiReadyUnsubscribe(mApiReadyListener);
    }

    /**
     * Recomputes the unread badge when a group message arrives or a group is deleted, since both
     * can change the unread count.
     */
    GroupChatListener mGroupChatListener = new GroupChatListenerAdapter(){

        @Override
        public void onGroupMessageReceived(ChatMessage message) {
            super.onGroupMessageReceived(message);
            toggleBadge();
        }

        @Override
        public void onGroupDeleted(int id) {
            super.onGroupDeleted(id);
            toggleBadge();
        }
    };

    private void resolveApiState(){
        // CONNECTING and DISCONNECTED show the banner with their own text. Any other state hides
        // it.
        switch (mApi.getApiState()){
            case Api.State.CONNECTING:
                mNoConnectionError.setText(R.string.connecting);
                mNoConnectionError.setVisibility(View.VISIBLE);
                break;
            case Api.State.DISCONNECTED:
                mNoConnectionError.setText(R.string.no_connection);
                mNoConnectionError.setVisibility(View.VISIBLE);
                break;
            default:
                mNoConnectionError.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Updates the banner live with the same mapping resolveApiState uses on resume.
     */
    ApiReadyListener mApiReadyListener = new ApiReadyListener() {
        @Override
        public void onApiReady() {
            mNoConnectionError.setVisibility(View.GONE);
        }

        @Override
        public void onApiConnecting() {
            mNoConnectionError.setText(R.string.connecting);
            mNoConnectionError.setVisibility(View.VISIBLE);
        }

        @Override
        public void onApiDisconnected() {
            mNoConnectionError.setText(R.string.no_connection);
            mNoConnectionError.setVisibility(View.VISIBLE);
        }
    };

    PersonalListener mPersonalListener = new PersonalListenerAdapter() {
        @Override
        public void onUserDataSet() {
            Log.d(TAG, "onUserDataSet() called");
            initPersonalPanel();
        }
    };

    PresenceListener mPresenceListener = new PresenceListenerAdapter() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            // Rebuilds the panel only when the update is for the signed-in user's own id. Updates
            // for other users are ignored here.
            if (presence.getUId() == mPersonalData.getId()) {
                initPersonalPanel();
            }
        }
    };

    /**
     * Only the chat list page gives the FAB an action, which is to log the event and open the
     * group creation screen. On the other two pages updateFab hides the button and clicks do
     * nothing.
     */
    void setUpFab() {
        mFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (mViewPager.getCurrentItem()) {
                    case TAB_ROSTER:
                        break;
                    case TAB_CHAT_LIST:
                        Answers.getInstance().logCustom(new CustomEvent("Chat Create")
                                .putCustomAttribute("Where", "Chat List Tab")
                                .putCustomAttribute("Context", "Fab Button"));

                        final Intent intent = new Intent(MainActivity.this, CreateGroupActivity.class);
                        startActivity(intent);
                        break;
                    case TAB_CALL_LIST:
                        break;
                }
            }
        });
    }

    /**
     * The FAB is visible only on the chat list page, with the add icon. The contacts and calls
     * pages hide it.
     */
    void updateFab() {
        switch (mViewPager.getCurrentItem()) {
            case TAB_ROSTER:
                mFab.setVisibility(View.GONE);
                break;
            case TAB_CHAT_LIST:
                mFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add));
                mFab.setVisibility(View.VISIBLE);
                break;
            case TAB_CALL_LIST:
                mFab.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reloads personal data and rebuilds the drawer header from it. It requires both the user and
     * their presence. If either is missing, it logs out and sends the user to the login screen
     * with an "error" extra instead.
     */
    void initPersonalPanel() {
        mPersonalData = LibService.getApiInstance().getPersonalManager().getPersonalData();
        if (mPersonalData != null && mPersonalData.getPresence() != null){
            final PresenceSpinnerAdapter adapter = new PresenceSpinnerAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item, mPersonalData, PresenceController.getPresenceStringArray());

            // The old listener is removed first so that the programmatic selection below does not
            // send a presence change to the server.
            mPresenceSpinner.setOnItemSelectedListener(null);
            // The selection is applied on a later main-thread pass, after the adapter set further
            // down is in place. The listener is attached one pass after that, so the selection
            // event from setSelection does not reach it.
            mPresenceSpinner.post(new Runnable() {
                @Override
                public void run() {
                    mPresenceSpinner.setSelection(PresenceController.getPositionMappingFromPresence(mPersonalData.getPresence().getPresence()));
                    mPresenceSpinner.post(new Runnable() {
                        @Override
                        public void run() {
                            mPresenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Maps the spinner position to a presence value, tints the
                                    // avatar for it, and sends that value with the existing
                                    // presence message, so only the status changes.
                                    final int presence = PresenceController.setPresenceColor(
                                            PresenceController.getPresenceMappingFromPosition(position), mUserImageView);

                                    mApi.getPresenceManager().setPresence(presence, mPersonalData.getPresence().getPresenceMessage());

                                    Answers.getInstance().logCustom(new CustomEvent("Presence Changed")
                                            .putCustomAttribute("Where", "Drawer")
                                            .putCustomAttribute("To", AnalyticsHelper.resolvePresence(presence)));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        }
                    });
                }
            });

            // Pressing Done sends the current status with the typed message. Returning false
            // leaves the editor action unconsumed, so the default IME handling still runs.
            mPresenceMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        mApi.getPresenceManager().setPresence(mApi.getPersonalManager().getPersonalData().
                                getPresence().getPresence(), mPresenceMessage.getText().toString(), new SetPresenceListener() {
                                    @Override
                                    public void onPresenceSet() {
                                        // The result callback updates views, so the work is moved
                                        // onto the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Updates the cached presence message and refreshes
                                                // the spinner rows, then clears the input field. The
                                                // new message then shows through the spinner adapter
                                                // rather than in the field.
                                                mPersonalData.getPresence().setPresenceMessage(mPresenceMessage.getText().toString());
                                                ((PresenceSpinnerAdapter) mPresenceSpinner.getAdapter()).notifyDataSetChanged();
                                                mPresenceMessage.setText("");

                                                Answers.getInstance().logCustom(new CustomEvent("Presence Message Changed")
                                                        .putCustomAttribute("Where", "Drawer"));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(ApiError error) {

                                    }
                                });
                    }
                    return false;
                }
            });

            // The new adapter is built from the freshly read mPersonalData, so the spinner
            // reflects the latest status and message.
            mPresenceSpinner.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            mUsername.setText(mPersonalData.getFirstName().toUpperCase());
            PresenceController.setPresenceColor(mPersonalData.getPresence().getPresence(), mUserImageView);

            // Loads the avatar from the user's image URL. While loading and on failure it shows a
            // round drawable built from the first name.
            GlideApp.with(this)
                    .load(mPersonalData.getImageUrl())
                    .placeholder(CustomInitialDrawable.builder()
                            .startConfig()
                            .isFullName()
                            .endConfig()
                            .buildRound(mPersonalData.getFirstName()))
                    .error(CustomInitialDrawable.builder()
                            .startConfig()
                            .isFullName()
                            .endConfig()
                            .buildRound(mPersonalData.getFirstName()))
                    .into(mUserImageView);

            mUserImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Answers.getInstance().logCustom(new CustomEvent("Personal Page Opened")
                            .putCustomAttribute("Where", "Main Screen")
                            .putCustomAttribute("Context", "Avatar"));

                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.IS_PERSONAL, true);
                    // Uses PROFILE_INTENT so that an OK result from the profile screen rebuilds
                    // this panel.
                    startActivityForResult(intent, PROFILE_INTENT);
                }
            });
        } else {
            // Fallback when no user or no presence exists: log out, open the login screen with an
            // error extra, then close this screen.
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("error", "error personal data");
            mApi.getAuthenticationManager().logOut();
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "resultCode: " + resultCode);
        // Only an OK result from the profile screen triggers a rebuild. Other request codes and
        // results are only logged.
        if (requestCode == PROFILE_INTENT && resultCode == RESULT_OK) {
            initPersonalPanel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Settings, profile and about are queued with runWhenIdle and start only after closeDrawer
        // below lets the drawer settle. Logout runs at once, and the move to the login screen
        // comes from the authentication listener's onLogout.
        if (id == R.id.nav_settings) {
            runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS_ACTIVITY);
                    Answers.getInstance().logCustom(new CustomEvent("Settings Page Opened")
                            .putCustomAttribute("Where", "Drawer"));
                }
            });
        } else if (id == R.id.nav_profile) {
            runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.IS_PERSONAL, true);
                    startActivityForResult(intent, PROFILE_INTENT);
                    Answers.getInstance().logCustom(new CustomEvent("Personal Page Opened")
                            .putCustomAttribute("Where", "Drawer")
                            .putCustomAttribute("Context", "Normal Button"));
                }
            });
        } else if (id == R.id.nav_about) {
            runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                    Answers.getInstance().logCustom(new CustomEvent("About Page Opened")
                            .putCustomAttribute("Where", "Drawer")
                            .putCustomAttribute("Context", "Normal Button"));
                }
            });
        } else if (id == R.id.nav_logout) {
            new NotificationHelper().cancelAll();
            mApi.getAuthenticationManager().logOut();

            Answers.getInstance().logCustom(new CustomEvent("Log Out")
                    .putCustomAttribute("Where", "Drawer")
                    .putCustomAttribute("Context", "Normal Button"));
        }

        // The item is unchecked and false is returned, so no drawer entry stays highlighted.
        item.setChecked(false);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);

        SearchView mSearchView = (SearchView) menu.findItem(R.id.main_action_search).getActionView();
        MenuItem mSearchItem = menu.findItem(R.id.main_action_search);

        if (mSearchItem != null) {
            MenuItemCompat.setOnActionExpandListener(mSearchItem, this);
            MenuItemCompat.setActionView(mSearchItem, mSearchView);
        }

        mSearchView.setOnQueryTextListener(this);
        // Applies the same FAB rule as updateFab, keeping the button hidden on the contacts and
        // calls pages whenever the menu is created.
        if(mViewPager.getCurrentItem() == TAB_ROSTER || mViewPager.getCurrentItem() == TAB_CALL_LIST){
            mFab.setVisibility(View.GONE);
        } else {
            mFab.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Holds only one action. Calling this again before the drawer goes idle replaces the earlier
     * pending action.
     */
    public void runWhenIdle(Runnable mRunnable){
        this.mRunnable = mRunnable;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_action_search:
                Answers.getInstance().logCustom(new CustomEvent("Search started")
                        .putCustomAttribute("Where", "Main Screen"));
                // While search is open, the tab bar is hidden, swiping is disabled and the drawer
                // is locked closed, so the search stays on the page where it started.
                // onMenuItemActionCollapse undoes all three.
                mTabWrapper.setVisibility(View.GONE);
                mViewPager.setPagingEnabled(false);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // Every page fragment must implement SearchListener, or this cast throws.
                SearchListener listener = (SearchListener) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                listener.onSearchMenuExpanded();
                break;
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_action_search:
                mTabWrapper.setVisibility(View.VISIBLE);
                mViewPager.setPagingEnabled(true);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                SearchListener listener = (SearchListener) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                listener.onSearchMenuCollapsed();
                break;
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing, because each text change is already forwarded. Returning false
        // leaves the default submit handling to the search view.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke's full query text goes to the current page's fragment. Because paging is
        // disabled during search, this is the same page that received onSearchMenuExpanded.
        SearchListener listener = (SearchListener) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        listener.onSearchTextChanged(newText);
        return false;
    }

    private void toggleBadge(){
        // The badge shows when the group chat unread count is above zero and hides otherwise.
        if (mApi.getGroupChatManager().getUnreadAmount() > 0){
            mIvBadge.setVisibility(View.VISIBLE);
        } else {
            mIvBadge.setVisibility(View.GONE);
        }
    }
}
