/*
 * Backs a list view of offers made on orders. getView fills a list_offer_item row from the Offer's
 * order, showing the route, price or distance, offer status, and a scheduled-start or order-type
 * label. The close button and the row body carry the row position as a tag, and onClick turns that
 * tag back into an Offer and hands it to the OfferListAdapterListener. The status strip comes from
 * OrderListAdapter.InitStatusOfferInBottomView, which reads the offer through the order, so
 * getView links the two only for the length of that call. setData and clear notify the view and
 * invalidate it when the list is empty.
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
import com.cytebex.datalayer.entity.Offer;
import com.cytebex.google.api.models.Country;
import com.lanleza.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class OfferListAdapter extends BaseAdapter implements View.OnClickListener{
	private final Context context;
	
	public OfferListAdapter(Context context) {
		this.context = context;
	}
	private OfferListAdapterListener listener = null;
	/**
	 * setData stores the list as given, so clear empties the caller's list as well.
	 */
	private List<Offer> list = new ArrayList<Offer>();

	public void setSelectListener(OfferListAdapterListener listener){
        this.listener = listener;
    }
	synchronized public List<Offer> getData() {
        return list;
    }
	synchronized public void setData(List<Offer> list) {
        this.list = list;
        // Non-empty data triggers a refresh. An empty list invalidates the view instead.
        if(this.list.size() > 0){
            this.notifyDataSetChanged();
        }else {
            this.notifyDataSetInvalidated();
        }
    }
	@Override
    synchronized public Offer getItem(int position) {
        Offer ret = null;
        if (list != null) {
            // An out-of-range position is swallowed and yields null.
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
    synchronized public int getCount() {
        return list.size();
    }
	synchronized public void clear(){
		 this.list.clear();
	     this.notifyDataSetInvalidated();
	 }
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Offer model = getItem(position);
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_offer_item, parent, false);
        }
        

        ImageButton closeBtn = (ImageButton) convertView.findViewById(R.id.closeButton);
        // The position tag is refreshed on each bind because rows are recycled, and onClick reads
        // it back.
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


        tvWhereFrom.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvWhereTo.setTypeface(AbstractApplication.Fonts.CALIBRI);
        tvPrice.setTypeface(AbstractApplication.Fonts.ROBOTO_BOLD);



        tvWhereFrom.setText(model.order.getWhereFromLabel());
        tvWhereTo.setText(model.order.getWhereToLabel());
        // Closed and in-city orders show "--". A fixed tariff shows the country-formatted cost, a
        // slash and the distance rounded to whole kilometres, so a 12.6 km trip ends in "/13 км".
        // Other tariffs show the distance alone.
        if(!model.order.isClosedOrder() && !model.order.isInByCity()) {
            if (model.isFixTariff()) {
                CharSequence price = Country.getCountryBySharedPref(getContext()).formatPrice(model.order.getOrderCost());
                tvPrice.setText(String.format("%s/%.0f км", price, model.order.getFullDistance()));
            } else {
                tvPrice.setText(String.format("%.0f км", model.order.getFullDistance()));
            }
        }else{
            tvPrice.setText("--");
        }
        // InitStatusOfferInBottomView reads the status from order.offer, so the offer is attached
        // only for that call. It is detached afterwards, leaving the order with no back reference
        // to this offer.
        model.order.offer = model;
        OrderListAdapter.InitStatusOfferInBottomView(getContext(), convertView, model.order);
        model.order.offer = null;
        TextView typeOrderInfo = (TextView) convertView.findViewById(R.id.tvTypeOrder);
        // Rows are recycled, so both branches set the provisional icon to visible or gone rather
        // than leaving its previous state.
        if(model.order.isActualStartDate()) {
            typeOrderInfo.setText(model.order.getStartDateLabel());
            convertView.findViewById(R.id.icon_provisional).setVisibility(View.VISIBLE);
        }else{
            convertView.findViewById(R.id.icon_provisional).setVisibility(View.GONE);
            String typeOrderInfoText = model.order.getTypeOrder();
            typeOrderInfo.setText(typeOrderInfoText);
        }



        return convertView;
    }
	@Override
	synchronized public void onClick(View v) {
		int pos = Integer.parseInt(v.getTag().toString());
        final Offer offer = getItem(pos);
        // A stale tag past the end of the list gives a null offer, and the click is then dropped.
        if(offer != null) {
            switch (v.getId()) {
                case R.id.closeButton:
                    if (listener != null) {
                        listener.onRemoveTap(OfferListAdapter.this, v, offer, pos);
                    }
                    break;
                case R.id.bodyContentLinLayout:
                    if (listener != null) {
                        listener.onSelectOrder(OfferListAdapter.this, v, offer, pos);
                    }
                    break;
            }
        }
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Empties the list and drops the listener, so no further taps are forwarded.
	 */
	public void destroy() {
		clear();
		setSelectListener(null);
	}
}
