package io.summa.coligo.messenger.utils.swipelayout;

import android.view.View;

import io.summa.lib.view.Openable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that saves view states during scrolling
 * based on an unique id for each view.
 *
 */
public class ViewBinderHelper {

    /**
     * Holds at most one entry per layout, so a recycled layout is tied only to the item it now
     * shows.
     */
    private Map<Openable, SwipeLayout> mLayoutMap =
            Collections.synchronizedMap(new HashMap<Openable, SwipeLayout>());

    /**
     * Binds swipe layout with openable object.
     * @param swipeLayout {@link io.summa.coligo.messenger.utils.swipelayout.SwipeLayout} object to bind with
     * @param openable {@link Openable} object to bind with
     */
    public void bind(final SwipeLayout swipeLayout, final Openable openable) {
        if (swipeLayout.shouldRequestLayout()) {
            swipeLayout.requestLayout();
        }
        // Drops the mapping left from the item this layout showed before it was recycled.
        mLayoutMap.values().remove(swipeLayout);
        mLayoutMap.put(openable, swipeLayout);
        // Stops any animation left from the previous binding before the state is synced below.
        swipeLayout.abort();

        swipeLayout.setDragStateChangeListener(new SwipeLayout.DragStateChangeListener() {
            @Override
            public void onDragStateChanged(int state) {
                // Mirrors the drag state into the item so the state survives rebinding.
                switch (state) {
                    case SwipeLayout.STATE_OPEN:
                    case SwipeLayout.STATE_OPENING:
                        openable.setOpened(true);
                        break;
                    case SwipeLayout.STATE_CLOSE:
                    case SwipeLayout.STATE_CLOSING:
                        openable.setOpened(false);
                    default:
                        break;
                }
            }
        });

        swipeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Other items are matched by getPositionId, not by identity.
                closeAllButThis(openable);
                if (openable.isOpened()) {
                    openable.setOpened(false);
                    swipeLayout.close(true);
                } else {
                    openable.setOpened(true);
                    swipeLayout.open(true);
                }
                return true;
            }
        });

        // Synced without animation because binding happens while the list scrolls.
        if (openable.isOpened() && !swipeLayout.isOpened()) {
            swipeLayout.open(false);
        }
        if (!openable.isOpened() && swipeLayout.isOpened()) {
            swipeLayout.close(false);
        }

        // Drag is locked, so only a long click opens or closes the layout.
        swipeLayout.setLockDrag(true);
    }

    /**
     * Closes all SwipeLayout objects, performs closing animation
     * for all layouts except one for openable object.
     * @param openable openable object
     */
    private void closeAllButThis(Openable openable) {
        for (Map.Entry<Openable, SwipeLayout> entry: mLayoutMap.entrySet()) {
            if (entry.getKey().getPositionId() != openable.getPositionId()) {
                if (entry.getKey().isOpened()) {
                    entry.getKey().setOpened(false);
                    entry.getValue().close(true);
                }
            }
        }
    }

    /**
     * Closes all SwipeLayout objects.
     */
    public void closeAll() {
        for (Map.Entry<Openable, SwipeLayout> entry : mLayoutMap.entrySet()) {
                entry.getKey().setOpened(false);
                entry.getValue().close(true);
        }
    }
}
