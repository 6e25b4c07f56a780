/*
 * Stores the notification mode used while parsing orders in a named preferences file opened in
 * multi-process mode, so that other processes reading it pick up written values.
 */
package com.lanleza.taxi;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedOrderParsingState
{
	final static int ACCESS_LVL = Context.MODE_MULTI_PROCESS;
	final static String NAME_SHARED_PREF = "STATE_PARSING_ORDERS";
	
	protected SharedPreferences settings;
	protected SharedPreferences.Editor editor;
	
	protected Context context;
	
	public SharedOrderParsingState(Context context)
	{
		this.settings = context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
		this.editor = this.settings.edit();
		
		this.context = context;
	}
	
	public OrderParsingService.NotifyStatus getNotifyStatus()
	{
		OrderParsingService.NotifyStatus result = OrderParsingService.NotifyStatus.NOTIFY_IN_BAR;
		try
		{
			// A stored name that is not an enum constant makes valueOf throw; the catch then keeps
			// NOTIFY_IN_BAR, which is also used when nothing is stored.
			result = OrderParsingService.NotifyStatus.valueOf(this.settings.getString("NOTIFY_STATUS", OrderParsingService.NotifyStatus.NOTIFY_IN_BAR.toString()));
		}
		catch (Exception e)
		{
			// unknown stored value: keep the default
		}
		
		return result;
	}
	
	public void setNotifyStatus(OrderParsingService.NotifyStatus newNotifyStatus)
	{
		this.editor.putString("NOTIFY_STATUS", newNotifyStatus.toString());
		// commit writes synchronously, so the caller waits until the value is saved.
		this.editor.commit();
	}
	
}
