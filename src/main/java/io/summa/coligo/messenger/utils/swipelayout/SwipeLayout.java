package io.summa.coligo.messenger.utils.swipelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row layout with two children. The first child is the secondary view (the row's actions), laid
 * at the right edge under the second child, the main view. The row takes the main view's size and
 * the secondary view its height. Opening slides the main view to the left by the width of the
 * secondary view, which then shows. Margins are not supported.
 * <p>
 * The layout has no drag gesture: it opens and closes through open/close, which
 * {@link ViewBinderHelper} calls on a long press of the row. The long press is detected here, so
 * it reaches the OnLongClickListener also when the main view is clickable, and the row's click is
 * then cancelled.
 */
public class SwipeLayout extends ViewGroup {

    public static final int STATE_CLOSE = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_OPENING = 3;

    private static final long ANIMATION_DURATION = 200;

    /**
     * Told about every state change, with one of the STATE_ values.
     */
    public interface DragStateChangeListener {
        void onDragStateChanged(int state);
    }

    private DragStateChangeListener mDragStateChangeListener;
    private int mState = STATE_CLOSE;
    /**
     * 0 is closed, 1 is open.
     */
    private float mOpenFraction;
    /**
     * Set when the state was set before the secondary view had a width, so the main view could
     * not be moved yet.
     */
    private boolean mOffsetPending;
    private boolean mLongPressed;
    private ValueAnimator mAnimator;
    private GestureDetector mGestureDetector;

    public SwipeLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                mLongPressed = true;
                performLongClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLongPressed = false;
        }
        // Sees every event of the gesture, whichever child handles it.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // After a long press the rest of the gesture is taken from the children, which get a
        // cancel, so the main view's click does not fire as well.
        return mLongPressed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taken also where no child handles it, so the gesture detector sees the gesture's end.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() < 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View secondary = getChildAt(0);
        View main = getChildAt(1);
        measureChild(main, widthMeasureSpec, heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(main.getMeasuredWidth() + horizontalPadding, widthMeasureSpec),
                resolveSize(main.getMeasuredHeight() + verticalPadding, heightMeasureSpec));
        // The secondary view keeps its own width and takes the row's height.
        secondary.measure(
                getChildMeasureSpec(widthMeasureSpec, horizontalPadding, secondary.getLayoutParams().width),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - verticalPadding, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() < 2) {
            return;
        }
        View secondary = getChildAt(0);
        View main = getChildAt(1);
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int childRight = right - left - getPaddingRight();
        main.layout(childLeft, childTop, childLeft + main.getMeasuredWidth(), childTop + main.getMeasuredHeight());
        secondary.layout(childRight - secondary.getMeasuredWidth(), childTop,
                childRight, childTop + secondary.getMeasuredHeight());
        mOffsetPending = false;
        applyOffset();
    }

    /**
     * @return true when the state was set before the layout could show it, so it needs a layout
     * pass
     */
    public boolean shouldRequestLayout() {
        return mOffsetPending;
    }

    /**
     * Stops a running open or close animation at its end position.
     */
    public void abort() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    public void setDragStateChangeListener(DragStateChangeListener listener) {
        mDragStateChangeListener = listener;
    }

    /**
     * Shows the secondary view.
     */
    public void open(boolean animation) {
        moveTo(1f, animation);
    }

    /**
     * Hides the secondary view.
     */
    public void close(boolean animation) {
        moveTo(0f, animation);
    }

    public boolean isOpened() {
        return mState == STATE_OPEN;
    }

    /**
     * Nothing to lock: the layout has no drag gesture, so locked or not it opens only through
     * open/close.
     */
    public void setLockDrag(boolean lock) {
    }

    private void moveTo(float target, boolean animation) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        final boolean opening = target == 1f;
        if (animation && mOpenFraction != target && getChildCount() >= 2 && getChildAt(0).getWidth() > 0) {
            setState(opening ? STATE_OPENING : STATE_CLOSING);
            final ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOpenFraction((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean mCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A cancelled animation was replaced by another move, which reports its own
                    // state.
                    if (!mCancelled) {
                        if (mAnimator == animator) {
                            mAnimator = null;
                        }
                        setState(opening ? STATE_OPEN : STATE_CLOSE);
                    }
                }
            });
            mAnimator = animator;
            animator.start();
        } else {
            setOpenFraction(target);
            setState(opening ? STATE_OPEN : STATE_CLOSE);
        }
    }

    private void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        applyOffset();
    }

    /**
     * Moves the main view aside by the open fraction of the secondary view's width. The secondary
     * view is hidden while closed, so it neither shows through nor takes touches.
     */
    private void applyOffset() {
        if (getChildCount() < 2) {
            return;
        }
        View secondary = getChildAt(0);
        View main = getChildAt(1);
        if (secondary.getWidth() == 0 && mOpenFraction != 0) {
            mOffsetPending = true;
        }
        main.setTranslationX(-mOpenFraction * secondary.getWidth());
        secondary.setVisibility(mOpenFraction > 0 ? VISIBLE : INVISIBLE);
    }

    private void setState(int state) {
        if (mState != state) {
            mState = state;
            if (mDragStateChangeListener != null) {
                mDragStateChangeListener.onDragStateChanged(state);
            }
        }
    }
}
