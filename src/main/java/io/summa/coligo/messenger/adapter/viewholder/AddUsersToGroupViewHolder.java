/*
 * Holds the views of one row in the list of users who can be added to a group: the row container,
 * username, presence message, avatar and a checked-state image. The views are looked up once when
 * the holder is built; binding and click handling are left to the code that uses the holder.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.summa.coligo.messenger.R;
import io.summa.lib.view.PresenceImageView;

public class AddUsersToGroupViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout mRlItemHolder;
    public TextView mTvUsername;
    public TextView mTvPresenceMessage;
    public ImageView mIvAvatarImage;
    public ImageView mIvCheckedImage;

    public AddUsersToGroupViewHolder(View itemView) {
        super(itemView);

        mRlItemHolder = (RelativeLayout) itemView.findViewById(R.id.rlItemHolder);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvPresenceMessage = (TextView) itemView.findViewById(R.id.tvPresenceMessage);
        // The layout's avatar view must be a PresenceImageView, or this cast throws, even though
        // the field is typed as a plain ImageView.
        mIvAvatarImage = (PresenceImageView) itemView.findViewById(R.id.ivAvatarImage);
        mIvCheckedImage = (ImageView) itemView.findViewById(R.id.ivChecked);
    }
}
