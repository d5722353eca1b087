/*
 * Turns a MorphingButton into a send-or-record control by attaching a touch listener. In the FIRST
 * state a press only asks the listener to send the text message. In the SECOND state, with storage
 * and audio permission granted, pressing reveals the record panel and starts recording. Moving the
 * finger slides and fades the slide holder, and dragging far enough left runs a collapse animation
 * and ends the recording as removed. Releasing ends it normally. All drag and delete state lives
 * in static fields, so every registered button and abortAnimation share it, and abortAnimation
 * ends recording as removed from outside the touch flow.
 */
package io.summa.coligo.messenger.views.audio;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import io.codetail.animation.ViewAnimationUtils;
import io.summa.coligo.messenger.R;
import io.summa.coligo.messenger.views.MorphingButton;
import io.summa.lib.Api;

/**
 * Helper container for handling button that performs audio message recording.
 *
 */
public class MorphingButtonHelper {

    private static final String TAG = "MorphingButtonHelper";

    private static final int INVALID_STATE = -1;

    /**
     * True from the start of the delete animation until its end listener resets it. It keeps the
     * release handler from running its own hide animation and stops a second delete animation from
     * starting.
     */
    private static boolean deleteTriggered;
    /**
     * The collapse-to-left animation, shared between the move handler and abortAnimation so that
     * both reuse one running instance.
     */
    private static Animator deleteAnimator;
    /**
     * X in the button parent's coordinates where sliding began. The value -1 means no slide is
     * being tracked.
     */
    private static float startedDraggingX = -1;
    /**
     * Drag distance over which the slide holder fades from opaque to transparent. It is
     * recomputed, within (0, 80], when a slide starts.
     */
    private static float distCanMove = dp(30);
    /**
     * How far left of the button, in touch x, the finger must go to delete the recording. It is
     * set in registerAudioRecorder.
     */
    private static float distToStop;


    /**
     * Recording needs both permissions. Missing either one makes this false.
     */
    private static boolean permissionsAvailable(Context context) {
        int permissionCheckStorage = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckAudio = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO);
        return !(permissionCheckAudio != PackageManager.PERMISSION_GRANTED
                || permissionCheckStorage != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Set on touch listener to the audio send button.
     *
     * @param audioSendButton   {@link MorphingButton} which supports audio messages sending
     * @param slideHolder       {@link View} that slides with the finger while recording
     * @param parentView        {@link View} container for {@code slideHolder} and text views
     * @param morphingButtonListener {@link MorphingButtonListener} interface for listen events from the audio
     *                          send button
     */
    public static void registerAudioRecorder(final MorphingButton audioSendButton,
                                             final View slideHolder,
                                             final View parentView,
                                             final MorphingButtonListener morphingButtonListener) {
        DisplayMetrics dm = parentView.getResources().getDisplayMetrics();
        // Screen width in dp plus the button width in pixels. For example, 1080 px at density 3
        // with a 100 px button gives 360 + 100 = 460, so deletion starts once touch x drops below
        // -460. If the button is not yet laid out, its width adds 0.
        distToStop = dm.widthPixels / dm.density + audioSendButton.getWidth();

        audioSendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The FIRST state is the text-send mode, so the press is consumed after
                    // sendMessage and no recording starts.
                    if (audioSendButton.getState() == MorphingButton.State.FIRST) {
                        morphingButtonListener.sendMessage();
                        return true;
                    }

                    if (!permissionsAvailable(parentView.getContext())) {
                        morphingButtonListener.permissionsUnavailable();
                        return true;
                    }

                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) slideHolder.getLayoutParams();
                    // Undoes the margin and alpha left by an earlier slide, so each recording
                    // starts with the holder at 30 and fully opaque.
                    params.leftMargin = dp(30);
                    slideHolder.setLayoutParams(params);
                    ViewProxy.setAlpha(slideHolder, 1.0f);
                    startedDraggingX = -1;
                    // Keeps the parent from taking over the following move events, for example to
                    // scroll, while the finger slides.
                    audioSendButton.getParent()
                            .requestDisallowInterceptTouchEvent(true);

                    parentView.setVisibility(View.VISIBLE);
                    // The reveal grows from the middle of the panel's right edge, where the button
                    // sits.
                    Animator colorAnimation = animateRevealColorFromCoordinates(parentView,
                            parentView.getWidth(),
                            parentView.getHeight() / 2);

                    colorAnimation.start();
                    morphingButtonListener.startRecording();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (audioSendButton.getState() == MorphingButton.State.FIRST) {
                        return true;
                    }

                    if (!permissionsAvailable(parentView.getContext())) {
                        return true;
                    }

                    startedDraggingX = -1;

                    // While a delete animation is running, its own listener hides the panel, so
                    // the release skips the second hide animation.
                    if (!deleteTriggered) {
                        Animator colorAnimation = animateHideColorFromCoordinates(parentView,
                                parentView.getWidth(),
                                parentView.getHeight() / 2);

                        colorAnimation.addListener(new MorphingButtonHelper.AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                parentView.setVisibility(View.INVISIBLE);
                            }
                        });

