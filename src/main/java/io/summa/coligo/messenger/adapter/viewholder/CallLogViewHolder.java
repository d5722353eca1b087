/*
 * Holds one row of an expandable call-history list and sends its taps to a CallHistoryAdapter
 * listener. The constructor looks the views up once. bindView needs to run on every bind so that
 * the click listeners capture the current CallLog instead of the one a recycled row showed before.
 * A null listener makes both taps do nothing.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.CallHistoryAdapter;
import io.summa.coligo.messenger.model.CallLog;

public class CallLogViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mTvUsername;
    public TextView mTvPresenceMessage;
    public TextView mTvCallTime;
    public ImageView mIvAvatarImage;
    public LinearLayout mUserHolder;
    public ImageView mIvCallReceived;
    public CallLogViewHolder(View itemView) {
        super(itemView);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvPresenceMessage = (TextView) itemView.findViewById(R.id.tvPresenceMessage);
        mTvCallTime = (TextView) itemView.findViewById(R.id.tvCallTime);
        mIvAvatarImage = (ImageView) itemView.findViewById(R.id.ivAvatarImage);
        mUserHolder = (LinearLayout) itemView.findViewById(R.id.userHolder);
        mIvCallReceived = (ImageView) itemView.findViewById(R.id.ivCallReceived);
    }

    public void bindView(final CallLog callLog, final CallHistoryAdapter.ClickListener listener){
        mIvAvatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A profile opens only for a call log linked to a user; avatar taps on a log
                // without a user are ignored.
                if (callLog.getUser() != null && listener != null){
                    listener.onProfileClick(callLog.getUser().getId());
                }
            }
        });

        mUserHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    // The linked user's SIP phone is used when there is one. Without a user, the
                    // number stored on the log itself is used instead.
                    listener.onMakeCallClick(callLog.getUser() == null ? callLog.getSipPhone() : callLog.getUser().getSipPhone());
                }
            }
        });

    }
}
