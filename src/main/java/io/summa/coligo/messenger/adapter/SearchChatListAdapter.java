/*
 * Lists chat rooms for search in a RecyclerView, mixing chat rows with a divider row. The filter
 * takes every chat from the group chat manager and builds a list: rooms whose group name matches
 * come first, then a divider ChatRoom, then rooms matched by another participant's first name.
 * That list is published as mData. getItemViewType maps each room's type to an item or divider
 * view type, onCreateViewHolder builds the matching holder, and onBindViewHolder fills only chat
 * holders. personal_id, read once in the constructor, marks the own user so names and participant
 * matches skip it, while the update methods patch rooms already in mData and redraw them.
 */
package io.summa.coligo.messenger.adapter;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public static final String TAG = SearchChatListAdapter.class.getSimpleName();

    /**
     * Passed to each chat holder on bind; null until setChatClickListener is called.
     */
    private ChatListAdapter.ChatClickListener mChatListener;

    /**
     * Shown rooms, including a divider entry after a search with group-name matches; replaced as a
     * whole by each filter result.
     */
    private List<ChatRoom> mData;

    private Fragment mFragment;

    /**
     * Id of the own user, read once at construction and compared against user ids to leave the own
     * user out of names and search matches.
     */
    private int personal_id;

    public SearchChatListAdapter(Fragment fragment, List<ChatRoom> data) {
        mFragment = fragment;
        mData = data;
        personal_id = LibService.getApiInstance().getPersonalManager().getPersonalData().getId();
    }

    /**
     * Rooms are matched with List.contains and indexOf, so through ChatRoom.equals. Each room in
     * mData that chats also holds is replaced by the equal room from chats, and rooms only in
     * chats are ignored. An empty or null mData skips the refresh entirely.
     */
    public void updateList(List<ChatRoom> chats) {
        if (mData != null && !mData.isEmpty()) {
            for (ChatRoom chat: mData) {
                if (chats.contains(chat)) {
                    mData.set(mData.indexOf(chat), chats.get(chats.indexOf(chat)));
                }
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Only one-to-one rooms are checked, and the loop stops at the first room whose participant
     * has the presence's id, so only that one row is updated and redrawn.
     */
    public void updateUserPresence(Presence presence) {
        if (mData != null && !mData.isEmpty()) {
            for (int i=0;i<mData.size();i++) {
                if (mData.get(i).getType() == ChatRoom.TYPE_PERSONAL && mData.get(i).getParticipant() != null) {
                    if (mData.get(i).getParticipant().getId() == presence.getUId()) {
                        mData.get(i).getParticipant().setPresence(presence);
                        this.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each given user, the first one-to-one room with that participant gets the new User and
     * is redrawn. The break ends only the inner loop, so the remaining users are still processed.
     */
    public void updateUserData(final User[] users) {
        if (mData != null && !mData.isEmpty()) {
            for (User user: users) {
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).getType() == ChatRoom.TYPE_PERSONAL && mData.get(i).getParticipant() != null) {
                        if (mData.get(i).getParticipant().getId() == user.getId()) {
                            mData.get(i).setParticipant(user);
                            this.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate through the parent context's layout-inflater service; an unknown
        // type throws instead of returning a null holder.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case ItemTypes.TYPE_ITEM:
                viewHolder = new ChatListViewHolder(inflater.inflate(R.layout.chat_list_item, parent, false));
                break;
            case ItemTypes.TYPE_DIVIDER:
                viewHolder = new DividerViewHolder(inflater.inflate(R.layout.horizontal_divider, parent, false));
                break;
            default:
                throw new RuntimeException("Search adapter unsupported view type, crashing now");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // The room is read for every position, but only chat holders are filled; divider holders
        // show their layout as inflated.
        final ChatRoom room = mData.get(position);
        if (viewHolder instanceof ChatListViewHolder) {
            ChatListViewHolder holder = (ChatListViewHolder) viewHolder;
            holder.mTvUsername.setText(resolveGroupName(room));

            // Rooms without a sent time get an empty time label, which also clears text left by a
            // recycled holder.
            if (room.getSentTime() != null) {
                holder.mTvTime.setText(resolveTime(room.getSentTime()));
            } else {
                holder.mTvTime.setText("");
            }

            // status 2: the user has left the chat
            if (room.getStatus() == ChatRoom.STATUS_LEAVE) {
                holder.mTvMessage.setText(R.string.group_chat_left);
            } else {
                // 1: text, 2: image, 3: audio, 4: video, 5: location
                switch (room.getLastMessageType()) {
                    // Text messages show their own data, and other types show a fixed label. With
                    // sender "Ana" and an image, the line reads "Ana: " followed by the image
                    // label; with no sender the prefix is empty.
                    case ChatMessage.TEXT_MESSAGE:
                        holder.mTvMessage.setText(buildLastMessage(room, room.getLastMessageData()));
                        break;
                    case ChatMessage.IMAGE_MESSAGE:
                        holder.mTvMessage.setText(buildLastMessage(room, mFragment.getResources().getString(R.string.image_message)));
                        break;
                    case ChatMessage.AUDIO_MESSAGE:
                        holder.mTvMessage.setText(buildLastMessage(room, mFragment.getResources().getString(R.string.audio_message)));
                        break;
                    case ChatMessage.VIDEO_MESSAGE:
                        holder.mTvMessage.setText(buildLastMessage(room, mFragment.getResources().getString(R.string.video_message)));
                        break;
                    case ChatMessage.LOCATION_MESSAGE:
                        holder.mTvMessage.setText(buildLastMessage(room, mFragment.getResources().getString(R.string.location_message)));
                        break;
                    default:
                        // Unknown message types clear the line, so text from a recycled holder
                        // does not linger.
                        holder.mTvMessage.setText("");
                        break;
                }
            }

            // type 1: one-to-one chat
            if (room.getType() == ChatRoom.TYPE_PERSONAL) {
                // The participant is read here without a null check, so a one-to-one room reaching
                // this point must carry one.
                User friend = room.getParticipant();
                BitmapHelper.setPresence(holder.mIvAvatarImage, null, friend.getPresence());
                GlideApp.with(mFragment)
                        .load(friend.getImageUrl())
                        .thumbnail(0.5f)
                        .placeholder(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(friend.getFirstName()))
                        .error(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(friend.getFirstName()))
                        .into(holder.mIvAvatarImage);
            } else {
                // Rooms the user has left get the leave icon; other group rooms get the group
                // icon.
                if (room.getStatus() == ChatRoom.STATUS_LEAVE) {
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

                // Group rows clear the avatar background and call setPresence with nulls, so a
                // holder recycled from a one-to-one row does not keep that participant's look.
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    holder.mIvAvatarImage.setBackground(null);
                else
                    holder.mIvAvatarImage.setBackgroundDrawable(null);
                BitmapHelper.setPresence(holder.mIvAvatarImage, null,null);
            }

            // A nonzero unseen count makes the name, message and time bold, and the else branch
            // restores the regular styles for recycled holders. The two-argument setTextAppearance
            // is used below API 23 and the one-argument form from API 23.
            if (room.getUnseen() != 0) {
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

            holder.bindClick(room, mChatListener);
        }
    }

    /**
     * Returns "" for a one-to-one room without a participant. For unnamed groups it joins at most
     * three other users' names. Users [own, A, B, C, D] give "A, B, C", and [own, A, B] gives "A,
     * B", as does [A, B] without the own user.
     */
    private String resolveGroupName(ChatRoom room) {
        String groupName = "";
        if (room.getType() == ChatRoom.TYPE_PERSONAL) {
            if (room.getParticipant() != null) {
                groupName = room.getParticipant().getFirstName();
            }
        } else {
            if (room.getGroupName() != null && !room.getGroupName().isEmpty()) {
                groupName = room.getGroupName();
            } else {
                // up to three other participants' names
                int counter = 0;
                // others counts the users who can be named: the list size, minus one when the own
                // user is present by equals. The separator is added only while fewer than three
                // names and fewer than others have been written. With [own, A] others is 1, so the
                // loop appends "A" and breaks without a comma.
                int others = room.getUsers().size()
                        - (room.getUsers().contains(LibService.getApiInstance().getPersonalManager().getPersonalData()) ? 1 : 0);
                for (int i = 0; i < room.getUsers().size(); i++) {
                    if (room.getUsers().get(i).getId() != personal_id) {
                        groupName += room.getUsers().get(i).getFirstName();
                        counter++;
                        if (counter < 3 && counter != others) {
                            groupName += ", ";
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return groupName;
    }

    /**
     * Integer division truncates: 25 h ago gives "1d", 90 min gives "1h", 59 min gives "59m". A
     * timestamp 10 min in the future shows "-10m".
     */
    private String resolveTime(long timestamp) {
        // timestamp must be in epoch milliseconds, like the Calendar time it is subtracted from.
        // Days are checked before hours and hours before minutes, so only the largest whole unit
        // is shown.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long diffTime = currentTime - timestamp;
        int days = (int) (diffTime / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (diffTime / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (diffTime / DateUtils.MINUTE_IN_MILLIS);
        if (days >= 1) {
            return days + "d";
        } else if (hours >= 1) {
            return hours + "h";
        }
        return minutes + "m";
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        return mData == null || mData.isEmpty() ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // types 1 and 2 are chats, 3 is the divider placeholder
        switch (mData.get(position).getType()) {
            case ChatRoom.TYPE_PERSONAL:
            case ChatRoom.TYPE_GROUP:
                return ItemTypes.TYPE_ITEM;
            case ChatRoom.TYPE_DIVIDER:
                return ItemTypes.TYPE_DIVIDER;
        }
        // Any other room type throws, so every entry in mData must be a one-to-one, group or
        // divider room.
        throw new RuntimeException("Search adapter unsupported view type, crashing now");
    }

    public void setChatClickListener(ChatListAdapter.ChatClickListener clickListener) {
        this.mChatListener = clickListener;
    }

    /**
     * The sender prefix comes first, then the message text, for example "Ana: hello".
     */
    private String buildLastMessage(ChatRoom chatRoom, String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(getLastMessagePrefix(chatRoom));
        builder.append(message);
        return builder.toString();
    }

    private String getLastMessagePrefix(ChatRoom chatRoom) {
        String senderName = chatRoom.getSender();
        String prefix;
        // A room with no sender gets no prefix, so the message text stands alone.
        if (senderName == null) {
            prefix = "";
        } else {
            prefix = senderName + ": ";
        }
        return prefix;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs off the main thread and searches the manager's full chat list, not
        // mData, so earlier results do not narrow later searches.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query returns the manager's whole chat list with no divider.
                if (constraint != null && constraint.length() != 0) {
                    List<ChatRoom> chats = LibService.getApiInstance().getGroupChatManager().getChats();
                    List<ChatRoom> filterList = new ArrayList<>();
                    List<ChatRoom> participantChats = new ArrayList<>();
                    for (ChatRoom chat: chats) {
                        // The query is trimmed and lowercased for each comparison, so " Ann "
                        // matches a group named "Planning". A room whose group name matches skips
                        // the participant check, so each room lands in at most one section.
                        if (chat.getGroupName() != null && chat.getGroupName().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                            filterList.add(chat);
                        } else {
                            // A room whose group name is null or does not match is kept if any
                            // user other than the own one has a first name containing the query.
                            // The contains check stops a room from being added once per matching
                            // user.
                            for (User user: chat.getUsers()) {
                                if (user.getId() != personal_id && user.getFirstName().toLowerCase().contains(constraint.toString().trim().toLowerCase())) {
                                    if (!participantChats.contains(chat)) {
                                        participantChats.add(chat);
                                    }
                                }
                            }
                        }
                    }
                    // divider between group-name matches and participant matches
                    if (!filterList.isEmpty()) {
                        // The divider is a bare ChatRoom with only its type set. It is added
                        // whenever group-name matches exist, so with no participant matches it
                        // ends the list.
                        ChatRoom divider = new ChatRoom();
                        divider.setType(ChatRoom.TYPE_DIVIDER);
                        filterList.add(divider);
                    }
                    filterList.addAll(participantChats);
                    results.values = filterList;
                    results.count = filterList.size();

                } else {
                    List<ChatRoom> chats = LibService.getApiInstance().getGroupChatManager().getChats();
                    results.values = chats;
                    results.count = chats.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces mData as a whole on the main thread and rebinds every row.
                mData = (ArrayList<ChatRoom>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Adapter view types, kept separate from the ChatRoom type values that getItemViewType maps
     * onto them.
     */
    private class ItemTypes {
        static final int TYPE_ITEM = 1;
        static final int TYPE_DIVIDER = 0;
    }

    /**
     * Holds the divider layout only; onBindViewHolder does not fill it.
     */
    private class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
