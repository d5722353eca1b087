/*
 * What a chat screen exposes to its logic: the message list, swipe-refresh layout and host
 * Activity, plus calls to scroll, set an adapter, clear input and show a missed-message bar.
 */
package io.summa.coligo.messenger.ui;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

public interface ChatViewInterface {

    RecyclerView getRecyclerView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void scrollToPosition(int position);

    void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);

    void clearChatMessageTextInput();

    void showMissedMessageBar(int position);

    Activity getContext();
}
