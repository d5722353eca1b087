/*
 * Holds one user row in the expandable roster list and sends its taps to a RosterAdapter listener.
 * The constructor looks up the fixed views plus the swipe layout and star icon. bindView then sets
 * four click listeners that capture the given user, so it should run on every bind. Each tap does
 * nothing when the listener is null.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.RosterAdapter;
import io.summa.coligo.messenger.utils.swipelayout.SwipeLayout;
import io.summa.lib.model.realm.User;

public class UserViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mTvUsername;
    public TextView mTvPresenceMessage;
    public ImageView mIvAvatarImage;
    public RelativeLayout mLayoutHolder;
    public Button mBtnMakeCall;

    public UserViewHolder(View itemView) {
        super(itemView);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvPresenceMessage = (TextView) itemView.findViewById(R.id.tvPresenceMessage);
        mIvAvatarImage = (ImageView) itemView.findViewById(R.id.ivAvatarImage);
        mLayoutHolder = (RelativeLayout) itemView.findViewById(R.id.rvItemHolder);
        mBtnMakeCall = (Button) itemView.findViewById(R.id.make_call_btn);
        // These two fields are declared below the constructor but assigned here. bindView uses
        // mStar without a null check, so the layout must contain ivStar.
        mSwipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayout);
        mStar = (ImageView) itemView.findViewById(R.id.ivStar);
    }

    /**
     * Of these swipe fields only mStar and mSwipeLayout are assigned; the others stay null.
     */
    public ImageView mTag, mCall, mChat, mVideo, mStar, mIvAvatarImageSwipe;
    public SwipeLayout mSwipeLayout;

    /**
     * The four listeners replace any set by an earlier bind, so only the current user is reported.
     */
    public void bindView(final User user, final RosterAdapter.ClickListener listener){

        mIvAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProfileClick(user.getId());
                }
            }
        });

        mLayoutHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Tapping the whole row sends the full User object, while the avatar, star and
                    // call button send only its id.
                    listener.onChatClick(user);
                }
            }
        });

        mStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFavouriteClick(user.getId());
                }
            }
        });

        mBtnMakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The call button sends the user id, not a phone number.
                    listener.onMakeCallClick(user.getId());
                }
            }
        });

    }

}
