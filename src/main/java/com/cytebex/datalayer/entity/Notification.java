/*
 * Persists notifications in a SQLite table keyed by an autoincrement _id and indexed on
 * external_id, and carries them in Parcels after the superclass data. fillCursor reads rows by
 * column name, and getContentValues leaves out _id so the database assigns it on insert. The read
 * flag is kept as a 0/1 integer in the table and as a single byte in parcels. onUpgrade discards
 * every stored notification and rebuilds the table and its index.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.db.DAOEntityObject;

public class Notification extends DAOEntityObject {
	public static final String TABLE_NAME = "notification";

	public Notification() {
		super();
	}

	public Notification(Parcel source) {
		super(source);
	}

	public Notification(SQLiteDatabase db) {
		super(db);
	}

	public Notification(Cursor cursor) {
		super(cursor);
	}

	@Override
	public void fillCursor(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.external_id = cursor.getLong(cursor.getColumnIndex("external_id"));
		this.message = cursor.getString(cursor.getColumnIndex("message"));
		this.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		// Any non-zero value counts as read.
		this.is_notify_reading = (cursor.getInt(cursor.getColumnIndex("is_notify_reading")) > 0);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues c = new ContentValues();
		c.put("external_id", this.external_id);
		c.put("message", this.message);
		c.put("timestamp", this.timestamp);
		c.put("is_notify_reading", this.is_notify_reading ? 1 : 0);
		return c;
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Superclass data comes first, matching writeToParcel, and the four fields follow in the
		// same order they were written.
		super.readFromParcel(in);
		this.external_id = in.readLong();
		this.message = in.readString();
		this.timestamp = in.readLong();
		this.is_notify_reading = in.readByte() > 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.external_id);
		dest.writeString(this.message);
		dest.writeLong(this.timestamp);
		dest.writeByte((byte) (this.is_notify_reading ? 1 : 0));
	}

	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
		@Override
		public Notification createFromParcel(Parcel source) {
			return new Notification(source);
		}

		@Override
		public Notification[] newArray(int size) {
			return new Notification[size];
		}
	};

	public long external_id;
	public String message;
	public long timestamp;
	public boolean is_notify_reading;

	public static void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Notification.TABLE_NAME);
		try {
			// In SQLite, dropping a table also removes its indexes, so this statement normally
			// fails with no such index; catching SQLiteException lets createTable still run.
			db.execSQL("DROP INDEX notification_external_idx");
		} catch (SQLiteException ex) {
		}
		createTable(db);
	}

	private static void createTable(SQLiteDatabase db) {
		assert db != null;
		// Every column is NOT NULL, so an insert whose message is null fails the constraint.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id              INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "external_id        INTEGER NOT NULL,"
				+ "message            TEXT NOT NULL,"
				+ "timestamp          INTEGER NOT NULL,"
				+ "is_notify_reading  INTEGER NOT NULL DEFAULT 0" +
				")");
		// Indexes external_id so lookups by that column do not scan the whole table.
		db.execSQL("CREATE INDEX notification_external_idx ON " + TABLE_NAME + "(external_id)");
	}
}
