/*
 * Shows call-log entries in a RecyclerView and narrows them by a search string. The constructor
 * stores one list as both the shown list and the source list. The filter searches the source and
 * swaps the shown list for its result, and each bind reads the shown list by position. Presence
 * and user updates change the CallLog entries in the shown list in place and redraw the changed
 * rows, so the changes also reach the same CallLog objects held by the source list.
 */
package io.summa.coligo.messenger.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.adapter.viewholder.CallLogViewHolder;
import io.summa.coligo.messenger.model.CallLog;
import io.summa.coligo.messenger.utils.glide.GlideApp;
import io.summa.lib.helper.BitmapHelper;
import io.summa.lib.model.realm.Presence;
import io.summa.lib.model.realm.User;
import io.summa.lib.utils.CustomInitialDrawable;
import io.summa.lib.view.PresenceImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchCallAdapter extends RecyclerView.Adapter<CallLogViewHolder> implements Filterable {

    /**
     * Rows currently shown; replaced by each filter result, so positions passed to
     * notifyItemChanged refer to this list.
     */
    private List<CallLog> mData = new ArrayList<>();
    /**
     * Full list the filter searches; it is not reassigned after construction.
     */
    private List<CallLog> mOriginalData = new ArrayList<>();
    private CallHistoryAdapter.ClickListener mClickListener;
    private Fragment mFragment;


    /**
     * Both fields point to the same list, so until the first filter result is published the shown
     * and source lists are one object.
     */
    public SearchCallAdapter(Fragment fragment, List<CallLog> callLogs) {
        this.mFragment = fragment;
        this.mData = callLogs;
        this.mOriginalData = callLogs;
    }

    /**
     * Checks every row, not just the first match, so a user with several calls gets each of those
     * rows redrawn. The Presence is set on the User inside the CallLog, which is the same object
     * the source list holds.
     */
    public void updateUserPresence(Presence presence) {
        if (mData != null && !mData.isEmpty()) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).getUser()!=null && mData.get(i).getUser().getId() == presence.getUId()) {
                    mData.get(i).getUser().setPresence(presence);
                    this.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * For each given user, every row whose user has that id gets the new User object and is
     * redrawn; an empty array changes nothing.
     */
    public void updateUserData(final User[] users) {
        if (mData != null && !mData.isEmpty()) {
            for (User user : users) {
                for (int i=0; i < mData.size(); i++) {
                    if (mData.get(i).getUser()!=null && mData.get(i).getUser().getId() == user.getId()) {
                        mData.get(i).setUser(user);
                        this.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_log_cell, parent, false);
        return new CallLogViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CallLogViewHolder holder, final int position) {
        final CallLog callLog = mData.get(position);
        final User user = callLog.getUser();
        // Calls with no known user show the SIP phone in place of a name, or the no-caller-id string.
        holder.mTvUsername.setText(user != null ? user.getFirstName() : callLog.getSipPhone().isEmpty()
                ? mFragment.getString(R.string.call_no_caller_id) : callLog.getSipPhone());
        // Recycled holders keep the last row's image and text, so each branch sets the avatar,
        // presence and message for its own case; the else branch clears the presence message
        // itself.
        if (user != null) {
            BitmapHelper.setPresence(holder.mIvAvatarImage, holder.mTvPresenceMessage, callLog.getUser().getPresence());
            // The initials drawable serves both while loading and when the image URL fails, so a
            // user without a picture still gets an avatar.
            GlideApp.with(mFragment)
                    .load(user.getImageUrl())
                    .thumbnail(0.5f)
                    .placeholder(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(user.getFirstName()))
                    .error(CustomInitialDrawable.builder().startConfig().isFullName().endConfig().buildRound(user.getFirstName()))
                    .into(holder.mIvAvatarImage);
        } else {
            ((PresenceImageView)holder.mIvAvatarImage).setPresence(R.drawable.presence_circle_gray);
            // An empty SIP phone gets the anonymous icon; a number that matches no user gets the
            // unknown-caller icon.
            if (callLog.getSipPhone().isEmpty()) {
                GlideApp.with(mFragment)
                        .load(R.drawable.call_anon)
                        .placeholder(R.drawable.call_anon)
                        .error(R.drawable.call_anon)
                        .into(holder.mIvAvatarImage);
            } else {
                GlideApp.with(mFragment)
                        .load(R.drawable.call_unknown)
                        .placeholder(R.drawable.call_unknown)
                        .error(R.drawable.call_unknown)
                        .into(holder.mIvAvatarImage);
            }
            holder.mTvPresenceMessage.setText("");
        }
        holder.mTvCallTime.setText(callLog.getTimestamp());
        holder.bindView(callLog, mClickListener);
        // direction 0: received call, 2: missed call
        if (callLog.getCallDirection() == 0 && Integer.parseInt(callLog.getDuration()) > 0) {
            // getDuration is parsed with Integer.parseInt, so it must be a decimal integer string
            // or a NumberFormatException is thrown. A direction-0 call with duration "0" falls to
            // the GONE branch.
            holder.mIvCallReceived.setVisibility(View.VISIBLE);
        } else {
            holder.mIvCallReceived.setVisibility(View.GONE);
        }
        // The else branch resets the color, since a recycled holder may still carry the red of a
        // missed call.
        if (callLog.getCallDirection() == CallLog.CALL_INCOMING_MISSED) {
            holder.mTvCallTime.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.missed_call_red));
        } else {
            holder.mTvCallTime.setTextColor(ContextCompat.getColor(mFragment.getContext(), R.color.faint_gray_text));
        }
    }

    @Override
    public int getItemCount() {
        // A null shown list counts as zero rows.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Filter getFilter() {
        // Android runs performFiltering on a worker thread and publishResults on the main thread,
        // so mData is only replaced on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty query restores the whole source list.
                if (constraint != null && constraint.length() != 0) {
                    List<CallLog> list = new ArrayList<>();
                    // Example: query "Ann" becomes "ann" and keeps a call from a user named
                    // "Joanna"; query "55" keeps any call whose SIP phone contains "55".
                    String query = constraint.toString().toLowerCase();
                    for (CallLog callLog : mOriginalData) {
                        // && binds before ||, so the SIP phone is checked whether or not a user is
                        // set. The fields and the query are both lowercased.
                        if (callLog.getUser() != null && callLog.getUser().getFirstName().toLowerCase().contains(query)
                                || callLog.getSipPhone().toLowerCase().contains(query)) {
                            list.add(callLog);
                        }
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    results.values = mOriginalData;
                    results.count = mOriginalData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result list replaces mData as a whole, so the row count and every position
                // can change; hence notifyDataSetChanged rather than item-level notifications.
                mData = (ArrayList<CallLog>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The listener is handed to each holder in onBindViewHolder, so rows already bound were given
     * the value held at their last bind.
     */
    public void setClickListener(CallHistoryAdapter.ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
