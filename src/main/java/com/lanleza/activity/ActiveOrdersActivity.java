/*
 * Shows active orders in a list and lets each one be opened, completed or cancelled. On resume
 * with an empty list, it asks for the orders under PARSE_ORDERS_REQUEST, and every result comes
 * back through onActivityResult, chosen by request code. Completing or cancelling from the context
 * menu records the row in saveLastPosition and removes it only when that request returns
 * RESULT_OK. A returned order profile reports a new status that either updates or removes its row.
 * Whenever the list becomes empty, checkAdapter shows a notice and finishes, and willFinish stops
 * onResume from requesting again.
 */
package com.lanleza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.ParseActiveOrders;
import com.lanleza.adapter.ActiveOrderAdapter;
import com.lanleza.adapter.OrderListAdapterListener;
import com.lanleza.taxi.R;

import java.util.ArrayList;

public class ActiveOrdersActivity extends AbstractActivity implements OrderListAdapterListener {

	/**
	 * Request codes 100 to 103, each one more than the previous; REQUEST_DONE_ORDER is also
	 * compared with result codes in onActivityResult, where such a result carries a "message"
	 * extra.
	 */
	private static final int PARSE_ORDERS_REQUEST = 100;
	private static final int REQUEST_DONE_ORDER = PARSE_ORDERS_REQUEST + 1;
	private static final int REQUEST_CANCEL_ORDER = REQUEST_DONE_ORDER + 1;
	private static final int CHECK_OPERATION_WITH_ACTIVE_ORDER = REQUEST_CANCEL_ORDER + 1;
	
	ActiveOrderAdapter dataAdapter = null;
	ListView listView = null;
	
	/**
	 * Set once the screen has decided to close, so a later resume with an empty list does not
	 * start another order request.
	 */
	boolean willFinish = false;
	
	/**
	 * Adapter index of the order awaiting a done or cancel result; -1 means none is pending.
	 */
	int saveLastPosition = -1;
	
