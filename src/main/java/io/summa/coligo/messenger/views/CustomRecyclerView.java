package io.summa.coligo.messenger.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows an empty view in place of the list when its adapter has no rows.
 * In search mode the search-empty view ("no results") is used instead of the empty view.
 * The adapter is observed, so filtering or swapping it updates the views.
 */
public class CustomRecyclerView extends RecyclerView {

    private View mEmptyView;
    private View mEmptySearchView;
    private boolean mSearchEnabled;

    private final AdapterDataObserver mEmptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mEmptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mEmptyObserver);
        }
        checkIfEmpty();
    }

    /**
     * Shown instead of the list when the adapter is empty outside search mode.
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        checkIfEmpty();
    }

    /**
     * Shown instead of the list when the adapter is empty in search mode.
     */
    public void setEmptySearchView(View emptySearchView) {
        mEmptySearchView = emptySearchView;
        checkIfEmpty();
    }

    public void setSearchEnabled(boolean searchEnabled) {
        mSearchEnabled = searchEnabled;
        checkIfEmpty();
    }

    public boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    /**
     * With no adapter yet the list counts as not empty, so no empty view shows before the data is
     * there. Only the view of the current mode can be visible; the other one is hidden.
     */
    private void checkIfEmpty() {
        boolean empty = getAdapter() != null && getAdapter().getItemCount() == 0;
        View shown = mSearchEnabled ? mEmptySearchView : mEmptyView;
        View hidden = mSearchEnabled ? mEmptyView : mEmptySearchView;

        if (hidden != null && hidden != shown) {
            hidden.setVisibility(GONE);
        }
        if (shown != null) {
            shown.setVisibility(empty ? VISIBLE : GONE);
        }
        setVisibility(empty ? GONE : VISIBLE);
    }
}
