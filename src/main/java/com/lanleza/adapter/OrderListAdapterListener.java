/*
 * Callback used by ActiveOrderAdapter and OrderListAdapter: a tapped row body reports a selection,
 * and a tapped close button reports a removal request.
 */
package com.lanleza.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.cytebex.datalayer.entity.Order;

public interface OrderListAdapterListener {
	public void onSelectOrder(final BaseAdapter adapter, final View v, final Order order,final  int position);
	public void onRemoveTap(final BaseAdapter adapter, final View v, final Order order,final  int position);
}
