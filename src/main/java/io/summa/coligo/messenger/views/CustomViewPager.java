package io.summa.coligo.messenger.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off, e.g. while search is open. Pages can
 * still be changed from code with setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the touches go to the page's own views only.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    /**
     * @param enabled false stops the user from swiping to another page
     */
    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }
}
