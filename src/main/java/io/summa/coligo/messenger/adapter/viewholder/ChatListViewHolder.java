/*
 * Holds one chat-list row and sends its taps to a ChatListAdapter listener. bindClick sets three
 * listeners, each capturing the room passed in: tapping the row, long-pressing the row, and
 * tapping the avatar. It should run on every bind so a recycled row refers to its current room.
 * Each handler does nothing when the listener is null.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.ChatListAdapter;
import io.summa.lib.model.realm.ChatRoom;

public class ChatListViewHolder extends RecyclerView.ViewHolder {


    public ImageView mIvAvatarImage;
    public RelativeLayout mWrapper;
    public TextView mTvUsername;
    public TextView mTvMessage;
    public TextView mTvTime;

    public ChatListViewHolder(View itemView) {
        super(itemView);
        mWrapper = (RelativeLayout) itemView.findViewById(R.id.wrapperLayout);
        mIvAvatarImage = (ImageView) itemView.findViewById(R.id.ivAvatarImage);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
        mTvTime = (TextView) itemView.findViewById(R.id.tvTime);
    }

    public void bindClick(final ChatRoom room, final ChatListAdapter.ChatClickListener listener){
        mWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChatItemClick(room);
                }
            }
        });

        mWrapper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onChatItemLongClick(room);
                }
                // Returns true even when there is no listener, so the long press is always
                // consumed and no ordinary click follows it.
                return true;
            }
        });

        mIvAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // room type 1 is a one-to-one chat
                boolean isPersonal = room.getType() == ChatRoom.TYPE_PERSONAL;
                // For a personal room the id passed on is the participant's; for any other room
                // type it is the room's own id, and the boolean tells the listener which of the
                // two it got.
                if (listener != null){
                    listener.onProfileClick(isPersonal ? room.getParticipant().getId() : room.getId(), isPersonal);
                }
            }
        });

    }

}
