/*
 * Shows roster users for search in a RecyclerView. The filter asks the roster manager for users
 * whose name matches the query, or for all users when the query is empty, and publishes that list
 * as mData. Presence and user updates find entries in mData by User.equals and redraw only the
 * changed row.
 */
package io.summa.coligo.messenger.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.UserViewHolder;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.ArrayList;
import java.util.List;

public class SearchContactsAdapter extends RecyclerView.Adapter<UserViewHolder> implements Filterable {

    /**
     * Shown users, replaced as a whole by each filter result. The list must not be null, since
     * getItemCount reads its size without a check.
     */
    private List<User> mData;

    private RosterAdapter.ClickListener mClickListener;

    private Fragment mFragment;


    public SearchContactsAdapter(Fragment fragment, List<User> results) {
        this.mFragment = fragment;
        this.mData = results;
    }

    /**
     * A probe User carrying only the presence's id is looked up with contains and indexOf. A row
     * is found only when User.equals treats users with the same id as equal, and only the first
     * match is updated.
     */
    public void updateUserPresence(final Presence presence) {
        if (mData != null && !mData.isEmpty()) {
            User filter = new User();
            filter.setId(presence.getUId());
            if (mData.contains(filter)) {
                int index = mData.indexOf(filter);
                if (index >= 0 && index < mData.size()) {
                    mData.get(index).setPresence(presence);
                    this.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Each given user replaces the first equal entry, and that row is redrawn; users not in mData
     * are skipped.
     */
    public void updateUserData(final User[] users) {
        if (mData != null && !mData.isEmpty()) {
            for (User user : users) {
                if (mData.contains(user)) {
                    int index = mData.indexOf(user);
                    if (index >= 0 && index < mData.size()) {
                        mData.set(index, user);
                        this.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.roster_item, parent, false);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final User child = mData.get(position);
        holder.mTvUsername.setText(child.getFirstName());
        BitmapHelper.setPresence(holder.mIvAvatarImage, holder.mTvPresenceMessage, child.getPresence());
        // The initials drawable covers both loading and a failed image URL.
        GlideApp.with(mFragment)
                .load(child.getImageUrl())
                .thumbnail(0.5f)
                .placeholder(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName()))
                .error(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName()))
                .into(holder.mIvAvatarImage);
        // The listener is whatever setClickListener last stored, and it is null before the first
        // call.
        holder.bindView(child, mClickListener);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs off the main thread. The query is passed to searchUsersByName as typed, without
            // trimming or lowercasing here.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() != 0) {
                    List<User> users = LibService.getApiInstance().getRosterManager().searchUsersByName(constraint.toString());
                    results.values = users;
                    results.count = users.size();
                } else {
                    List<User> users = LibService.getApiInstance().getRosterManager().getUsers();
                    results.values = users;
                    results.count = users.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces mData on the main thread and rebinds every row.
                mData = (ArrayList<User>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public void setClickListener(RosterAdapter.ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