                        colorAnimation.start();
                    }
                    // Runs on every up or cancel in the SECOND state with permissions granted,
                    // whether or not a delete already reported endRecording(true).
                    morphingButtonListener.endRecording(false);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    if (audioSendButton.getState() == MorphingButton.State.FIRST) {
                        return true;
                    }

                    if (!permissionsAvailable(parentView.getContext())) {
                        return true;
                    }

                    float x = motionEvent.getX();

                    // The finger is past the delete threshold to the left of the button.
                    if (x < -distToStop) {
                        // A new animator is created only when no delete is in progress. Otherwise
                        // the running one is reused.
                        if (!deleteTriggered) {
                            deleteAnimator = animateHideColorFromCoordinates(parentView,
                                    0,
                                    parentView.getHeight() / 2);
                        }
                        // A started animator already has its listener, so nothing more is added
                        // here.
                        if (deleteAnimator.isRunning() && deleteAnimator.isStarted()) {
                            // pass
                        } else {
                            deleteAnimator.addListener(new MorphingButtonHelper.AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    parentView.setVisibility(View.INVISIBLE);
                                    deleteTriggered = false;
                                }
                            });
                            if (!deleteTriggered) {
                                deleteTriggered = true;
                                deleteAnimator.start();
                            }
                        }
                        // Runs on every move event beyond the threshold, not only on the first
                        // one.
                        morphingButtonListener.endRecording(true);
                    }
                    // Adds the button's X to turn the button-relative touch x into the parent's
                    // coordinates, which slideHolder's position also uses.
                    x = x + ViewProxy.getX(audioSendButton);
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) slideHolder.getLayoutParams();
                    if (startedDraggingX != -1) {
                        float dist = (x - startedDraggingX);
                        params.leftMargin = dp(30) + (int) dist;
                        slideHolder.setLayoutParams(params);
                        // For example, with distCanMove 80 and dist -40, alpha = 1 - 0.5 = 0.5 and
                        // leftMargin = 30 - 40 = -10. With dist -100 alpha would be -0.25 and is
                        // clamped to 0.
                        float alpha = 1.0f + dist / distCanMove;
                        if (alpha > 1) {
                            alpha = 1;
                        } else if (alpha < 0) {
                            alpha = 0;
                        }
                        ViewProxy.setAlpha(slideHolder, alpha);
                    }
                    // Tracking starts only once the finger comes within 30 of slideHolder's right
                    // edge. That x becomes the reference for later movement.
                    if (x <= ViewProxy.getX(slideHolder) + slideHolder.getWidth() + dp(30)) {
                        if (startedDraggingX == -1) {
                            startedDraggingX = x;
                            // Half the width left over after the holder and 48, capped at 80. For
                            // example, with parent 400 and holder 200, (400 - 200 - 48) / 2 = 76.
                            // A non-positive result falls back to 80.
                            distCanMove = (parentView.getMeasuredWidth()
                                    - slideHolder.getMeasuredWidth() - dp(48)) / 2.0f;
                            if (distCanMove <= 0) {
                                distCanMove = dp(80);
                            } else if (distCanMove > dp(80)) {
                                distCanMove = dp(80);
                            }
                        }
                    }

                    // Moving right of the start point would push the holder past its resting
                    // margin, so it is reset and tracking restarts.
                    if (params.leftMargin > dp(30)) {
                        params.leftMargin = dp(30);
                        slideHolder.setLayoutParams(params);
                        ViewProxy.setAlpha(slideHolder, 1);
                        startedDraggingX = -1;
                    }
                }
                // Passes the event on so the button's own pressed-state handling still runs. The
                // listener then always consumes the event.
                view.onTouchEvent(motionEvent);
                return true;
            }
        });
    }

    /**
     * Abort audio messages recording.
     *
     * @param parentView        {@link View} container for {@code slideHolder} and text views
     * @param morphingButtonListener {@link MorphingButtonListener} interface for listen events from the audio
     *                          send button
     */
    public static void abortAnimation(final View parentView,
												 final MorphingButtonListener morphingButtonListener) {
        // Does nothing when the panel is not attached to a window, so in that case there is no
        // animation and no endRecording call.
        if (ViewCompat.isAttachedToWindow(parentView)) {
            if (!deleteTriggered) {
                deleteAnimator = animateHideColorFromCoordinates(parentView,
                        0,
                        parentView.getHeight() / 2);
            }
            // Mirrors the delete path of the move handler: one listener is added, one start
            // happens, and deleteTriggered is cleared when the animation ends.
            if (deleteAnimator.isRunning() && deleteAnimator.isStarted()) {
                // pass
            } else {
                deleteAnimator.addListener(new MorphingButtonHelper.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        parentView.setVisibility(View.INVISIBLE);
                        deleteTriggered = false;
                    }
                });
                if (!deleteTriggered) {
                    deleteTriggered = true;
                    deleteAnimator.start();
                }
            }
            morphingButtonListener.endRecording(true);
        }
    }

    /**
     * Show animation. Expands circle from specified coordinates
     * to the size of the parent view container.
     *
     * @param mRecordPanel {@link View} to place expanding circle
     * @param x Centre x coordinate of the circle
     * @param y Centre y coordinate of the circle
     * @return {@link Animator} of the circle
     */
    private static Animator animateRevealColorFromCoordinates(View mRecordPanel, int x, int y) {
        // The view's diagonal is at least the distance from an edge midpoint to any corner, so the
        // circle covers the whole panel. For example, 300 by 100 gives about 316.
        float finalRadius = (float) Math.hypot(mRecordPanel.getWidth(),
                                                mRecordPanel.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(mRecordPanel,
                                                                    x, y,
                                                                    0, finalRadius);

            // The colour is set before the animation runs, so the growing circle shows it.
            mRecordPanel.setBackgroundColor(ContextCompat.getColor(Api.getContext(),
                    R.color.c_03));

        return anim;
    }

    /**
     * Hide animation. Condenses circle from the size of the parent view container
     * to the specified coordinates.
     *
     * @param mRecordPanel {@link View} to place condensing circle
     * @param x Centre x coordinate of the circle
     * @param y Centre y coordinate of the circle
     * @return {@link Animator} of the circle
     */
    private static Animator animateHideColorFromCoordinates(View mRecordPanel, int x, int y) {
        float finalRadius = (float) Math.hypot(mRecordPanel.getWidth(),
                                                mRecordPanel.getHeight());


        // Same radius as the reveal, but shrinking from the full diagonal down to 0 at (x, y).
        Animator anim = ViewAnimationUtils.createCircularReveal(mRecordPanel,
                                                                x, y,
                                                                finalRadius, 0);
        mRecordPanel.setBackgroundColor(ContextCompat.getColor(Api.getContext(),
                R.color.c_03));
        return anim;
    }

    /**
     * Rounds up to a whole number without applying screen density, so dp(30) is 30 and dp(80) is
     * 80.
     */
    private static int dp(float value) {
        return (int) Math.ceil(1 * value);
    }

    /**
     * All four callbacks do nothing, so the anonymous subclasses above override only
     * onAnimationEnd.
     */
    private static class AnimatorListenerAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
            // stub
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // stub
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // stub
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // stub
        }
    }
}
