/*
 * Lists roster users so that some can be checked for a group, showing each one's presence and
 * avatar, and refilters them by name. mData holds the shown rows and is replaced by the filter.
 * mIds and mUnremovableIds both refer to the id list given to the constructor, which decides both
 * the checkmark and whether a row takes clicks. A tap on an unchecked row only reports the id
 * through NewUserChecked; the owner changes the id list and rebinds. Presence and user updates
 * find rows by a User whose id alone is set.
 */
package io.summa.coligo.messenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.AddUsersToGroupViewHolder;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying users to add to group
 */

public class AddUsersToGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {


    List<User> mData;
    List<Integer> mIds;
    List<Integer> mUnremovableIds;
    NewUserChecked mNewUserChecked;
    Activity mActivity;

    public AddUsersToGroupAdapter(Activity activity, List<User> results, List<Integer> ids, NewUserChecked newUserChecked) {
        mData = results;
        mIds = ids;
        // This is the same list object as mIds, so any id added to it, including by the caller,
        // also removes that row's click handler.
        mUnremovableIds = ids;
        mNewUserChecked = newUserChecked;
        mActivity = activity;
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
        // A probe user with only the id set; the lookup finds a row only as far as User.equals
        // matches on id.
        User user = new User();
        user.setId(presence.getUId());
        if (mData.contains(user)) {
            int position = mData.indexOf(user);
            if (position >= 0 && position < mData.size()) {
                // Presence is written into the stored object, and just that row redraws.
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
        // Users not currently shown are skipped; each match replaces the stored object and redraws
        // only its own row.
        for (final User user : userData) {
            if (mData.contains(user)) {
                int position = mData.indexOf(user);
                if (position >= 0 && position < mData.size()) {
                    mData.set(position, user);
                    notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Refresh single row for user with given id
     *
     * @param userId id of the user whose row is refreshed
     */
    public void updateRow(int userId) {
        User temp = new User();
        temp.setId(userId);
        // Uses the same id-only probe as updateUserPresence to find the row.
        notifyItemChanged(mData.indexOf(temp));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.add_users_item, parent, false);
        RecyclerView.ViewHolder vh = new AddUsersToGroupViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final User child = mData.get(i);
        final AddUsersToGroupViewHolder mHolder = (AddUsersToGroupViewHolder) holder;

        mHolder.mTvUsername.setText(child.getFirstName());
        BitmapHelper.setPresence(mHolder.mIvAvatarImage, mHolder.mTvPresenceMessage, child.getPresence());

        // The initials drawable built from the first name stands in while loading and when the
        // image fails.
        GlideApp.with(mActivity)
                .load(child.getImageUrl())
                .placeholder((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName())))
                .error((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(child.getFirstName())))
                .into(mHolder.mIvAvatarImage);

        if (mUnremovableIds.contains(child.getId())) {
            // Clearing the listener matters because a recycled view may still carry one from an
            // earlier row.
            mHolder.mRlItemHolder.setOnClickListener(null);
        } else {
            mHolder.mRlItemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ids that are already checked are not reported again; the adapter never adds
                    // the id to mIds itself.
                    if (!mIds.contains(child.getId())){
                        mNewUserChecked.onNewUserChecked(child.getId());
                    }
                }
            });
        }

        if (mIds.contains(child.getId())) {
            mHolder.mIvCheckedImage.setVisibility(View.VISIBLE);
        } else {
            mHolder.mIvCheckedImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<User> filteredList;
                // Null or empty text gives the whole roster, and anything else a name search; this
                // runs on the filter's worker thread.
                if (constraint == null || constraint.length() == 0) {  // No filter implemented we return all the list
                    filteredList = LibService.getApiInstance().getRosterManager().getUsers();
                }
                else {
                    filteredList = LibService.getApiInstance().getRosterManager().searchUsersByName(constraint.toString());
                }
                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; the cast requires the roster manager to return an
                // ArrayList, otherwise it throws ClassCastException.
                mData = (ArrayList<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface NewUserChecked {
        void onNewUserChecked(int userId);
    }
}
