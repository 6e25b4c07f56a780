/*
 * Runs an order sync on the IntentService worker by creating SyncStorage in synchronous mode, with
 * itself as listener. When the sync ends without an error message, it sets alarms for waiting
 * orders using the server time, and it schedules the sleep-order check alarm when any were set.
 */
package com.lanleza.taxi;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.AbstractActivity;
import com.lanleza.alarm.CheckSleepOrdersAlarm;

import java.util.List;

public class SyncStorageService extends IntentService implements SyncStorage.Listener
{
	public SyncStorageService()
	{
		super("SyncStorageService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d("SyncStorageService", "start service");
		
		// Synchronous mode is requested because IntentService stops itself once onHandleIntent
		// returns.
		new SyncStorage(this.getApplicationContext(), this, true);
	}
	
	@Override
	public void onComplete(String errorMessage, int server_time, List<Intent> orderListNotifyBroadcast)
	{
		Log.d("SyncStorageService", "complete sync with message: " + errorMessage);
		
		if (errorMessage == null)
		{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			
			boolean isAlarm = AbstractActivity.initAlarmsForAllSleepOrders(db, getApplicationContext(), server_time);
			
			if (isAlarm)
				CheckSleepOrdersAlarm.setAlarm(getApplicationContext());
			
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}
