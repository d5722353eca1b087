/*
 * Adapts a fixed array of presence labels for a spinner. Each open drop-down row shows a label
 * with a colored stripe picked by its position. The closed spinner shows the selected label,
 * followed by the user's presence message when one is set. Both views reuse convertView when given
 * and inflate their own layout otherwise.
 */
package io.summa.coligo.messenger.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.summa.coligo.messenger.R;
import io.summa.lib.model.realm.User;

public class PresenceSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * The same array that is given to ArrayAdapter. Spinner positions index into it directly.
     */
    String[] mData;
    /**
     * Read on every getView call, so the header reflects whatever presence this User holds at that
     * moment.
     */
    User mPersonalData;

    public PresenceSpinnerAdapter(Context context, int resource, User personalData, String[] data) {
        super(context, resource, data);
        mPersonalData = personalData;
        mData = data;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.presence_item, parent, false);
        }

        TextView tvSpinnerItem = (TextView) row.findViewById(R.id.tvPresenceSpinnerItem);
        RelativeLayout rlPresenceStripe = (RelativeLayout) row.findViewById(R.id.rlPresenceStripe);

        tvSpinnerItem.setText(mData[position]);

        // Stripe color depends only on position: 0 is green, 1 and 4 are gray, 2, 3 and 5 are
        // yellow, and 6 is red. Other positions set no color, so a reused row keeps its earlier
        // stripe.
        switch (position) {
            case 0:
                rlPresenceStripe.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.presence_green));
                break;
            case 1:
            case 4:
                rlPresenceStripe.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.presence_gray));
                break;
            case 2:
            case 3:
            case 5:
                rlPresenceStripe.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.presence_yellow));
                break;
            case 6:
                rlPresenceStripe.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.presence_red));
                break;
        }

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if(row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.presence_header_item, parent, false);
        }

        TextView tvSpinnerItem = (TextView) row.findViewById(R.id.tvPresenceSpinnerHeader);

        // Example: label "A" with message "B" shows "A - B". A null message, or one equal to the
        // text "null", shows the label alone. getPresence() must not return null here.
        String item = mData[position];
        if (mPersonalData.getPresence().getPresenceMessage() != null && !mPersonalData.getPresence().getPresenceMessage().equals("null"))
            item += " - " + mPersonalData.getPresence().getPresenceMessage();

        tvSpinnerItem.setText(item);

        return row;
    }
}
