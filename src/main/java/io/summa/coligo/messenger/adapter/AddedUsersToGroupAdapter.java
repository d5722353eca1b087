/*
 * Shows the users chosen for a group, each fetched by id from the roster, with presence and
 * avatar. Users passed to the constructor become unremovable rows. Users added later show a cancel
 * icon, and a tap on them is reported to UserRemovedListener; the adapter itself drops a row only
 * in removeUser. mData keeps the row order, and mUsersById maps each added id to its row object so
 * that removeUser can find the row.
 */
package io.summa.coligo.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.AddedUsersToGroupViewHolder;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for displaying added users to group
 */

public class AddedUsersToGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<User> mData = Collections.emptyList();
    /**
     * Stays empty when items is null, so in that case every row is removable.
     */
    private List<User> mUnremovableUsers = new ArrayList<>();
    private UserRemovedListener mUserRemovedListener;
    HashMap<Integer, User> mUsersById;

    Activity mActivity;

    public AddedUsersToGroupAdapter(Activity activity, List<User> items, UserRemovedListener userRemovedListener) {
        mUserRemovedListener = userRemovedListener;
        mActivity = activity;
        mData = new ArrayList<>();
        if (items != null) {
            mUnremovableUsers = items;
        }
        mUsersById = new HashMap<>();
        // Each initial user is fetched again through addUser, so rows hold the roster's objects; a
        // user the roster lacks or marks unknown gets no row but stays in mUnremovableUsers.
        for (User user : mUnremovableUsers) {
            addUser(user.getId());
        }
    }

    public void addUser(int id) {
        User user = LibService.getApiInstance().getRosterManager().getUserDataById(id);
        // A missing user, or one whose first name is User.UNKNOWN_USER, is skipped with no row and
        // no map entry.
        if (user != null && !User.UNKNOWN_USER.equals(user.getFirstName())) {
            mData.add(user);
            // Adding the same id twice appends a second row, while the map keeps only the newer
            // object. The new row is the last one.
            notifyItemInserted(mData.size() - 1);
            mUsersById.put(id, user);
        }
    }

    public void removeUser(int id) {
        // Ids never added through addUser, or already removed, are ignored.
        if (mUsersById.get(id) != null) {
            int position = mData.indexOf(mUsersById.get(id));
            mData.remove(position);
            mUsersById.remove(id);
            // Redraws every row rather than announcing a single removal.
            notifyDataSetChanged();
        }
    }

    /**
     * Updates presence for user object in user roster and refreshes view
     *
     * @param presence - new presence info
     */
    public void updateUserPresence(Presence presence) {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        User user = new User();
        user.setId(presence.getUId());
        // A probe with only the id set; a match needs User.equals to compare ids.
        if (mData.contains(user)) {
            int position = mData.indexOf(user);
            if (position >= 0 && position < mData.size()) {
                mData.get(position).setPresence(presence);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Replaces the shown data of the given users
     *
     * @param userData new user info
     */
    public void updateUserData(User[] userData) {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        for (final User user : userData) {
            // Users not shown are skipped; each match swaps in the new object and redraws its row.
            if (mData.contains(user)) {
                int position = mData.indexOf(user);
                if (position >= 0 && position < mData.size()) {
                    mData.set(position, user);
                    notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.added_users_item, parent, false);
        RecyclerView.ViewHolder vh = new AddedUsersToGroupViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final User child = mData.get(i);
        final AddedUsersToGroupViewHolder mHolder = (AddedUsersToGroupViewHolder) holder;

        mHolder.mTvUsername.setText(child.getFirstName());
        // No message view is passed, so presence shows only on the avatar.
        BitmapHelper.setPresence(mHolder.mIvAvatarImage, null, child.getPresence());

        GlideApp.with(mActivity)
                .load(child.getImageUrl())
                .placeholder((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName())))
                .error((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName())))
                .into(mHolder.mIvAvatarImage);

        // contains uses User.equals between the roster's object and the one passed to the
        // constructor; matching rows hide the cancel icon and drop any recycled click listener.
        if (mUnremovableUsers.contains(child)) {
            mHolder.mIvCancelImage.setVisibility(View.GONE);

            mHolder.mRlItemHolder.setOnClickListener(null);
        } else {
            mHolder.mIvCancelImage.setVisibility(View.VISIBLE);
            mHolder.mRlItemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the id; the row stays until removeUser is called.
                    mUserRemovedListener.onUserRemoved(child.getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, though the constructor always sets one.
        return mData != null ? mData.size() : 0;
    }

    public interface UserRemovedListener {
        void onUserRemoved(int id);
    }
}
