/*
 * Shows a clear icon as the right compound drawable only while the field has text. Every text
 * change updates the icon, and an ACTION_UP touch within the icon's width from the right padding
 * edge empties the field, which in turn hides the icon.
 */
package com.cytebex.google.api.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right edge. The icon shows while there is text, and a tap
 * on it empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        updateClearIcon();
    }

    /**
     * TextView calls this from its own constructor, before init has run.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (clearDrawable != null) {
            updateClearIcon();
        }
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = length() > 0 ? clearDrawable : null;
        // Index 2 is the right drawable; left, top and bottom are kept, and nothing is set when
        // the icon is already correct.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] == clearDrawable && clearDrawable != null
                && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearDrawable.getBounds().width()) {
            setText("");
            // The up is consumed, so EditText does not also handle it as a tap.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
