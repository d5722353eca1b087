/*
 * Shows the call history as an expandable list of groups and switches to a flat, filterable list
 * while search is open. A presenter built in onCreateView loads the data, both at start and on
 * swipe-to-refresh, and reports back through showCallHistory, which stores the groups and rebuilds
 * the expandable adapter. Opening search builds a SearchCallAdapter from the logs of the group
 * named by R.string.call_all, and closing search rebuilds the expandable adapter from the stored
 * groups. Presence and roster listeners, subscribed from onStart to onStop, push updates into
 * whichever adapters exist. Row taps open a profile or the phone dialer.
 */
package io.summa.coligo.messenger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.activity.ProfileActivity;
import io.summa.coligo.messenger.adapter.CallHistoryAdapter;
import io.summa.coligo.messenger.adapter.SearchCallAdapter;
import io.summa.coligo.messenger.model.CallGroup;
import io.summa.coligo.messenger.presenter.CallHistoryPresenter;
import io.summa.coligo.messenger.presenter.CallHistoryPresenterInterface;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.search.SearchListener;
import io.summa.coligo.messenger.utils.tab.TabSelectListener;
import io.summa.coligo.messenger.views.CustomRecyclerView;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.presence.PresenceListener;
import io.summa.lib.presence.PresenceListenerAdapter;
import io.summa.lib.roster.RosterListener;
import io.summa.lib.roster.RosterListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryFragment extends Fragment implements SearchListener, CallHistoryPresenterInterface.CallHistoryView, TabSelectListener {

    private final static String TAG = "CallHistoryFragment";

    /**
     * Position threshold used by scrollToTop. For example, if the first fully visible item is 200,
     * the list jumps to 60 and then smooth-scrolls only 60 positions instead of 200.
     */
    public static final int SMOOTH_SCROLL_ITEMS = 60;

    private CallHistoryAdapter mAdapter;
    private SearchCallAdapter mSearchAdapter;
    private CallHistoryPresenterInterface.CallHistoryActionListener mCallHistoryListener;
    /**
     * Starts empty, so a rebuild before any load (for example from showCallHistoryError) shows an
     * empty list. showCallHistory replaces the reference with the presenter's list.
     */
    private List<CallGroup> mData = new ArrayList<>();
    /**
     * Becomes true only after a load has delivered data, so onResume skips updating before the
     * first result. It is reset to false each time the view is created.
     */
    private boolean mReloadHistory;

    private CustomRecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;
    private TextView mEmptySearchView;

    private RecyclerViewExpandableItemManager expMgr;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    /**
     * Either adapter may still be null, since each one is built only when its list mode is first
     * shown.
     */
    PresenceListener mPresenceListener = new PresenceListenerAdapter() {
        @Override
        public void onPresenceStatusUpdate(Presence presence) {
            super.onPresenceStatusUpdate(presence);
            if (mAdapter != null) {
                mAdapter.updateUserPresence(presence);
            }
            if (mSearchAdapter != null) {
                mSearchAdapter.updateUserPresence(presence);
            }
        }
    };

    /**
     * Null checks are needed for the same reason as in the presence listener. Both adapters get
     * the same users so the search list stays consistent with the grouped list.
     */
    RosterListener mRosterListener = new RosterListenerAdapter() {
        @Override
        public void onUserDataUpdate(User[] users) {
            if (mAdapter != null) {
                mAdapter.updateUserData(users);
            }
            if (mSearchAdapter != null) {
                mSearchAdapter.updateUserData(users);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.call_history_fragment, container, false);
        Log.d(TAG, "onCreateView() called with: " + "inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        mRecyclerView = mView.findViewById(R.id.rvCallHistoryList);
        mSwipeLayout = mView.findViewById(R.id.swipeContainer);
        mProgressBar = mView.findViewById(R.id.progressBar);
        mEmptyView = mView.findViewById(R.id.tvEmptyView);
        mEmptySearchView = mView.findViewById(R.id.list_search_empty);

        // A recreated view waits for a fresh load before onResume may push updates again.
        mReloadHistory = false;
        mCallHistoryListener = new CallHistoryPresenter(this);
        // The first load passes true, and swipe refresh passes false.
        mCallHistoryListener.loadCallHistory(true);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCallHistoryListener.loadCallHistory(false);
            }
        });
        return mView;
    }

    public void setCallAdapter() {
        // Each rebuild releases the last manager and creates a new one with no saved state, and
        // groups default to expanded.
        if (expMgr != null) {
            expMgr.release();
        }
        expMgr = new RecyclerViewExpandableItemManager(null);
        expMgr.setDefaultGroupsExpandedState(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new CallHistoryAdapter(mData, this);
        // The wrapper from the expandable manager, not mAdapter itself, goes to the RecyclerView.
        // Click handling and data updates still go through mAdapter.
        mRecyclerView.setEmptyView(mEmptyView);
        mRecyclerView.setAdapter(expMgr.createWrappedAdapter(mAdapter));
        mAdapter.setClickListener(mClickListener);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Attaching comes after the wrapped adapter is set. expandAll then opens every group in
        // the new list.
        expMgr.attachRecyclerView(mRecyclerView);
        expMgr.expandAll();
    }

    public void setSearchAdapter() {
        // Finds the first group whose name equals the localized "all" label. If none matches, a
        // search adapter from an earlier search is reused. If there is none, the current adapter
        // stays in place.
        for (final CallGroup callGroup : mData) {
            if (callGroup.getName().equals(getResources().getString(R.string.call_all))) {
                mSearchAdapter = new SearchCallAdapter(this, callGroup.getCallLogs());
                break;
            }
        }


        if (mSearchAdapter != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL, false));

            mSearchAdapter.setClickListener(mClickListener);

            mRecyclerView.setEmptySearchView(mEmptySearchView);

            mRecyclerView.setAdapter(mSearchAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSearchTextChanged(String newText) {
        // The filter runs through Android's Filter, so results come back asynchronously. Before
        // the first search opens, there is no adapter and the text is ignored.
        if (mSearchAdapter != null) {
            mSearchAdapter.getFilter().filter(newText);
        }
    }

    @Override
    public void onSearchMenuExpanded() {
        // The view may not exist yet, and all the widgets used here are set in onCreateView.
        if (mRecyclerView != null) {
            mRecyclerView.setSearchEnabled(true);
            // Refresh is off during search because a completed load calls setCallAdapter, which
            // would replace the search list.
            mSwipeLayout.setEnabled(false);
            setSearchAdapter();
        }
    }

    @Override
    public void onSearchMenuCollapsed() {
        if (mRecyclerView != null) {
            mRecyclerView.setSearchEnabled(false);
            mSwipeLayout.setEnabled(true);
            // Rebuilds from mData, so groups return expanded and the search adapter is left as it
            // is.
            setCallAdapter();
        }
    }

    @Override
    public void setProgressIndicator(boolean active) {
        // Presenter callbacks can arrive after the view is destroyed. getView() being null means
        // the widgets must not be touched.
        if (getView() != null) {
            // Hides the empty text while loading so it does not show together with the progress
            // bar.
            if (active && mEmptyView.getVisibility() == View.VISIBLE) {
                mEmptyView.setVisibility(View.GONE);
            }
            mProgressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setRefreshIndicator(boolean active) {
        if (getView() != null) {
            mSwipeLayout.setRefreshing(active);
        }
    }

    @Override
    public void showCallHistory(List<CallGroup> call_list) {
        // Stores the presenter's list and switches to the grouped adapter, even if search is open
        // at that moment.
        mReloadHistory = true;
        mData = call_list;
        setCallAdapter();
    }

    @Override
    public void showCallHistoryError() {
        // On failure, the list is rebuilt from the groups already held: the last loaded data, or
        // an empty list.
        setCallAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // These same listener instances are unsubscribed in onStop, so updates arrive only while
        // the fragment is started.
        LibService.getApiInstance().getPresenceManager().subscribe(mPresenceListener);
        LibService.getApiInstance().getRosterManager().subscribe(mRosterListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        LibService.getApiInstance().getPresenceManager().unsubscribe(mPresenceListener);
        LibService.getApiInstance().getRosterManager().unsubscribe(mRosterListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the grouped list is shown and data has loaded. It hands the adapter's
        // current data to the presenter for updating.
        if (!mRecyclerView.isSearchEnabled() && mReloadHistory && mCallHistoryListener != null && mAdapter != null) {
            mCallHistoryListener.updateCallHistory(mAdapter.getData());
        }
    }

    private CallHistoryAdapter.ClickListener mClickListener = new CallHistoryAdapter.ClickListener() {
        @Override
        public void onProfileClick(int uid) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            // Marks the profile as another user's profile, identified by the clicked uid.
            intent.putExtra(ProfileActivity.IS_PERSONAL, false);
            intent.putExtra(ProfileActivity.USER_ID, uid);
            startActivity(intent);
        }

        @Override
        public void onMakeCallClick(String sipPhone) {
            try {
                // An empty number shows an error toast instead of opening a dialer with an empty
                // "tel:" URI.
                if (sipPhone.isEmpty()) {
                    Toast.makeText(getContext(), R.string.call_error, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + sipPhone));
                    startActivity(intent);
                }
            } catch (Exception e) {
                // A failure here, such as no app being able to handle ACTION_DIAL, is only logged.
                Log.d(TAG, "Start dialer activity exception: " + e.toString());
            }
        }
    };

    @Override
    public void scrollToTop() {
        if (mRecyclerView != null) {
            // The cast holds because both setCallAdapter and setSearchAdapter install a
            // LinearLayoutManager.
            LinearLayoutManager mng = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (mng != null) {
                // Jump closer first so the smooth scroll to the top stays short
                if (mng.findFirstCompletelyVisibleItemPosition() > SMOOTH_SCROLL_ITEMS) {
                    mRecyclerView.scrollToPosition(SMOOTH_SCROLL_ITEMS);
                }
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }
}
