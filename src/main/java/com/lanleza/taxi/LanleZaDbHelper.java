/*
 * Names the app's SQLite database file and schema version, and hands table creation and upgrades
 * to the entity classes. Both onCreate and onUpgrade first run the base helper's own step and then
 * call the static hooks of the notification, order, delivery-data, session, location and offer
 * entities in a fixed order.
 */
package com.lanleza.taxi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cytebex.datalayer.entity.Notification;
import com.cytebex.datalayer.entity.Offer;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.OrderDeliveryData;
import com.cytebex.datalayer.entity.taximeter.Location;
import com.cytebex.datalayer.entity.taximeter.Session;
import com.cytebex.db.IQSQLiteHelperAbstract;

public class LanleZaDbHelper extends IQSQLiteHelperAbstract
{
	public static final String DB_NAME = "LanleZaDriver.sqlite";
	/**
	 * Raising this number makes the platform call onUpgrade on existing installs, with the stored
	 * version as oldVersion and this value as newVersion.
	 */
	public static final int DB_VERSION = 25;
	
	public LanleZaDbHelper(Context context)
	{
		super(context, DB_NAME, DB_VERSION);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
		/* Create data */
		Notification.onCreate(db);
		Order.onCreate(db);
		OrderDeliveryData.onCreate(db);
		Session.onCreate(db);
		Location.onCreate(db);
		Offer.onCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		super.onUpgrade(db, oldVersion, newVersion);
		
		Notification.onUpgrade(db, oldVersion, newVersion);
		Order.onUpgrade(db, oldVersion, newVersion);
		OrderDeliveryData.onUpgrade(db, oldVersion, newVersion);
		Session.onUpgrade(db, oldVersion, newVersion);
		Location.onUpgrade(db, oldVersion, newVersion);
		Offer.onCreate(db);
	}
}
