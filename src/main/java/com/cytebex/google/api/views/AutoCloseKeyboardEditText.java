/*
 * Edit text that, once given an activity, lets the Back key close the screen in one press even
 * while the soft keyboard is showing. It does this by catching Back in dispatchKeyEventPreIme,
 * which runs before the input method sees the key. Without an activity, keys take the normal path.
 */
package com.cytebex.google.api.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class AutoCloseKeyboardEditText extends ClearableEditText {
    private static final String TAG = "AutoCloseKeyboardEditText";

    public AutoCloseKeyboardEditText(Context context) {
        super(context);
    }

    public AutoCloseKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCloseKeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only while this is non-null is Back intercepted; it is set by setActivity and can be cleared
     * by passing null.
     */
    private Activity mActivity;

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                // Tracking starts only on the first down event (repeat count 0), so holding the
                // key does not restart tracking.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
                    mActivity.onBackPressed();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
