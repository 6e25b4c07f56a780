/*
 * Lists stored offers newest first, each joined to its order, and drops offers whose order is not
 * stored. The list reloads on create, on every start, on each NOTIFY_NEW_DATA broadcast received
 * between onStart and onStop, and after each removal. A waiting offer is removed through
 * removeOffer, and its local row is deleted only when a RESULT_OK result comes back. Other offers
 * are deleted locally as soon as the user confirms.
 */
package com.lanleza.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.db.DatabaseManager;
import com.lanleza.adapter.OfferListAdapter;
import com.lanleza.adapter.OfferListAdapterListener;
import com.lanleza.taxi.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OfferHistoryListActivity extends AbstractActivity implements OfferListAdapterListener {

	/**
	 * Lets onActivityResult recognise the result of the removeOffer call made from onRemoveTap.
	 */
	private static final int REQUEST_REMOVE_OFFER = 110;

	protected ListView listViewOffer;
	protected OfferListAdapter offerListAdapter;

	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);
		setContentView(R.layout.list_offer);

		((TextView) findViewById(R.id.headerTV)).setText("История");
		offerListAdapter = new OfferListAdapter(getContext());
		offerListAdapter.setSelectListener(this);
		offerListAdapter.setData(fetchOffersWithAssignedOrder());
		listViewOffer = (ListView) findViewById(R.id.listViewOffer);
		listViewOffer.setAdapter(offerListAdapter);
	}

	@Override
	public void onStart(){
		offerListAdapter.setData(fetchOffersWithAssignedOrder());
		// Registered here and unregistered in onStop, so updates refresh the list only while the
		// activity is started.
		registerReceiver(parsingOrderServiceReceiver, new IntentFilter("NOTIFY_NEW_DATA"));
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
		try {
			unregisterReceiver(parsingOrderServiceReceiver);
		} catch (Exception e) {
			// Ignore if the receiver can not be unregistered
		}
	}

	/**
	 * Opens the database, reads every offer, fetches the matching orders in one IN query and
	 * attaches them, then closes the database; with no offers it skips the order query and returns
	 * the empty list.
	 */
	private List<Offer> fetchOffersWithAssignedOrder() {
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		List<Offer> offers  = Offer.fetchAll(Offer.class, sqLiteDatabase, null, null, "_id DESC");
		if ( offers.size() > 0 ) {
			String orderIds[] = new String[offers.size()];
			for (Offer item:offers) {
				// indexOf returns the position of the first offer equal to item, which becomes
				// that id's slot in the query arguments.
				orderIds[offers.indexOf(item)] = String.valueOf(item.order_id);
			}

			// One "?" per offer, so three offers build "_id IN(?,?,?)" and bind exactly three id
			// strings.
			Character[] placeholders = new Character[offers.size()];
			Arrays.fill(placeholders, '?');

			List<Order> orders		= Order.fetchAll(Order.class, sqLiteDatabase
					, "_id IN(" + TextUtils.join(",", placeholders) + ")"
					, orderIds, null
			);

			for (Iterator<Offer> iterator = offers.iterator(); iterator.hasNext(); ) {
				Offer offer = iterator.next();
				for (Order order : orders) {
					if (offer.order_id == order.id) {
						offer.order = order;
						// Each order is used once, so with two offers sharing order_id 7, the
						// first takes order 7 and the second finds none and is filtered out.
						orders.remove(order);
						break;
					}
				}
				//Filter list of offers
				if ( offer.order == null ) {
					iterator.remove();
				}
			}
		}
		DatabaseManager.getInstance().closeDatabase();

		return offers;
	}

	@Override
	public void onSelectOrder(BaseAdapter sender, View view, final Offer data, int pos) {

	}

	private BroadcastReceiver parsingOrderServiceReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			offerListAdapter.setData(fetchOffersWithAssignedOrder());
		}
	};

	@Override
	public void onRemoveTap(BaseAdapter sender, View view, final Offer model, int pos) {
		// contains is called on the literal, so this matches "wait" or any substring of it,
		// including an empty status.
		if ("wait".contains(model.status)) {
			alert("Это предложение еще рассматривается клиентом (в статусе ожидания). Вы действительно хотите отменить его?",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Bundle bundle = new Bundle();
						// The offer is kept in the bundle so onActivityResult can read it back
						// from the "bundle" extra and delete the local row.
						bundle.putParcelable("offer", model);
						setBundle(bundle);
						removeOffer((int)model.id, REQUEST_REMOVE_OFFER);
					}
				}, true
			);
		} else {
			alert("Текущее предложение будет удалено из истории. Продолжить?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
							// The database is attached only for the remove call and detached
							// before closing.
							model.setDatabase(database);
							model.remove();
							model.setDatabase(null);
							DatabaseManager.getInstance().closeDatabase();
							offerListAdapter.setData(fetchOffersWithAssignedOrder());
						}
					}, true
			);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if ( resultCode == Activity.RESULT_OK ) {
			switch (requestCode) {
				case REQUEST_REMOVE_OFFER:
					// Expects the result intent to carry the offer under the "bundle" extra; a
					// missing offer fails loudly rather than leaving the list stale.
					Bundle data = intent.getBundleExtra("bundle");
					Offer offer = (Offer)data.getParcelable("offer");
					if (offer != null) {
						SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
						offer.setDatabase(database);
						offer.remove();
						offer.setDatabase(null);
						DatabaseManager.getInstance().closeDatabase();
						offerListAdapter.setData(fetchOffersWithAssignedOrder());
					} else {
						throw new IllegalStateException("offer model object from bundle is null");
					}
					break;
			}
		} else if ( resultCode == 101 ) {
			toast(intent.getStringExtra("message"));
		}
	}
}
