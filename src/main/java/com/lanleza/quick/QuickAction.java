package com.lanleza.quick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu shown under an anchor view: a row or column of items (icon and title). A click
 * calls the listener with the item's position and id, then closes the popup.
 */
public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private OnActionItemClickListener listener;
    private int animStyle = ANIM_AUTO;
    private int childPos = 0;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup or the back key close it.
        window.setBackgroundDrawable(new ColorDrawable(0xEE222222));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem action) {
        final int pos = childPos++;

        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(20, 14, 30, 14);

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(action.getIcon());
        item.addView(icon);

        TextView title = new TextView(context);
        title.setText(action.getTitle());
        title.setTextColor(Color.WHITE);
        title.setPadding(16, 0, 0, 0);
        item.addView(title);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                window.dismiss();
            }
        });

        track.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect from the next show. The framework has no grow-from-side animations: REFLECT
     * fades in like a toast, the others zoom in like a dialog.
     */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public void show(View anchor) {
        window.setAnimationStyle(animStyle == ANIM_REFLECT ? android.R.style.Animation_Toast : android.R.style.Animation_Dialog);
        window.showAsDropDown(anchor);
    }
}
