/*
 * Declares the same select and remove callbacks for order rows, each given the adapter, the tapped
 * view, the order and its position.
 */
package com.lanleza.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.cytebex.datalayer.entity.Order;

public interface SleepOrderAdaptedListener {
	public void onSelectOrder(final BaseAdapter adapter, final View v, final Order order, final int position);
	public void onRemoveTap(final BaseAdapter adapter, final View v, final Order order, final int position);
}
