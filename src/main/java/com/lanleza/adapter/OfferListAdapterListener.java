/*
 * Callback for OfferListAdapter rows: a tap on the row body reports a selected offer, and a tap on
 * the close button reports a removal request, each with the row position.
 */
package com.lanleza.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.cytebex.datalayer.entity.Offer;

public interface OfferListAdapterListener {
	public void onSelectOrder(final BaseAdapter adapter, final View v, final Offer offer, final int position);
	public void onRemoveTap(final BaseAdapter adapter, final View v, final Offer offer, final int position);
}
