package com.obnenex.liftplus.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Quick return UI provides an easy way to implement a feature whereby a certain view can appear
 * and disappear on scroll within a page. For example, [add] button on a list view that disappears
 * when scrolling down and reappears when user touches the screen or scrolls up.
 * <p>
 * To implement, just instantiate a new QuickReturnHelper and pass in a view that will be toggled.
 * Call show() and hide() when needed.
 */
public class QuickReturnHelper {
    private static final String TAG = "QuickReturnHelper";

    /**
     * Visibility state of the view.
     */
    private enum QuickReturnState {
        /**
         * Fully visible.
         */
        ON_SCREEN,
        /**
         * Hidden.
         */
        OFF_SCREEN,
        /**
         * Making its way on screen.
         */
        RETURNING,
        /**
         * Making its way off screen.
         */
        HIDING
    }

    /**
     * Both animators move the same view's translationY; only one of them is meant to run at a
     * time.
     */
    private final ObjectAnimator mShowAnimator;
    private final ObjectAnimator mHideAnimator;
    private QuickReturnState mState = QuickReturnState.ON_SCREEN;

    public QuickReturnHelper(View view) {
        // Set up animators.
        mShowAnimator = ObjectAnimator.ofFloat(view, "translationY", 0);
        mShowAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mState = QuickReturnState.RETURNING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mState = QuickReturnState.ON_SCREEN;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // A cancelled show is followed by a hide (see hide()), so the view is treated as
                // leaving.
                mState = QuickReturnState.OFF_SCREEN;
            }

        });

        // The hide distance is the view's measured height at construction; a view not measured yet
        // gives 0.
        mHideAnimator = ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight());
        mHideAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mState = QuickReturnState.HIDING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mState = QuickReturnState.OFF_SCREEN;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // A cancelled hide is followed by a show (see show()), so the view is treated as
                // returning.
                mState = QuickReturnState.ON_SCREEN;
            }

        });
    }

    public void show() {
        switch (mState) {
            case OFF_SCREEN:
                // Checks the animator as well as mState, so a show already started is not
                // restarted.
                if (!isShowing()) {
                    mShowAnimator.start();
                }
                break;
            case HIDING:
                // Stop the hide first so both animators don't drive translationY at once.
                mHideAnimator.cancel();
                mShowAnimator.start();
                break;
            case RETURNING:
            case ON_SCREEN:
            default:
                break;
        }
    }

    public void hide() {
        switch (mState) {
            case ON_SCREEN:
                if (!isHiding()) {
                    mHideAnimator.start();
                }
                break;
            case RETURNING:
                // Stop the show first so both animators don't drive translationY at once.
                mShowAnimator.cancel();
                mHideAnimator.start();
                break;
            case HIDING:
            case OFF_SCREEN:
            default:
                break;
        }
    }

    private boolean isHiding() {
        return mHideAnimator.isRunning() || mHideAnimator.isStarted();
    }

    private boolean isShowing() {
        return mShowAnimator.isRunning() || mShowAnimator.isStarted();
    }
}
