/*
 * Shows call logs grouped under expandable CallGroup headers, using the expandable item adapter
 * from advrecyclerview. Each child row shows the caller's name and avatar, or a SIP phone or
 * no-caller-id fallback, plus the call time, a received-call icon and red time text for missed
 * calls. Presence and user updates walk every log of every group and then refresh the whole list.
 * Taps inside a row are handed by the row holder to the ClickListener set through
 * setClickListener.
 */
package io.summa.coligo.messenger.adapter;

import android.support.annotation.IntRange;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.CallLogViewHolder;
import io.summa.coligo.messenger.adapter.viewholder.GroupViewHolder;
import io.summa.coligo.messenger.model.CallGroup;
import io.summa.coligo.messenger.model.CallLog;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.Collections;
import java.util.List;

public class CallHistoryAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, CallLogViewHolder> {

    private List<CallGroup> mData = Collections.emptyList();
    private Fragment mFragment;
    private ClickListener mClickListener;

    public CallHistoryAdapter(List<CallGroup> data, Fragment fragment) {

        // Stable ids are turned on, and the ids returned below are plain positions.
        setHasStableIds(true);
        this.mData = data;
        mFragment = fragment;
    }

    /**
     * Returns the adapter's own list, so changes made through it alter what is shown after the
     * next refresh.
     */
    public List<CallGroup> getData(){
        return mData;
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
        // Every log of every group is checked, so a user in several calls gets the new presence in
        // all of them; logs without a user are skipped.
        for (int i = 0; i < mData.size(); i++) {
            for (int j = 0; j < mData.get(i).getCallLogs().size(); j++) {
                if (mData.get(i).getCallLogs().get(j).getUser() != null) {
                    if (mData.get(i).getCallLogs().get(j).getUser().getId() == presence.getUId()) {
                        mData.get(i).getCallLogs().get(j).getUser().setPresence(presence);
                    }
                }

            }
        }
        // One full refresh after the loop, because updated rows can sit in any group.
        notifyDataSetChanged();
    }

    /**
     * Replaces the user of every call log that belongs to one of the given users
     *
     * @param userData new user info
     */
    public void updateUserData(User[] userData) {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        for (final User user : userData) {
            for (int i = 0; i < mData.size(); i++) {
                for (int j = 0; j < mData.get(i).getCallLogs().size(); j++) {
                    if (mData.get(i).getCallLogs().get(j).getUser() != null) {
                        // Matches by User.equals, unlike updateUserPresence, which compares ids.
                        if (mData.get(i).getCallLogs().get(j).getUser().equals(user)) {
                            mData.get(i).getCallLogs().get(j).setUser(user);
                        }
                    }

                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mData.get(groupPosition).getCallLogs().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids equal positions: group 2 has id 2, and child 0 of every group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, @IntRange(from = -8388608, to = 8388607) int viewType) {
        // Group headers reuse the roster_group layout.
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.roster_group, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public CallLogViewHolder onCreateChildViewHolder(ViewGroup parent, @IntRange(from = -8388608, to = 8388607) int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_cell, parent, false);
        return new CallLogViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, @IntRange(from = -8388608, to = 8388607) int viewType) {
        CallGroup callGroup = mData.get(groupPosition);

        holder.mTvHeaderTitle.setText(callGroup.getName());
    }

    @Override
    public void onBindChildViewHolder(CallLogViewHolder holder, int groupPosition, int childPosition, @IntRange(from = -8388608, to = 8388607) int viewType) {
        CallLog callLog = mData.get(groupPosition).getCallLogs().get(childPosition);

        User user = callLog.getUser();
        // A log without a user shows its SIP phone in place of a name, or the no-caller-id string.
        holder.mTvUsername.setText(user != null ? user.getFirstName() : callLog.getSipPhone().isEmpty()
                ? mFragment.getString(R.string.call_no_caller_id) : callLog.getSipPhone());
        if (user != null) {
            BitmapHelper.setPresence(holder.mIvAvatarImage, holder.mTvPresenceMessage, callLog.getUser().getPresence());
            // Glide first shows a half-size thumbnail, with the first-name initials drawable while
            // loading and on failure.
            GlideApp.with(mFragment)
                    .load(user.getImageUrl())
                    .thumbnail(0.5f)
                    .placeholder((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(user.getFirstName())))
                    .error((CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(user.getFirstName())))
                    .into(holder.mIvAvatarImage);
        } else if (callLog.getSipPhone().isEmpty()) {
            // Without a user, an empty SIP phone gets the anonymous icon, and any other number the
            // unknown-caller icon.
            holder.mIvAvatarImage.setImageResource(R.drawable.call_anon);
        } else {
            holder.mIvAvatarImage.setImageResource(R.drawable.call_unknown);
        }
        holder.mTvCallTime.setText(callLog.getTimestamp());
        // A null listener is passed when setClickListener hasn't been called yet.
        holder.bindView(callLog, mClickListener);

        // direction 0: received call
        if (callLog.getCallDirection() == 0) {
            holder.mIvCallReceived.setVisibility(View.VISIBLE);
        } else {
            holder.mIvCallReceived.setVisibility(View.GONE);
        }
        // direction 2: missed call
        if (callLog.getCallDirection() == CallLog.CALL_INCOMING_MISSED) {
            // Only the time text changes colour; every other direction gets the faint gray.
            holder.mTvCallTime.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.missed_call_red));
        } else {
            holder.mTvCallTime.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.faint_gray_text));
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Swaps the header background and arrow icon for the requested state, but only when the
        // toggle icon exists in the header.
        ImageView expandIcon = (ImageView) holder.mLlGroupHolder.findViewById(R.id.ivExpandToggle);
        RelativeLayout mGroupHolder = (RelativeLayout) holder.mLlGroupHolder.findViewById(R.id.llGroupHolder);
        if (expandIcon != null) {
            if (expand) {
                mGroupHolder.setBackgroundDrawable(mGroupHolder.getResources().getDrawable(R.drawable.header_background_collapsed));
                expandIcon.setImageResource(R.drawable.ic_action_expand_up);
            } else {
                mGroupHolder.setBackgroundDrawable(mGroupHolder.getResources().getDrawable(R.drawable.header_background_expanded));
                expandIcon.setImageResource(R.drawable.ic_action_expand_down);
            }
        }
        // Returning true lets every tap expand or collapse the group.
        return true;
    }

    /**
     * Set this before rows bind, because each bind passes the current value to its holder.
     */
    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Callbacks the row holder receives in bindView: one takes a phone number, the other a user
     * id.
     */
    public interface ClickListener {

        void onMakeCallClick(String phoneNumber);

        void onProfileClick(int userId);
    }
}
