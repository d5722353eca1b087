package io.summa.coligo.messenger.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import io.summa.coligo.messenger.R;

/**
 * A button that changes its shape and function between two states.
 * In the first state it sends the text message which was set to the
 * {@link android.widget.EditText}.
 * In the second state it supports audio message recording.
 *
 */
public class MorphingButton extends AppCompatButton{
    /**
     * Enum of the available states.
     */
    public enum State {
        FIRST,
        SECOND
    }
    /**
     * Initial {@link android.graphics.drawable.Drawable} of the button.
     */
    private Drawable mFirstDrawable;
    /**
     * Target {@link android.graphics.drawable.Drawable} of the button.
     */
    private Drawable mSecondDrawable;

    /**
     * State of the button.
     */
    private State mState;

    public MorphingButton(Context context) {
        super(context);
        init(null, 0);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MorphingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Both states must be set in XML and resolve to drawables; otherwise construction throws.
     */
    private void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MorphingButton, defStyle, 0);
        if (a.hasValue(R.styleable.MorphingButton_first_state)) {
            mFirstDrawable = a.getDrawable(R.styleable.MorphingButton_first_state);
            if (mFirstDrawable == null) {
                throw new RuntimeException("Morphing button couldn't resolve drawable");
            }
            // The callback lets an animated drawable redraw the button while it runs.
            mFirstDrawable.setCallback(this);
            setBackgroundDrawable(mFirstDrawable);
        } else {
            throw new RuntimeException("Morphing button first state not defined in xml");
        }

        if (a.hasValue(R.styleable.MorphingButton_second_state)) {
            mSecondDrawable = a.getDrawable(R.styleable.MorphingButton_second_state);
            if (mSecondDrawable == null) {
                throw new RuntimeException("Morphing button couldn't resolve drawable");
            }
            mSecondDrawable.setCallback(this);
        } else {
            throw new RuntimeException("Morphing button second state not defined in xml");
        }
        // Only reached when both drawables resolved.
        a.recycle();
    }

    /**
     * Sets specified state to the button.
     *
     * @param what State of the button which needs to set
     */
    public void setInitState(State what) {
        // Changes only the background, without animation and without touching mState, so morphInto
        // still compares against the last morphed state.
        switch (what) {
            case FIRST: {
                setBackgroundDrawable(mFirstDrawable);
                break;
            }
            case SECOND: {
                setBackgroundDrawable(mSecondDrawable);
                break;
            }
        }
    }

    /**
     * Morph the button into the specified state.
     *
     * @param what State to morph button into
     */
    public void morphInto(State what) {
        // mState starts null, so the first call always morphs. Repeat calls for the current state
        // do nothing.
        if (what != mState) {
            switch (what) {
                case FIRST: {
                    mState = State.FIRST;
                    // From API 21 an animated drawable's own animation is started. Below that, or
                    // for a plain drawable, the background is just swapped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mFirstDrawable instanceof AnimatedVectorDrawable) {
                        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mFirstDrawable;
                        setBackgroundDrawable(drawable);
                        drawable.start();
                    } else {
                        setBackgroundDrawable(mFirstDrawable);
                    }
                    break;
                }
                case SECOND: {
                    mState = State.SECOND;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSecondDrawable instanceof AnimatedVectorDrawable) {
                        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) mSecondDrawable;
                        setBackgroundDrawable(drawable);
                        drawable.start();
                    } else {
                        setBackgroundDrawable(mSecondDrawable);
                    }
                    break;
                }
            }
        }
    }

    public Drawable getFirstDrawable() {
        return mFirstDrawable;
    }

    public Drawable getSecondDrawable() {
        return mSecondDrawable;
    }

    /**
     * Setters don't update the background or register the callback. A new drawable appears only on
     * the next setInitState or morphInto.
     */
    public void setFirstDrawable(Drawable firstDrawable) {
        mFirstDrawable = firstDrawable;
    }

    public void setSecondDrawable(Drawable secondDrawable) {
        mSecondDrawable = secondDrawable;
    }

    /**
     * Null until morphInto has been called.
     */
    public State getState() {
        return mState;
    }
}
