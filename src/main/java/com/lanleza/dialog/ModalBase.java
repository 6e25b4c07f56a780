/*
 * Base activity for modal screens that adds window-sizing and view-cleanup helpers to
 * TrackedActivity. On destroy it looks up the view with id root and, if one exists, walks it
 * recursively, clearing drawable callbacks, emptying view groups and dropping image drawables.
 * getContext returns the activity itself.
 */
package com.lanleza.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cytebex.R;
import com.cytebex.activity.TrackedActivity;

public class ModalBase extends TrackedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void fixWindowLayout() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.gravity = Gravity.CENTER;
    }

    /**
     * Depth-first: children are unbound before removeAllViews runs, since afterwards getChildCount
     * would return zero and they would be skipped.
     */
    protected void unbindDrawable(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawable(((ViewGroup) view).getChildAt(i));
            }

            // Some ViewGroup subclasses, such as AdapterView, throw UnsupportedOperationException
            // from removeAllViews; catching it lets the walk continue.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
            }
        }

        if (view instanceof ImageView) {
            releaseImageViewWithBitMap((ImageView) view);
        }
    }

    public Context getContext() {
        return this;
    }

    /**
     * Null input is ignored; otherwise the drawable's callback is cleared before both the image
     * and the background drawables are removed.
     */
    protected void releaseImageViewWithBitMap(ImageView refImageView) {

        if (refImageView == null) {
            return;
        }

        Drawable d = refImageView.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }

        refImageView.setImageDrawable(null);
        refImageView.setBackgroundDrawable(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        View rootView = findViewById(R.id.root);
        // Layouts without a root id are left as they are.
        if (rootView != null) {
            unbindDrawable(rootView);
        }
    }
}
