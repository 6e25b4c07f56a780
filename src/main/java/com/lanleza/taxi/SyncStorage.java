/*
 * Synchronises the locally stored orders with the server. Construction loads every order, sends
 * each id with its update timestamp through IQSyncStorage, and receives the answer through the
 * protocol callback. On success, one transaction saves new orders, saves or deletes changed ones,
 * and deletes removed and expired waiting orders; the listener is then told, and cancellation
 * notices may be broadcast. Both outcomes release the sync helper and clear the context, so an
 * instance serves a single sync.
 */
package com.lanleza.taxi;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.cytebex.datalayer.commands.drivers.IQSyncStorage;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.SyncOrderResponse;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncStorage
{
	protected Listener listener;
	private final boolean autoNofityCancelOrders;
	
	public interface Listener
	{
		void onComplete(String errorMessage, int server_time, List<Intent> orderListNotifyBroadcast);
	}
	
	List<Order> orderList;
	
	public SyncStorage(Context context, Listener callback, boolean isSync, boolean autoNotifyCancelOrders)
	{
		this.mContext = context;
		
		this.iqSyncStorage = new IQSyncStorage(context);
		// isSync turns off the helper's async mode before start sends the request.
		if (isSync)
			this.iqSyncStorage.setAsync(false);
		
		this.autoNofityCancelOrders = autoNotifyCancelOrders;
		
		this.listener = callback;
		this.start();
	}
	
	public SyncStorage(Context context, Listener callback)
	{
		this(context, callback, false);
	}
	
	public SyncStorage(Context context, Listener callback, boolean isSync)
	{
		this(context, callback, isSync, true);
	}
	
	private Order getOrderById(long id)
	{
		// Searches the snapshot loaded in start, not the database, and returns null when the id is
		// absent.
		for (Order order : orderList)
		{
			if (order.getId() == id)
			{
				return order;
			}
		}
		
		return null;
	}
	
	private void start()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		this.orderList = Order.fetchAll(Order.class, db);
		DatabaseManager.getInstance().closeDatabase();
		
		JSONObject indexesOrderIds = new JSONObject();
		
		for (Order order : this.orderList)
		{
			try
			{
				// Keys are order ids as strings and values are their update timestamps; for
				// example, order 42 updated at 1500 adds "42": 1500.
				indexesOrderIds.put(String.valueOf(order.getId()), order.update_timestamp);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// protocol is a field initializer, so it is already set when the constructor reaches this
		// call.
		iqSyncStorage.startSync(indexesOrderIds, protocol);
	}
	
	private void dealloc()
	{
		iqSyncStorage.close();
		mContext = null;
		protocol = null;
	}
	
	private Context mContext;
	private IQSyncStorage iqSyncStorage;
	
	IQWebServiceProtocol protocol = new IQWebServiceProtocol()
	{
		
		@Override
		public void successResult(IQWebService webService, EntityObject obj)
		{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			db.beginTransaction();
			
			SyncOrderResponse syncResponse = (SyncOrderResponse) obj;
			
			// добавляем
			if ((syncResponse.data != null) && (!syncResponse.data.isEmpty()))
			{
				for (Order order : syncResponse.data)
				{
					order.setDatabase(db);
					order.save();
					order.setDatabase(null);
				}
			}
			
			// изменяем
			List<Intent> orderListNotifyBroadcast = new ArrayList<Intent>();
			
			if ((syncResponse.changed != null) && (!syncResponse.changed.isEmpty()))
			{
				Set<Integer> indexes = syncResponse.changed.keySet();
				
				for (Integer indexOrder : indexes)
				{
					Order changeOrder = syncResponse.changed.get(indexOrder);
					
					// A changed order missing from the snapshot is looked up in the database. If
					// it is missing there too, the transaction ends without being marked
					// successful, the instance is released, and the exception is thrown before the
					// listener is called.
					Order findOrder = getOrderById(changeOrder.id);
					
					if (findOrder == null)
					{
						findOrder = Order.find(Order.class, db, String.valueOf(changeOrder.id));
						
						if (findOrder == null)
						{
							db.endTransaction();
							DatabaseManager.getInstance().closeDatabase();
							dealloc();
							throw new RuntimeException("Order no found");
						}
					}
					
					// A notice is queued only when the stored order was not already cancelled and
					// the server now reports a cancellation not made by the driver, so repeated
					// syncs do not notify twice.
					boolean isCanceled = "cancel".equalsIgnoreCase(findOrder.status);
					
					if (isCanceled == false)
					{
						if (changeOrder.status.equalsIgnoreCase("cancel"))
						{
							if (changeOrder.isDriverCanceled() == false)
							{
								Intent intent = new Intent("com.lanleza.receivers.NotifyCancelOrdersReceiver.NOTIFY_CANCEL_ORDERS_ACTION");
								intent.putExtra("order", changeOrder);
								
								orderListNotifyBroadcast.add(intent);
							}
						}
					}
					
					// сохраняем или удаляем
					long idRemovedOrder = changeOrder.id;
					// The order's status decides whether the changed order is saved or deleted
					// locally.
					boolean isNeedInStorage = changeOrder.isNeedInStorageByStatus();
					if (isNeedInStorage)
					{
						changeOrder.setDatabase(db);
						changeOrder.save();
						changeOrder.setDatabase(null);
					}
					else
						Order.remove(db, idRemovedOrder, Order.class);
					
				}
			}
			
			// удаляем
			if ((syncResponse.removed != null) && (!syncResponse.removed.isEmpty()))
			{
				for (Integer idOrderRemoved : syncResponse.removed)
				{
					Order.remove(db, idOrderRemoved.intValue(), Order.class);
				}
			}
			
			// заказы в ожидании, которые просрочены (закрываем)
			String time = String.valueOf(System.currentTimeMillis() / 1000l);
			// Waiting orders whose start time in seconds has passed are deleted; at 1000 seconds,
			// an order starting at 999 goes and one at 1000 stays.
			db.delete("orders", "start_date < ? AND status = ?", new String[] { time, "sleep" });
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			if (listener != null)
			{
				// The listener runs after the commit but while the database is still open, and it
				// gets the notice list even when it is empty; clearing it afterwards keeps it from
				// running twice.
				listener.onComplete(null, syncResponse.server_time, orderListNotifyBroadcast);
			}
			
			listener = null;
			
			DatabaseManager.getInstance().closeDatabase();
			
			// Without auto-notify, the caller receives the intents and must send them itself; the
			// shorter constructors pass true.
			if ((autoNofityCancelOrders) && (orderListNotifyBroadcast.isEmpty() == false))
			{
				for (Intent intent : orderListNotifyBroadcast)
				{
					mContext.sendBroadcast(intent);
				}
			}
			
			dealloc();
		}
		
		@Override
		public void errorResult(IQWebService webService, int errorCode, String message)
		{
			// On error the listener gets server_time -1 and a null intent list.
			dealloc();
			
			if (listener != null)
			{
				listener.onComplete(message, -1, null);
			}
			
			listener = null;
		}
	};
}
