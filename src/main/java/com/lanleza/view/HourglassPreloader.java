/*
 * An image view that turns 180 degrees in 300 ms, pauses, and turns again until stopped.
 * startAnimation shows the view, builds the rotation and runs repeatAnimation. When each turn
 * ends, the listener clears it and posts repeatAnimation again after repeatDelay. stopAnimation
 * hides the view, drops pending posts and nulls the handler. The listener checks for that null, so
 * a turn that ends after stopping schedules nothing. All three use mLockObject to guard isStarting
 * and handler.
 */
package com.lanleza.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class HourglassPreloader extends ImageView {
    private RotateAnimation rotateAnimation;
    private Handler handler;
    /**
     * Guards against building a second animation and handler while one is already running.
     */
    boolean isStarting = false;

    public HourglassPreloader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HourglassPreloader(Context context) {
        super(context);
    }

    public HourglassPreloader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pause between turns, in milliseconds: 1000.
     */
    private int repeatDelay = 1 * 1 * 1000;

    private Object mLockObject = new Object();

    public void startAnimation() {

        synchronized (mLockObject) {
            if (!isStarting) {
                setVisibility(VISIBLE);
                isStarting = true;
                rotateAnimation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(300);
                rotateAnimation.setFillEnabled(true);
                // Fill-after holds the 180-degree pose until the listener clears the animation.
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setFillBefore(true);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                // A Handler made this way posts to the calling thread's Looper, so startAnimation
                // needs a thread that has one.
                handler = new Handler();
                repeatAnimation.run();
            }
        }
    }

    public void stopAnimation() {
        synchronized (mLockObject) {
            if (isStarting) {

                setVisibility(GONE);
                isStarting = false;
                clearAnimation();
                handler.removeCallbacks(repeatAnimation);
                // A null handler is the signal the end listener checks before it reschedules.
                handler = null;
            }
        }
    }


    private Animation.AnimationListener animationRotateListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            synchronized (mLockObject) {
                if (handler != null) {
                    clearAnimation();
                    handler.postDelayed(repeatAnimation, repeatDelay);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    };
    Runnable repeatAnimation = new Runnable() {
        @Override
        public void run() {
            rotateAnimation.setAnimationListener(animationRotateListener);
            // This is the View overload that takes an Animation, not the no-argument start method
            // of this class.
            startAnimation(rotateAnimation);
        }
    };

}
