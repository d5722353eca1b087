/*
 * Holds the views of one user already added to a group: the container, name, avatar and a cancel
 * image, looked up once when the holder is built. It uses its own view ids, and it types the
 * avatar field as PresenceImageView, so callers can use that view's own methods without casting.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.summa.coligo.messenger.R;
import io.summa.lib.view.PresenceImageView;

public class AddedUsersToGroupViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout mRlItemHolder;
    public TextView mTvUsername;
    public PresenceImageView mIvAvatarImage;
    public ImageView mIvCancelImage;

    public AddedUsersToGroupViewHolder(View itemView) {
        super(itemView);

        mRlItemHolder = (RelativeLayout) itemView.findViewById(R.id.rlItemHolder);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvName);
        // Throws ClassCastException if the layout's ivAvatar is not a PresenceImageView.
        mIvAvatarImage = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
        mIvCancelImage = (ImageView) itemView.findViewById(R.id.ivCancel);
    }
}
