/*
 * Holds the header row of one group in an expandable list: its name, expand toggle image and
 * container, looked up once in the constructor. It sets no listeners itself.
 */
package io.summa.coligo.messenger.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.messenger.R;

public class GroupViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mTvHeaderTitle;
    public ImageView mIvExpandToggle;
    public RelativeLayout mLlGroupHolder;
    public GroupViewHolder(View itemView) {
        super(itemView);
        mTvHeaderTitle = (TextView) itemView.findViewById(R.id.tvGroupName);
        mIvExpandToggle = (ImageView) itemView.findViewById(R.id.ivExpandToggle);
        mLlGroupHolder = (RelativeLayout) itemView.findViewById(R.id.llGroupHolder);
    }
}
