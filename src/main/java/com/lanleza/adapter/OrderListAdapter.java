/*
 * Backs a list view of open orders. getView inflates or reuses a list_order_item row and renders
 * extra-info icons, route labels, a combined distance and price line, the offer status strip, and
 * a scheduled-start or order-type label. When an order's offer has been accepted but the order has
 * no delivery data, getView loads that data from the local database before building the distance
 * text. The static InitStatusOfferInBottomView, also used by OfferListAdapter, fills the status
 * strip from order.offer. Row taps go through position tags to onClick and then to the
 * OrderListAdapterListener.
 */
package com.lanleza.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.OrderDeliveryData;
import com.cytebex.db.DatabaseManager;
import com.cytebex.google.api.models.Country;
import com.lanleza.helper.RenderDynamicOrderData;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	/**
	 * Upper bound on the number of info icons RenderDynamicOrderData draws in each row.
	 */
	private static final int MAX_DISPLAY_ADD_INFO_ICONS = 4;

	public OrderListAdapter(Context context) {
		this.context = context;
    }
    private OrderListAdapterListener listener = null;
    /**
     * Holds the exact list passed to setData, so clear also empties the caller's list.
     */
    private ArrayList<Order> list = new ArrayList<>();
    @Override
    synchronized public int getCount() {
        return list.size();
    }
    public void setOrderSelectListener(OrderListAdapterListener listener){
        this.listener = listener;
    }
    @Override
    synchronized public Order getItem(int position) {
        Order ret = null;
        if (list != null) {
            try {
                // Out-of-range positions are caught and produce null.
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

    synchronized public ArrayList<Order> getData() {
        return list;
    }
    synchronized public void setData(ArrayList<Order> list) {
        this.list = list;
        if(this.list.size() > 0){
            this.notifyDataSetChanged();
        }else {
            this.notifyDataSetInvalidated();
        }
    }
    synchronized public void clear(){
        this.list.clear();
        this.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order model = null;
        synchronized (OrderListAdapter.this) {
            model = getItem(position);
        }
        assert model != null;
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_order_item, parent, false);
        }


        ImageButton closeBtn = (ImageButton) convertView.findViewById(R.id.closeButton);
        // Tags are rewritten on every bind because a recycled row still holds its previous
        // position. onClick parses them back.
        closeBtn.setTag(position);
        closeBtn.setClickable(true);
        closeBtn.setOnClickListener(this);

        LinearLayout bodyContentLinLayout = (LinearLayout) convertView.findViewById(R.id.bodyContentLinLayout);
        bodyContentLinLayout.setClickable(true);
        bodyContentLinLayout.setTag(position);
        bodyContentLinLayout.setOnClickListener(this);

        TextView tvWhereFrom  = (TextView) convertView.findViewById(R.id.textViewOut);
        TextView tvWhereTo    = (TextView) convertView.findViewById(R.id.whereFromTextView);
        TextView tvPrice      = (TextView) convertView.findViewById(R.id.priceLabel);
        LinearLayout addInfoIcons = (LinearLayout)convertView.findViewById(R.id.addInfoIcons);

        if(!RenderDynamicOrderData.renderLinearSetAddInfoIcons(context, addInfoIcons, model, MAX_DISPLAY_ADD_INFO_ICONS)){
            //Есть не отрисованные элементы, проверить настройку MAX_DISPLAY_ADD_INFO_ICONS
        }


        tvWhereFrom.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvWhereTo.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvPrice.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);


        tvWhereFrom.setText(model.getWhereFromLabel());
        tvWhereTo.setText(model.getWhereToLabel());
        // Builds the price part of the line first: for a 12.6 km fixed-tariff order, the cost
        // followed by " · 13 км"; for closed and in-city orders, "--". The distance prefix is
        // added further down.
        if(!model.isClosedOrder() && !model.isInByCity()) {
            if (model.isFixTariff()) {
                CharSequence price = Country.getCountryBySharedPref(getContext()).formatPrice(model.getOrderCost());
                tvPrice.setText(String.format("%s · %.0f км", price, model.getFullDistance()));
            } else {
                tvPrice.setText(String.format("%.0f км", model.getFullDistance()));
            }
        }else{
            tvPrice.setText("--");
        }

        InitStatusOfferInBottomView(getContext(), convertView, model);

        // Delivery data is looked up only for accepted offers that lack it. The lookup must happen
        // before delivery_distance is read below.
        if(model.isHasOffer() && model.offer.status != null && model.offer.status.contains("accept") && !model.isHasDeliveryData() ){
            attachDeliveryData(model);
        }

        String deliveryDistance;
        deliveryDistance = "";
        String tmp_val = "";
        String tmp_type = "";
        // A positive delivery_distance, in metres, is used first; otherwise dist, in kilometres.
        // Values under a kilometre print as whole metres, so 850 gives "850м" and a dist of 0.4
        // gives "400м". Larger values print in kilometres with one decimal, so a dist of 3.2 gives
        // "3.2км".
        if(model.delivery_distance > 0){
			//до клиента
			if(model.delivery_distance < 1000){
				tmp_val = String.format("%dм", (int)model.delivery_distance );
			}else{
				tmp_val = String.format("%.1fкм", model.delivery_distance/1000 );
			}
			tmp_type = "ПД";
        }else{
			if(model.dist*1000 < 1000){
				tmp_val = String.format("%dм", (int)(model.dist*1000) );
			}else{
				tmp_val = String.format("%.1fкм", model.dist);
			}
			tmp_type = "ПП";
        }

		deliveryDistance = String.format("к А %s %s", tmp_val, tmp_type);
        // The distance text is placed in front of whatever the price step set, so a row may read
        // "к А 850м ПД · " followed by the cost and "13 км".
        tvPrice.setText(deliveryDistance + " · " + tvPrice.getText());

        TextView typeOrderInfo = (TextView) convertView.findViewById(R.id.tvTypeOrder);
        // Both branches set the provisional icon's visibility, because recycled rows keep their
        // old state.
        if(model.isActualStartDate()) {
            typeOrderInfo.setText(model.getStartDateLabel());
            convertView.findViewById(R.id.icon_provisional).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.icon_provisional).setVisibility(View.GONE);
            String typeOrderInfoText = model.getTypeOrder();
            typeOrderInfo.setText(typeOrderInfoText);
        }


        return convertView;
    }

    /**
     * Opens the database through the DatabaseManager singleton and finds the OrderDeliveryData
     * keyed by the order id as a string. It copies that record's delivery distance and duration
     * into the order, and leaves the order unchanged when no record exists. The close call pairs
     * with the open, and all of this runs on the thread calling getView.
     */
    private void attachDeliveryData(Order order) {
        Class _class = OrderDeliveryData.class;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        OrderDeliveryData orderDeliveryData =  (OrderDeliveryData)OrderDeliveryData.find(_class, database, String.valueOf(order.getId()));
        if(orderDeliveryData != null){
            order.delivery_distance = orderDeliveryData.delivery_distance;
            order.delivery_duration = orderDeliveryData.delivery_duration;
        }
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Also called by OfferListAdapter after it links an offer to the order. It resets the progress
     * bar and the indicator first because the row may be recycled.
     */
    public static void InitStatusOfferInBottomView(Context context, final View convertView,final Order model){
        final TextView offerStatus 	         = (TextView) convertView.findViewById(R.id.offerStatus);
        final ImageView offerStatusIndicator =(ImageView) convertView.findViewById(R.id.offerStatusIndicator);
        View progressBar = convertView.findViewById(R.id.progressBar2);
        int setStatusDrawable = R.drawable.status_orange;
        progressBar.setVisibility(View.GONE);
        offerStatusIndicator.setVisibility(View.VISIBLE);

        // Maps exact status values to Russian captions. A status missing from the map is shown as
        // it is.
        final HashMap<String, String> statusHumanMap = new HashMap<String, String>();
        statusHumanMap.put("wait"   , "Ожидаем ответа от клиента");
        statusHumanMap.put("cancel" , "Предложение отменено");
        statusHumanMap.put("accept" , "Предложение принято");
        statusHumanMap.put("timeout", "Заказ ушёл в таймаут");
        statusHumanMap.put("remove_client" , "Заказ удалён клиентом");
        statusHumanMap.put("remove_driver" , "Предложение удалено");
        statusHumanMap.put("took_another"  , "Клиент выбрал другого водителя");
        statusHumanMap.put("cancel_client" , "Клиент выбрал другого водителя");

        // An offer the client cancelled is removed from the order itself while the order's status
        // contains "wait". The strip is then hidden, and the order no longer holds that offer
        // after this call.
        if(model.offer != null && model.offer.status != null && model.offer.status.contains("cancel_client")) {
            if (model.status.contains("wait")) {
                model.offer = null;
            }
        }
        if(model.offer != null){
            convertView.findViewById(R.id.bottom).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.bottomSeparator).setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(model.offer.status)){

                if(statusHumanMap.get(model.offer.status) != null){
                    offerStatus.setText(statusHumanMap.get(model.offer.status));
                }else{
                    offerStatus.setText(model.offer.status);
                }
                // Any status containing "wait" replaces the indicator with the progress bar.
                if(model.offer.status.contains("wait")){
                    progressBar.setVisibility(View.VISIBLE);
                    offerStatusIndicator.setVisibility(View.GONE);
                }

				// With a non-empty status, one containing "accept" shows the green indicator, and
				// any other status shows the red one.
				if(TextUtils.isEmpty(model.offer.status)){
                    setStatusDrawable = R.drawable.status_orange;
                }else if(model.offer.status.contains("accept")){
                    setStatusDrawable = R.drawable.status_green;
                }else {
                    setStatusDrawable = R.drawable.status_red;
                }
                offerStatusIndicator.setImageDrawable(context.getResources().getDrawable(setStatusDrawable));
            }else{
                // An offer with an empty status keeps the orange default.
                offerStatus.setText("Ожидает предложение");
                offerStatusIndicator.setImageDrawable(context.getResources().getDrawable(setStatusDrawable));
            }
        }else{
            // Orders without an offer hide the strip and its separator, which a recycled row may
            // have shown.
            convertView.findViewById(R.id.bottom).setVisibility(View.GONE);
            convertView.findViewById(R.id.bottomSeparator).setVisibility(View.GONE);
        }
    }

    @Override
    synchronized public void onClick(View v) {
        int pos = Integer.parseInt(v.getTag().toString());
        final Order order = getItem(pos);

        // A stale position yields null, and the click is ignored.
        if(order != null) {
            switch (v.getId()) {
                case R.id.closeButton:
                    if (listener != null) {
                        listener.onRemoveTap(OrderListAdapter.this, v, order, pos);
                    }
                    break;
                case R.id.bodyContentLinLayout:
                    if (listener != null) {
                        listener.onSelectOrder(OrderListAdapter.this, v, order, pos);
                    }
                    break;
            }
        }
    }
	public Context getContext() {
		return context;
	}
	
	/**
	 * Clears the list and drops the listener, so later taps are not forwarded.
	 */
	public void destroy() {
		clear();
		setOrderSelectListener(null);
	}
}
