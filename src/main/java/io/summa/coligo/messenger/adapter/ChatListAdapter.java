/*
 * Feeds a RecyclerView with one row per chat room: a display name, the age of the last message, a
 * preview of that message with its sender, an avatar, and bold text while the room has unseen
 * messages. The whole list can be replaced with updateList. updateUserPresence and updateUserData
 * instead change participants of personal rooms in place and refresh only the rows they touch. The
 * own user's id is read once in the constructor and keeps that user out of generated group names.
 * The click listener is handed to each row's holder when it binds, so it should be set before rows
 * appear.
 */
package io.summa.coligo.messenger.adapter;

import android.app.Service;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.ChatListViewHolder;
import io.summa.coligo.messenger.service.LibService;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.ChatMessage;
import io.summa.lib.model.realm.ChatRoom;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;

import java.util.Calendar;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListViewHolder> implements Filterable {
    /**
     * Held by reference as passed in, not copied; the update methods change its elements in place.
     * Null is allowed and counts as zero rows.
     */
    private List<ChatRoom> mData;
    private Fragment mFragment;
    /**
     * Id taken from the personal manager's data at construction; resolveGroupName skips the member
     * with this id.
     */
    private int personal_id;
    /**
     * Stays null until setChatClickListener runs. Rows bound before then keep a null listener
     * until they are bound again.
     */
    private ChatClickListener mChatListener;

    public interface ChatClickListener {
        void onChatItemClick(ChatRoom item);
        void onProfileClick(int id, boolean isPersonal);
        void onChatItemLongClick(ChatRoom item);
    }

    public ChatListAdapter(List<ChatRoom> data, Fragment mFragment) {
        this.mFragment = mFragment;
        mData = data;
        // Constructing the adapter requires LibService's API instance and its personal data to
        // already be available.
        personal_id = LibService.getApiInstance().getPersonalManager().getPersonalData().getId();
    }

    /**
     * Swaps in the new list and redraws every row, with no item-level diff.
     */
    public void updateList(List<ChatRoom> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Scans rooms in order and updates only the first personal room whose participant id equals
     * the presence's uid. The participant object gets the new presence in place and only that row
     * is refreshed.
     */
    public void updateUserPresence(Presence presence) {
        if (mData == null || mData.isEmpty())
            return;

        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getType() == ChatRoom.TYPE_PERSONAL
                    && mData.get(i).getParticipant() != null && mData.get(i).getParticipant().getId() == presence.getUId()) {
                mData.get(i).getParticipant().setPresence(presence);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * For each given user, the participant of the first matching personal room is replaced and
     * that row refreshed. The cost is users times rooms. An empty array changes nothing; the array
     * itself must not be null.
     */
    public void updateUserData(User[] user) {
        if (mData == null || mData.isEmpty())
            return;

        for (int k = 0; k < user.length; k++) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).getType() == ChatRoom.TYPE_PERSONAL
                        && mData.get(i).getParticipant() != null && mData.get(i).getParticipant().getId() == user[k].getId()) {
                    mData.get(i).setParticipant(user[k]);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public ChatListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attach set to false gives the row the parent's layout params and
        // leaves adding it to the RecyclerView.
        View mView = inflater.inflate(R.layout.chat_list_item, parent, false);
        return new ChatListViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(ChatListViewHolder holder, int position) {
        ChatRoom mRoom = mData.get(position);
        holder.mTvUsername.setText(resolveGroupName(mRoom));

        // A room with no sent time shows an empty time field instead of a relative age.
        if (mRoom.getSentTime() != null)
            holder.mTvTime.setText(resolveTime(mRoom.getSentTime()));
        else
            holder.mTvTime.setText("");

        // A room the user has left always shows the fixed left-group text, whatever its last
        // message was.
        if (mRoom.getStatus() == ChatRoom.STATUS_LEAVE) {
            holder.mTvMessage.setText(R.string.group_chat_left);
        } else {
            // Non-text messages are shown as a localized label with the same sender prefix. For
            // example, an image from sender "Bo" becomes "Bo: " followed by the image label.
            // Unknown types blank the field.
            switch (mRoom.getLastMessageType()) {
                case ChatMessage.TEXT_MESSAGE:
                    holder.mTvMessage.setText(buildLastMessage(mRoom, mRoom.getLastMessageData()));
                    break;
                case ChatMessage.IMAGE_MESSAGE:
                    holder.mTvMessage.setText(buildLastMessage(mRoom, mFragment.getResources().getString(R.string.image_message)));
                    break;
                case ChatMessage.AUDIO_MESSAGE:
                    holder.mTvMessage.setText(buildLastMessage(mRoom, mFragment.getResources().getString(R.string.audio_message)));
                    break;
                case ChatMessage.VIDEO_MESSAGE:
                    holder.mTvMessage.setText(buildLastMessage(mRoom, mFragment.getResources().getString(R.string.video_message)));
                    break;
                case ChatMessage.LOCATION_MESSAGE:
                    holder.mTvMessage.setText(buildLastMessage(mRoom, mFragment.getResources().getString(R.string.location_message)));
                    break;
                default:
                    holder.mTvMessage.setText("");
                    break;
            }
        }

        // This branch reads the participant's presence directly, so a personal room must have a
        // participant here, although resolveGroupName accepts a missing one.
        if (mRoom.getType() == ChatRoom.TYPE_PERSONAL) {
            User friend = mRoom.getParticipant();
            BitmapHelper.setPresence(holder.mIvAvatarImage, null, friend.getPresence());

            // Glide shows a half-size thumbnail first. While loading, and if the URL fails, the
            // avatar shows round initials built from the participant's first name.
            GlideApp.with(mFragment)
                    .load(friend.getImageUrl())
                    .thumbnail(0.5f)
                    .placeholder(CustomInitialDrawable.builder()
                            .startConfig()
                            .isFullName()
                            .endConfig()
                            .buildRound(friend.getFirstName()))
                    .error(CustomInitialDrawable.builder()
                            .startConfig()
                            .isFullName()
                            .endConfig()
                            .buildRound(friend.getFirstName()))
                    .into(holder.mIvAvatarImage);
        } else {
            // Group avatars come from fixed drawables, one for rooms the user has left and one
            // otherwise, with no network load.
            if(mRoom.getStatus() == ChatRoom.STATUS_LEAVE) {
                GlideApp.with(mFragment)
                        .load(R.drawable.ic_leave_group)
                        .placeholder(R.drawable.ic_leave_group)
                        .error(R.drawable.ic_leave_group)
                        .into(holder.mIvAvatarImage);
            } else {
                GlideApp.with(mFragment)
                        .load(R.drawable.ic_group)
                        .placeholder(R.drawable.ic_group)
                        .error(R.drawable.ic_group)
                        .into(holder.mIvAvatarImage);
            }

            // Clears any background left on the recycled view. setBackground exists only from API
            // 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.mIvAvatarImage.setBackground(null);
            } else {
                holder.mIvAvatarImage.setBackgroundDrawable(null);
            }

            BitmapHelper.setPresence(holder.mIvAvatarImage, null, null);
        }

        // Both branches set all three styles because holders are recycled, and a row that was bold
        // must go back to normal once nothing is unseen. The Context overload is for versions
        // below API 23.
        if (mRoom.getUnseen() != 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.mTvUsername.setTextAppearance(mFragment.getContext(), R.style.TextStyleBold);
                holder.mTvMessage.setTextAppearance(mFragment.getContext(), R.style.ChattextBold);
                holder.mTvTime.setTextAppearance(mFragment.getContext(), R.style.TextStyleBold);
            } else {
                holder.mTvUsername.setTextAppearance(R.style.TextStyleBold);
                holder.mTvMessage.setTextAppearance(R.style.ChattextBold);
                holder.mTvTime.setTextAppearance(R.style.TextStyleBold);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.mTvUsername.setTextAppearance(mFragment.getContext(), R.style.TextStyle);
                holder.mTvMessage.setTextAppearance(mFragment.getContext(), R.style.Chattext);
                holder.mTvTime.setTextAppearance(mFragment.getContext(), R.style.TextStyle);
            } else {
                holder.mTvUsername.setTextAppearance(R.style.TextStyle);
                holder.mTvMessage.setTextAppearance(R.style.Chattext);
                holder.mTvTime.setTextAppearance(R.style.TextStyle);
            }
        }

        // Gives the holder the listener as it is at bind time.
        holder.bindClick(mRoom, mChatListener);
    }

    @Override
    public int getItemCount() {
        return (mData != null && !mData.isEmpty() ? mData.size() : 0);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    /**
     * Shows the largest whole unit since the timestamp, with each unit truncated. For example, 26
     * hours gives "1d", 90 minutes gives "1h" and 59 seconds gives "0m". A timestamp ahead of the
     * clock gives a negative minute count, such as "-2m".
     */
    private String resolveTime(long timestamp) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        long diff = now - timestamp;

        int days = (int) (diff / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (diff / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (diff / DateUtils.MINUTE_IN_MILLIS);

        return (days >= 1 ? days + "d" : hours >= 1 ? hours + "h" : minutes + "m");
    }

    /**
     * A personal room shows the participant's first name, or "" without a participant. A group
     * shows its name when that is non-empty. Otherwise it shows up to three first names of members
     * other than the own user.
     */
    private String resolveGroupName(ChatRoom room) {
        String username = "";

        if (room.getType() == ChatRoom.TYPE_PERSONAL) {
            if (room.getParticipant() != null)
                username = room.getParticipant().getFirstName();
        } else {
            if (room.getGroupName() != null && !room.getGroupName().isEmpty()) {
                username = room.getGroupName();
            } else {
                // resolve group chat name as users
                int counter = 0;
                // others counts members other than the own user, found with list equality against
                // the personal data. The loop below skips by id instead.
                int others = room.getUsers().size()
                        - (room.getUsers().contains(LibService.getApiInstance().getPersonalManager().getPersonalData()) ? 1 : 0);
                // Example: with members [Me, A, B, C, D], others is 4. The loop appends "A, ",
                // then "B, ", then "C" and stops at the third name, giving "A, B, C".
                for (int i = 0; i < room.getUsers().size(); i++) {
                    if (room.getUsers().get(i).getId() == personal_id)
                        continue;

                    username += room.getUsers().get(i).getFirstName();
                    counter++;

                    // The check stops after the last other member, whether or not the own user is
                    // listed: [A, B] without the own user gives "A, B".
                    if (counter < 3 && counter != others)
                        username += ", ";
                    else
                        break;
                }
            }
        }

        return username;
    }

    /**
     * Example: sender "Bo" and text "hi" give "Bo: hi". With no sender the text is shown alone.
     */
    private String buildLastMessage(ChatRoom room, String lastMessage) {
        return getLastMessagePrefix(room) + lastMessage;
    }

    private String getLastMessagePrefix(ChatRoom room) {
        return (room.getSender() == null ? "" : room.getSender() + ": ");
    }

    /**
     * Only rows bound after this call receive the new listener.
     */
    public void setChatClickListener(ChatClickListener listener) {
        mChatListener = listener;
    }
}
