/*
 * Backs an expandable roster list where each RosterGroup is a header and its users are the child
 * rows. Child-level changes go through the RecyclerViewExpandableItemManager, which maps group and
 * child positions to adapter positions. Presence and user data are patched in place, new members
 * are inserted in first-name order, members can be removed, and the whole roster can be replaced.
 * Each child row has a swipe layout whose open state is kept in mRowStates, keyed by packed group
 * and child positions, and bound through ViewBinderHelper.
 */
package io.summa.coligo.messenger.adapter;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.GroupViewHolder;
import io.summa.coligo.messenger.adapter.viewholder.UserViewHolder;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.coligo.messenger.utils.swipelayout.ViewBinderHelper;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.RosterGroup;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;
import io.summa.lib.view.Openable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RosterAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, UserViewHolder> {
    /**
     * updateRoster clears and refills this same list, so the list passed to the constructor must
     * be non-null and mutable, and it changes along with the adapter.
     */
    List<RosterGroup> mData;
    RecyclerViewExpandableItemManager expMng;
    Fragment mFragment;
    private ClickListener mClickListener;
    private ViewBinderHelper mBindHelper = new ViewBinderHelper();
    /**
     * The open state of each row's actions by position id (group and child position), kept while
     * rows are recycled.
     */
    private SparseArray<Openable> mRowStates = new SparseArray<>();

    public interface ClickListener {
        void onChatClick(User item);
        void onMakeCallClick(int userId);
        void onFavouriteClick(int userId);
        void onProfileClick(int userId);
    }

    public RosterAdapter(List<RosterGroup> results,
                         RecyclerViewExpandableItemManager expMng, Fragment mFragment) {
        // Stable ids are on, but getGroupId and getChildId return positions, so ids shift whenever
        // rows move.
        setHasStableIds(true);
        mData = results;
        this.expMng = expMng;
        this.mFragment = mFragment;
    }

    /**
     * Looks up the user in each group by list equality with a probe User that carries only the
     * presence's uid. Unlike the chat list, this does not stop at the first match, so every group
     * holding the user is updated.
     */
    public void updateUserPresence(Presence presence) {
        if (mData == null || mData.isEmpty())
            return;

        for (int i = 0; i < mData.size(); i++) {
            User testUser = new User();
            testUser.setId(presence.getUId());
            if (mData.get(i).getUserList().contains(testUser)) {
                int index = mData.get(i).getUserList().indexOf(testUser);

                // some test to prevent exceptions
                if(index >= 0 && index < mData.get(i).getUserList().size()) {
                    mData.get(i).getUserList().get(index).setPresence(presence);
                    expMng.notifyChildItemChanged(i, index);
                }
            }
        }
    }

    /**
     * Replaces the matching list element in every group that contains the user and refreshes that
     * child. An empty array changes nothing.
     */
    public void updateUserData(User[] user) {
        if (mData == null || mData.isEmpty())
            return;

        for (int k = 0; k < user.length; k++) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).getUserList().contains(user[k])) {
                    int index = mData.get(i).getUserList().indexOf(user[k]);

                    // some test to prevent exceptions
                    if(index >= 0 && index < mData.get(i).getUserList().size()) {
                        mData.get(i).getUserList().set(index, user[k]);
                        expMng.notifyChildItemChanged(i, index);
                    }
                }
            }
        }
    }

    public void addMemberToGroup(int groupId, User user) {
        RosterGroup tempGroup = new RosterGroup();
        tempGroup.setId(groupId);
        // The group is found by equality with a probe RosterGroup that carries only the id. An
        // unknown group id, or a user already in the group, makes the call a no-op.
        int ix = mData.indexOf(tempGroup);

        if (ix > -1) {
            RosterGroup group = mData.get(ix);

            int userIx = group.getUserList().indexOf(user);
            if (userIx == -1) {
                // binarySearch needs the user list already sorted by lower-cased first name, as
                // RosterManager.getGroups sorts it. A negative result
                // r becomes insertion point -r - 1, so r = -3 inserts at 2. An exact name match
                // inserts at the found index.
                int closestIndex = Collections.binarySearch(group.getUserList(), user, new Comparator<User>() {
                    @Override
                    public int compare(User user1, User user2) {
                        return user1.getFirstName().toLowerCase().compareTo(user2.getFirstName().toLowerCase());
                    }
                });
                if (closestIndex < 0)
                    closestIndex = -1 * (closestIndex) - 1;

                group.getUserList().add(closestIndex, user);
                expMng.notifyChildItemInserted(ix, closestIndex);

                // Rebinds every child of the group, because child ids and row-state keys are
                // positions and shift after an insert.
                expMng.notifyChildItemRangeChanged(ix, 0, group.getUserList().size());
            }
        }
    }

    /**
     * A missing group or user is a no-op. Removing the first child refreshes the whole data set.
     * Any other child sends a child-removed notice for userIx first and then drops the user from
     * the list.
     */
    public void removeMemberFromGroup(int groupId, User user) {
        RosterGroup tempGroup = new RosterGroup();
        tempGroup.setId(groupId);
        int ix = mData.indexOf(tempGroup);

        if (ix > -1) {
            RosterGroup group = mData.get(ix);
            int userIx = group.getUserList().indexOf(user);
            if (userIx > -1) {
                if(userIx == 0) {
                    group.getUserList().remove(user);
                    notifyDataSetChanged();
                } else {
                    expMng.notifyChildItemRemoved(ix, userIx);
                    group.getUserList().remove(user);
                }
            }
        }
    }

    /**
     * Refills the existing list. If gRoster is that same list, clear() empties it first and the
     * roster ends up empty.
     */
    public void updateRoster(List<RosterGroup> gRoster) {
        mData.clear();
        mData.addAll(gRoster);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mData.get(groupPosition).getUserList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.roster_group, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public UserViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.roster_item, parent, false);
        return new UserViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        // Get category that should be visible at this data position
        RosterGroup group = mData.get(groupPosition);
        // The group named "tagged" shows the localized favourites label. Other groups show their
        // own name, uppercased with the default locale.
        if(group.getName().equals("tagged")) {
            holder.mTvHeaderTitle.setText(holder.mTvHeaderTitle.getContext().getString(R.string.favourites).toUpperCase());
        } else {
            holder.mTvHeaderTitle.setText(group.getName().toUpperCase());
        }
    }

    @Override
    public void onBindChildViewHolder(UserViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // Get item at this position in this category
        User child = mData.get(groupPosition).getUserList().get(childPosition);

        holder.mTvUsername.setText(child.getFirstName());

        // bind presence to avatar and presence message
        BitmapHelper.setPresence(holder.mIvAvatarImage, holder.mTvPresenceMessage, child.getPresence());

        // load real image
        GlideApp.with(mFragment)
                .load(child.getImageUrl())
                .thumbnail(0.5f)
                .placeholder(CustomInitialDrawable.builder()
                        .startConfig()
                        .isFullName()
                        .endConfig()
                        .buildRound(child.getFirstName()))
                .error(CustomInitialDrawable.builder()
                        .startConfig()
                        .isFullName()
                        .endConfig()
                        .buildRound(child.getFirstName()))
                .into(holder.mIvAvatarImage);

        holder.bindView(child, mClickListener);

        // The group goes in the high bits and the child in the low 16 bits. For example, group 2
        // and child 5 give 131077. A row's state is created on its first bind and reused after
        // that, so the open state survives recycling.
        int positionId = (groupPosition << 16) | childPosition;
        if (mRowStates.get(positionId) == null) {
            mRowStates.put(positionId, new RowState(positionId));
        }
        mBindHelper.bind(holder.mSwipeLayout, mRowStates.get(positionId));
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Swap up/down arrow drawable
        final ImageView expandIcon = (ImageView) holder.mLlGroupHolder.findViewById(R.id.ivExpandToggle);
        if (expandIcon != null) {
            if (expand)
                expandIcon.setImageResource(R.drawable.ic_action_expand_up);
            else
                expandIcon.setImageResource(R.drawable.ic_action_expand_down);
        }

        // All positions may expand or collapse
        return true;
    }

    /**
     * Holders receive this listener through bindView on their next bind.
     */
    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Whether one row's actions are shown.
     */
    private static class RowState implements Openable {
        private boolean mOpened;
        /**
         * The packed group and child key this state was created for; setPositionId can change it
         * later.
         */
        private int mPositionId;

        RowState(int positionId) {
            mPositionId = positionId;
        }

        @Override
        public boolean isOpened() {
            return mOpened;
        }

        @Override
        public void setOpened(boolean opened) {
            mOpened = opened;
        }

        @Override
        public void setPositionId(int id) {
            mPositionId = id;
        }

        @Override
        public int getPositionId() {
            return mPositionId;
        }
    }
}
