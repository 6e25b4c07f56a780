/*
 * Stores a driver's offer for an order in a SQLite table and moves it through Parcels, with the
 * schema chosen by AbstractApplication.isDriverProjectType. When that flag is true, the table,
 * fillCursor, getContentValues and both parcel methods all leave out the delivery-tracking fields
 * (started and continue values, the delivery timestamps, driver position, travelled distance);
 * otherwise all of them include those fields. Distance and duration use -1 to mean not set, both
 * in the constructor and in the table defaults, and the isSaving and isHas helpers test against
 * it. data_drive and driver_group are kept as JSON in the table, while order and inProcess travel
 * only in parcels.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.cytebex.AbstractApplication;
import com.cytebex.db.DAOEntityObject;

public class Offer extends DAOEntityObject {

	public int order_id;
	public int driver_id;
	public float tariff;
	public String status;
	public int create_date;
	public String type_tariff;

	public double delivery_distance;
	public double delivery_duration;

	public UserInfo data_drive;
	public boolean inProcess;
	public DriverGroup driver_group;

	public double saveDuration;
	public double saveDistance;

	public double started_delivery_duration;
	public double started_delivery_distance;
	public double continue_delivery_duration;

	public long accept_timestamp;
	public long start_delivery_timestamp;
	public long continue_delivery_timestamp;
	public long last_delivery_timestamp;

	public Double driverLatitude;
	public Double driverLongitude;
	public long travelled_distance;

	public Order order;

	private static final String TABLE_NAME = "offer";

	public Offer(){
		// -1 marks the four values as not set for isSavingDistanceAndDuration and
		// isHasDeliveryData, because 0 would count as a real value.
		this.saveDistance = this.saveDuration = this.delivery_distance = this.delivery_duration = -1;
	}

	public Offer(Parcel source) {
		super(source);
	}
	public Offer(SQLiteDatabase db) {
		super(db);
	}
	public Offer(Cursor cursor) {
		super(cursor);
	}

	@Override
	public void fillCursor(Cursor cursor){
		this.setId(cursor.getInt(cursor.getColumnIndex(getPrimaryKey())));
		this.driver_id = cursor.getInt(cursor.getColumnIndex("driver_id"));
		this.order_id = cursor.getInt(cursor.getColumnIndex("order_id"));
		this.tariff = cursor.getFloat(cursor.getColumnIndex("tariff"));
		this.status = cursor.getString(cursor.getColumnIndex("status"));
		this.create_date = cursor.getInt(cursor.getColumnIndex("create_date"));
		this.type_tariff = cursor.getString(cursor.getColumnIndex("type_tariff"));
		// These JSON columns are written by getContentValues through toJson, and a NULL column
		// gives a null object.
		this.data_drive = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("data_drive")), UserInfo.class);
		this.driver_group = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("driver_group")), DriverGroup.class);
		this.saveDistance = cursor.getDouble(cursor.getColumnIndex("saveDistance"));
		this.saveDuration = cursor.getDouble(cursor.getColumnIndex("saveDuration"));
		this.delivery_distance = cursor.getDouble(cursor.getColumnIndex("delivery_distance"));
		this.delivery_duration = cursor.getDouble(cursor.getColumnIndex("delivery_duration"));
		this.accept_timestamp = cursor.getLong(cursor.getColumnIndex("accept_timestamp"));

		// These columns exist only in the non-driver schema, so a driver build must not look them
		// up.
		if(!AbstractApplication.isDriverProjectType()){
			this.started_delivery_duration = cursor.getDouble(cursor.getColumnIndex("started_delivery_duration"));
			this.started_delivery_distance = cursor.getDouble(cursor.getColumnIndex("started_delivery_distance"));
			this.continue_delivery_duration = cursor.getDouble(cursor.getColumnIndex("continue_delivery_duration"));

			this.start_delivery_timestamp = cursor.getLong(cursor.getColumnIndex("start_delivery_timestamp"));
			this.continue_delivery_timestamp = cursor.getLong(cursor.getColumnIndex("continue_delivery_timestamp"));
			this.last_delivery_timestamp = cursor.getLong(cursor.getColumnIndex("last_delivery_timestamp"));

			// isNull keeps a missing position as null instead of 0.0, so a stored NULL is never
			// read back as the coordinates 0,0.
			this.driverLatitude = cursor.isNull(cursor.getColumnIndex("driverLatitude")) ? null : cursor.getDouble(cursor.getColumnIndex("driverLatitude"));
			this.driverLongitude = cursor.isNull(cursor.getColumnIndex("driverLongitude")) ? null : cursor.getDouble(cursor.getColumnIndex("driverLongitude"));
			this.travelled_distance = cursor.getLong(cursor.getColumnIndex("travelled_distance"));
		}
	}

	@Override
	public String getTableName(){
		return TABLE_NAME;
	}

	@Override
	public ContentValues getContentValues(){
		ContentValues c = new ContentValues();
		// The key is written only when it is positive, so an offer whose id is 0 or less is
		// written without an explicit _id.
		if(getId() > 0)c.put(getPrimaryKey(), this.getId());
		c.put("order_id", this.order_id);
		c.put("driver_id", this.driver_id);
		c.put("tariff", this.tariff);
		c.put("status", this.status);
		c.put("create_date", this.create_date);
		c.put("type_tariff", type_tariff);
		c.put("data_drive", toJson(data_drive));
		c.put("driver_group", toJson(driver_group));
		c.put("saveDistance", this.saveDistance);
		c.put("saveDuration", this.saveDuration);
		c.put("delivery_distance", this.delivery_distance);
		c.put("delivery_duration", this.delivery_duration);
		c.put("accept_timestamp", this.accept_timestamp);

		// This must use the same flag as createTable, because in a driver build these keys would
		// name columns that do not exist.
		if(!AbstractApplication.isDriverProjectType()) {
			c.put("started_delivery_duration", this.started_delivery_duration);
			c.put("started_delivery_distance", this.started_delivery_distance);
			c.put("continue_delivery_duration", this.continue_delivery_duration);

			c.put("start_delivery_timestamp", this.start_delivery_timestamp);
			c.put("continue_delivery_timestamp", this.continue_delivery_timestamp);
			c.put("last_delivery_timestamp", this.last_delivery_timestamp);

			// A null Double is stored as SQL NULL, which fillCursor turns back into null.
			c.put("driverLatitude", this.driverLatitude);
			c.put("driverLongitude", this.driverLongitude);

			c.put("travelled_distance", this.travelled_distance);
		}
		return c;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		super.writeToParcel(dest, flags);
		dest.writeInt(order_id);
		dest.writeInt(driver_id);
		dest.writeFloat(tariff);
		dest.writeString(status);
		dest.writeInt(create_date);
		// Unlike the table, the parcel carries inProcess, as the text true or false, and the
		// nested order.
		dest.writeParcelable(data_drive, 0);
		dest.writeString(Boolean.toString(inProcess));
		dest.writeString(type_tariff);

		dest.writeDouble(saveDistance);
		dest.writeDouble(saveDuration);
		dest.writeDouble(delivery_distance);
		dest.writeDouble(delivery_duration);

		dest.writeParcelable(this.driver_group, 0);
		dest.writeParcelable(this.order, 0);

		dest.writeLong(this.accept_timestamp);

		// The flag must give the same answer when the parcel is read, or the two sides disagree on
		// how many values follow.
		if(!AbstractApplication.isDriverProjectType()) {
			dest.writeDouble(this.started_delivery_duration);
			dest.writeDouble(this.started_delivery_distance);
			dest.writeDouble(this.continue_delivery_duration);

			dest.writeLong(this.start_delivery_timestamp);
			dest.writeLong(this.continue_delivery_timestamp);
			dest.writeLong(this.last_delivery_timestamp);

			// writeSerializable keeps a null coordinate as null, which readSerializable returns as
			// a null Double.
			dest.writeSerializable(this.driverLatitude);
			dest.writeSerializable(this.driverLongitude);

			dest.writeLong(this.travelled_distance);
		}
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.order_id = in.readInt();
		this.driver_id = in.readInt();
		this.tariff = in.readFloat();
		this.status = in.readString();
		this.create_date = in.readInt();
		this.data_drive = in.readParcelable(UserInfo.class.getClassLoader());
		// parseBoolean gives true only for the text true, ignoring case, and false for anything
		// else, including null.
		this.inProcess = Boolean.parseBoolean(in.readString());
		this.type_tariff = in.readString();

		this.saveDistance = in.readDouble();
		this.saveDuration = in.readDouble();

		this.delivery_distance = in.readDouble();
		this.delivery_duration = in.readDouble();

		this.driver_group = in.readParcelable(Offer.class.getClassLoader());
		this.order = in.readParcelable(Order.class.getClassLoader());

		this.accept_timestamp = in.readLong();
		if(!AbstractApplication.isDriverProjectType()) {
			this.started_delivery_duration = in.readDouble();
			this.started_delivery_distance = in.readDouble();
			this.continue_delivery_duration = in.readDouble();

			this.start_delivery_timestamp = in.readLong();
			this.continue_delivery_timestamp = in.readLong();
			this.last_delivery_timestamp = in.readLong();

			this.driverLatitude = (Double) in.readSerializable();
			this.driverLongitude = (Double) in.readSerializable();

			this.travelled_distance = in.readLong();
		}
	}



	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Offer createFromParcel(Parcel source) {
			return new Offer(source);
		}

		@Override
		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

	public boolean isFixTariff(){
		// The float is compared with exactly -1, so every other tariff counts as fixed, including
		// 0.
		return tariff!=-1;
	}

	public static void onCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Unlike Invoice, no rows are carried over, so every stored offer is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}

	private static void createTable(SQLiteDatabase db) {
		// The two schemas share their first fourteen columns, and the non-driver schema adds the
		// nine delivery-tracking columns that only non-driver builds read and write.
		if(AbstractApplication.isDriverProjectType()){
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "_id            int  NOT NULL PRIMARY KEY,"
					+ "order_id       int  NOT NULL,"
					+ "driver_id      int  NOT NULL,"
					+ "tariff         real,"
					+ "status         text,"
					+ "type_tariff    text,"
					+ "create_date    int,"
					+ "saveDistance   real default -1,"
					+ "saveDuration   real default -1,"
					+ "data_drive     text,"
					+ "driver_group   text,"
					+ "delivery_duration real default -1,"
					+ "delivery_distance real default -1,"
					+ "accept_timestamp integer"
					+ ")"
			);
		} else {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "_id            int  NOT NULL PRIMARY KEY,"
					+ "order_id       int  NOT NULL,"
					+ "driver_id      int  NOT NULL,"
					+ "tariff         real,"
					+ "status         text,"
					+ "type_tariff    text,"
					+ "create_date    int,"
					+ "saveDistance   real default -1,"
					+ "saveDuration   real default -1,"
					+ "data_drive     text,"
					+ "driver_group   text,"
					+ "delivery_duration real default -1,"
					+ "delivery_distance real default -1,"
					+ "accept_timestamp integer,"
					+ "started_delivery_duration real default -1,"
					+ "started_delivery_distance real default -1,"
					+ "continue_delivery_duration real default -1,"
					+ "start_delivery_timestamp integer default 0,"
					+ "continue_delivery_timestamp integer default 0,"
					+ "last_delivery_timestamp integer default 0,"
					+ "driverLatitude real default null,"
					+ "driverLongitude real default null,"
					+ "travelled_distance integer default 0"
					+ ")"
			);
		}
	}

	public boolean isSavingDistanceAndDuration(){
		// Both values must be set, and 0 counts as set: saveDuration 0 with saveDistance 12.5
		// returns true, while either value at -1 returns false.
		return saveDuration > -1 && saveDistance > -1;
	}

	public boolean isHasDeliveryData(){
		return delivery_duration > -1 && delivery_distance > -1;
	}

	public boolean isFirstReceiveDelivery(){
		// Zero, the field's initial value and the column default, means no delivery data has
		// arrived yet; setDeliveryParamsForCountdownTimer makes it non-zero.
		return last_delivery_timestamp == 0;
	}

	public void setDeliveryParamsForCountdownTimer(){
		// Both timestamps get the current time and the current delivery values are copied into the
		// started fields; afterwards isFirstReceiveDelivery returns false.
		this.last_delivery_timestamp = System.currentTimeMillis();
		this.start_delivery_timestamp = System.currentTimeMillis();
		this.started_delivery_duration = delivery_duration;
		this.started_delivery_distance = delivery_distance;
	}
}
