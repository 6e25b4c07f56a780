/*
 * Requests the order count from the server through the inherited long-task machinery under the
 * action "get-count-orders", with a repeat delay of 60000 set at construction. The response is
 * parsed as CountOrders, and the count is handed to an ITaskGetCountOrders listener on the UI
 * thread.
 */
package com.cytebex.datalayer.task;

import android.content.Context;

import com.cytebex.datalayer.entity.CountOrders;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.longtask.base.LongTaskAbstract;
import com.cytebex.datalayer.longtask.base.OnListenerParser;

/**
 * запрос на получение информации о количестве загруженых заказов 
 *
 */
public class TaskGetCountOrders extends LongTaskAbstract {

	public interface ITaskGetCountOrders extends OnListenerParser {
		public void notifyCountOrders(TaskGetCountOrders task, int count);
	}

	public TaskGetCountOrders(Context context) {
		super(context);
		this.setRepeatDelay(60000);
	}

	/** смотреть {@link ITaskGetCountOrders} */
	@Override
	public ITaskGetCountOrders getOnListenerParser() {
		// Returns the registered listener only when it implements ITaskGetCountOrders and null
		// otherwise, so every caller must check for null.
		return (super.getOnListenerParser() instanceof ITaskGetCountOrders) ? (ITaskGetCountOrders) super
				.getOnListenerParser() : null;
	}

	@Override
	protected void successReceivingData(EntityObject entityObject) {
		// The cast holds because getResponseClass always names CountOrders.
		final CountOrders countOrders = (CountOrders) entityObject;

		runCodeInUIThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					// The check and the call both run while holding the inherited listenerLock,
					// and the getter is called again inside it.
					synchronized (listenerLock) {
						if (getOnListenerParser() != null) {
							getOnListenerParser().notifyCountOrders(
									TaskGetCountOrders.this,
									countOrders.count);
						}
					}
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void preInitRequestParams() {
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return CountOrders.class;
	}

	/**
	 * запускает задание
	 */
	public void startTask(ITaskGetCountOrders onListenerParser) {
		super.startTask(onListenerParser);
	}

	@Override
	protected String getAction() {
		return "get-count-orders";
	}

}