	public static final int MENU_ACCEPT_ORDER = Menu.FIRST;
	public static final int MENU_CANCEL_ORDER = Menu.FIRST + 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.active_orders);
	    
	    ((TextView) findViewById(R.id.headerTV)).setText("Активные");
	    
	    listView = (ListView)findViewById(R.id.listViewOrder);
	    
	    dataAdapter = new ActiveOrderAdapter(getBaseContext());
	    dataAdapter.setOrderSelectListener(this);
        
        listView.setAdapter(dataAdapter);
        
        // Restoring the saved list keeps onResume from fetching again, since it only fetches when
        // the adapter is empty.
        if (savedInstanceState != null) {
    		// Для случая, когда свернули приложение или его закрыли неожиданно
    		ArrayList<Order> data = savedInstanceState.getParcelableArrayList("data");
    		dataAdapter.setData(data);
    	}
        
        registerForContextMenu(listView);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (dataAdapter.getCount() == 0 && !willFinish) {
			getActiveOrders(PARSE_ORDERS_REQUEST);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelableArrayList("data", dataAdapter.getData());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PARSE_ORDERS_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The response carries the orders in its data list; an empty list closes the
				// screen through checkAdapter.
				ParseActiveOrders response = data.getParcelableExtra("response");
				
				if (response.data.size() > 0) {
					dataAdapter.setData(response.data);
				} else {
					checkAdapter();
				}
			} else if (resultCode == REQUEST_DONE_ORDER) {
				// Both failure paths mark the screen as finishing before alerting, so a later
				// onResume with an empty adapter does not repeat the request.
				willFinish = true;
				alertFinish(data.getStringExtra("message"));
			} else if (resultCode == RESULT_CANCELED) {
				willFinish = true;
				alertFinish("Операция отменена пользователем");
			}
		} else if (requestCode == REQUEST_DONE_ORDER || requestCode == REQUEST_CANCEL_ORDER) {
   		 	if (resultCode == RESULT_OK) {
   		 		synchronized (this) {
   		 			// The -1 check ignores a result that arrives with no row recorded, and
   		 			// resetting afterwards lets one result remove at most one row.
   		 			if (saveLastPosition != -1) {
   		 				dataAdapter.remove(saveLastPosition);
   		 				saveLastPosition = -1;
   		 				checkAdapter();
		   		 	}
				}
			} else if (resultCode == REQUEST_DONE_ORDER) {
				alert(data.getStringExtra("message"));
			} else if (resultCode == RESULT_CANCELED) {
				alert("Операция отменена пользователем");
			}
   		} else if (requestCode == CHECK_OPERATION_WITH_ACTIVE_ORDER) {
   		 	if (resultCode == RESULT_OK) {
   		 		// The position sent to ProfileOrder in onSelectOrder comes back here; with status
   		 		// "completed", for instance, the row is removed, while "going" only replaces the
   		 		// row's status and redraws the list.
   		 		final int position = data.getIntExtra("position", -1);
   		 		final String status = data.getStringExtra("status");
   		 		
   		 		if (isNeedRemoveOrder(status)) {
   		 			dataAdapter.remove(position);
		 		} else {
		 			dataAdapter.getData().get(position).status = status;
		 			dataAdapter.notifyDataSetChanged();
		 		}
   		 		
   		 		checkAdapter();
			}
   		}
	}
	
	/**
	 * Returns true for any status other than active, arrived, accepted, going and
	 * pending_of_payment, compared ignoring case; withStatus must not be null, since
	 * equalsIgnoreCase is called on it.
	 */
	public boolean isNeedRemoveOrder(String withStatus) {
		return !(
				withStatus.equalsIgnoreCase("active") || 
				withStatus.equalsIgnoreCase("arrived") || 
				withStatus.equalsIgnoreCase("accepted") || 
				withStatus.equalsIgnoreCase("going") ||
				withStatus.equalsIgnoreCase("pending_of_payment"));
	}
	
	public void checkAdapter() {
		if (dataAdapter.getCount() == 0) {
			willFinish = true;
			Toast.makeText(ActiveOrdersActivity.this, "У вас нет активных заказов", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void onSelectOrder(BaseAdapter dataAdapter, View view,
			Order order, int position) {
		final Intent intent = new Intent(getContext(), ProfileOrder.class);
		intent.putExtra("orderInfo", order);
		intent.putExtra("clientInfo", order.getClient());
		intent.putExtra("position", position);
		intent.putExtra("fromActiveOrders", true);
		startActivityForResult(intent, CHECK_OPERATION_WITH_ACTIVE_ORDER);
		
		sendStopParsingProcessBroadcastInOrderParsingService();
	}
	
	@Override
	public void onRemoveTap(BaseAdapter dataAdapter, View view, Order order, int position) {
		// Shows the same menu as a long press, built in onCreateContextMenu.
		openContextMenu(view);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Удаление активного заказа");
		menu.add(Menu.NONE, MENU_ACCEPT_ORDER, Menu.NONE, "Выполнить заказ");
		menu.add(Menu.NONE, MENU_CANCEL_ORDER, Menu.NONE, "Отменить заказ");
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfoContext = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
   		// The tapped row view's tag must hold its adapter index as a decimal integer string; it is
   		// stored before the request so onActivityResult knows which row to drop.
   		String tag = menuInfoContext.targetView.getTag().toString();
   		
   		synchronized (this) {
   			saveLastPosition = Integer.parseInt(tag);
		}
   	    
   	    Order activeOrder = dataAdapter.getData().get(saveLastPosition);
		
        // Only the request is started here; the row stays in the list until the matching result
        // returns RESULT_OK.
        switch (item.getItemId()) {  
        case MENU_ACCEPT_ORDER:
 		   doneOrder((int)activeOrder.id, REQUEST_DONE_ORDER);
        	break;
        case MENU_CANCEL_ORDER:
 		   cancelOrderWithNotice(activeOrder.id, null, REQUEST_CANCEL_ORDER);
        	break;
        }
        
        return super.onContextItemSelected(item);
	}
	
}
