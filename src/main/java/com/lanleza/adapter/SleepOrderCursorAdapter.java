/*
 * Shows a cursor of orders as list rows, each inflated from active_order_item and filled from an
 * Order built from the cursor's current row. getView moves the cursor to the row and stores the
 * position as the row's tag. bindView copies that tag onto the close button and the body layout.
 * onClick turns the tapped view back into a position, rebuilds the Order with getItem and hands it
 * to the listener, if one is set.
 */
package com.lanleza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.Order;
import com.lanleza.taxi.R;

public class SleepOrderCursorAdapter extends CursorAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Stays null until setSleepOrderListener is called; while null, taps on rows are ignored.
     */
    private SleepOrderAdaptedListener listener = null;

    public SleepOrderCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSleepOrderListener(SleepOrderAdaptedListener l) {
        listener = l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // bindView reads whatever row the cursor is on, so the cursor must be positioned first; a
        // failed move throws instead of binding another row's data.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        if (convertView == null) {
            convertView = newView(mContext, getCursor(), parent);
        }

        // Set before bindView because bindView copies this tag onto the clickable children; a
        // recycled view gets its new position here.
        convertView.setTag(position);

        bindView(convertView, mContext, getCursor());

        return convertView;
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mInflater.inflate(R.layout.active_order_item, viewGroup, false);
    }

    public void bindView(View convertView, Context context, Cursor cursor) {

        Order orderDAO = new Order(cursor);

        Object position = convertView.getTag();

        ImageButton closeBtn = (ImageButton) convertView.findViewById(R.id.closeButton);
        closeBtn.setClickable(true);
        closeBtn.setTag(position);
        closeBtn.setOnClickListener(this);

        LinearLayout bodyContentLinLayout = (LinearLayout) convertView.findViewById(R.id.bodyContentLinLayout);
        bodyContentLinLayout.setClickable(true);
        bodyContentLinLayout.setTag(position);
        bodyContentLinLayout.setOnClickListener(this);

        TextView tvWhereFrom = (TextView) convertView.findViewById(R.id.textViewOut);
        TextView tvWhereTo = (TextView) convertView.findViewById(R.id.whereFromTextView);
        TextView txtViewDistance = (TextView) convertView.findViewById(R.id.txtViewDistance);

        tvWhereFrom.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvWhereTo.setTypeface(AbstractApplication.Fonts.CALIBRI);
        txtViewDistance.setTypeface(AbstractApplication.Fonts.ARIAL);

        tvWhereFrom.setText(orderDAO.getWhereFromLabel());
        tvWhereTo.setText(orderDAO.getWhereToLabel());
        // The view named for distance receives the order's start date label.
        txtViewDistance.setText(orderDAO.getStartDateLabel());

    }

    public void onClick(View view) {

        // The tag is the Integer position stored by getView, so toString then parseInt gets it
        // back, e.g. tag 3 gives "3" gives 3.
        int position = Integer.parseInt(view.getTag().toString());
        Order order = getItem(position);

        // Only the close button and the body layout are handled; any other id falls through and
        // does nothing.
        switch (view.getId()) {
            case R.id.closeButton: {
                if (listener != null) {
                    listener.onRemoveTap(this, view, order, position);
                }
            }
            break;
            case R.id.bodyContentLinLayout: {
                if (listener != null) {
                    listener.onSelectOrder(this, view, order, position);
                }
            }
            break;
        }

    }

    /**
     * CursorAdapter.getItem moves the cursor to the position and returns it, so each call builds a
     * fresh Order from that row.
     */
    public Order getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return new Order(cursor);
    }
}
