/*
 * Backs a list view of active orders. getView inflates or reuses an active_order_item row, fills
 * the route and time labels from the Order at that position, and tags the close button and the row
 * body with that position. onClick reads the tag back, looks up the order and passes the tap to
 * the registered OrderListAdapterListener as either a removal or a selection. setData, remove,
 * removeOrderId and clear change the held list and then notify the view: notifyDataSetChanged
 * while rows remain, and notifyDataSetInvalidated once the list is empty or null.
 */
package com.lanleza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.Order;
import com.lanleza.taxi.R;

import java.util.ArrayList;

public class ActiveOrderAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;

	public ActiveOrderAdapter(Context context) {
		this.context = context;
    }
    private OrderListAdapterListener listener = null;
    /**
     * Holds the list that setData was given, not a copy, so clear and remove also change the
     * caller's list.
     */
    private ArrayList<Order> list = new ArrayList<>();
    @Override
    public int getCount() {
        // A null list, which setData(null) can leave behind, counts as zero rows.
        return list == null ? 0 : list.size();
    }
    public void setOrderSelectListener(OrderListAdapterListener listener){
        this.listener = listener;
    }
    @Override
    synchronized public Order getItem(int position) {
        Order ret = null;
        if (list != null) {
            // An out-of-range position is caught here, so the method returns null instead of
            // throwing.
            try {
                ret = list.get(position);
            }catch (Exception e){

            }
        }
        return ret;
    }

    @Override
    synchronized public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order model = getItem(position);
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.active_order_item, parent, false);
        }
        // Tags are rewritten on every bind because a recycled convertView still carries the
        // position of the row it last showed. onClick relies on the fresh value.
        convertView.setTag(position);
        ImageButton closeBtn = (ImageButton) convertView.findViewById(R.id.closeButton);
        closeBtn.setClickable(true);
        closeBtn.setTag(position);
        closeBtn.setOnClickListener(this);

        LinearLayout bodyContentLinLayout = (LinearLayout) convertView.findViewById(R.id.bodyContentLinLayout);
        bodyContentLinLayout.setClickable(true);
        bodyContentLinLayout.setTag(position);
        bodyContentLinLayout.setOnClickListener(this);

        TextView tvWhereFrom  = (TextView) convertView.findViewById(R.id.textViewOut);
        TextView tvWhereTo    = (TextView) convertView.findViewById(R.id.whereFromTextView);
        TextView txtViewDistance =  (TextView) convertView.findViewById(R.id.txtViewDistance);


        tvWhereFrom.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvWhereTo.setTypeface(AbstractApplication.Fonts.CALIBRI);
        txtViewDistance.setTypeface(AbstractApplication.Fonts.ARIAL);

        tvWhereFrom.setText(model.where_from.place);
        tvWhereTo.setText(model.getWhereToLabel());

        // A positive start_date marks a scheduled order, and the row shows its start time.
        // Otherwise the row shows when the order was created.
        if(model.start_date > 0L){
            txtViewDistance.setText("Стартуем в:" + model.getStartDate());
        }else{
            txtViewDistance.setText("Создан: " + model.getCreateDate());
        }

        return convertView;
    }
    synchronized public ArrayList<Order> getData() {
        return list;
    }
    synchronized public void setData(ArrayList<Order> data) {
        this.list = data;
        if(list != null &&  list.size() > 0){
            this.notifyDataSetChanged();
        }else {
            this.notifyDataSetInvalidated();
        }
    }
    synchronized public void clear(){
        if (this.list != null) this.list.clear();
        this.notifyDataSetInvalidated();
    }
    public void destroy(){
        clear();
        setOrderSelectListener(null);
    }

    @Override
    public void onClick(View v) {
        // The tag holds the row position stored by getView, so a click maps back to the item that
        // row currently shows.
        int pos = Integer.parseInt(v.getTag().toString());
        final Order order = getItem(pos);
        assert order != null;

        switch (v.getId()){
            case R.id.closeButton:
                if(listener != null) {
                    listener.onRemoveTap(ActiveOrderAdapter.this, v, order, pos);
                }
                break;
            case R.id.bodyContentLinLayout:
                if(listener != null) {
                    listener.onSelectOrder(ActiveOrderAdapter.this, v, order, pos);
                }
                break;
        }
    }
    synchronized public void remove(int position) {
        // An out-of-range position is ignored, and the view is not notified.
        if(position >= 0 && position < list.size()){
            list.remove(position);
            if(this.list.size() > 0){
                this.notifyDataSetChanged();
            }else {
                this.notifyDataSetInvalidated();
            }
        }

    }
	public Context getContext() {
		return context;
	}
	/**
	 * Removes only the first order whose id matches, then stops. The break also keeps the loop
	 * from reading past the shortened list, because size was read before the loop. The view is
	 * notified only when an order was actually removed.
	 */
	public void removeOrderId(int orderId) {
		 int size = list.size();
			boolean isRemove = false;
		    for(int i = 0; i < size; ++i ){
		    	Order it = list.get(i);
		    	if(it.id == orderId){
		    		list.remove(i);
		    		isRemove = true;
		    		break;
		    	}
		    }
		    if(isRemove){
		    	if(this.list.size() > 0){
		            this.notifyDataSetChanged();
		        }else {
		            this.notifyDataSetInvalidated();
		        }
		    }
	}
}
