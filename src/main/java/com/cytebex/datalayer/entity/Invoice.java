/*
 * Maps a payment invoice between a SQLite row in the invoices table, a Parcel and user-facing
 * Russian text. fillCursor and getContentValues convert by column name and store the nested
 * instrument as Gson JSON text, while writeToParcel and readFromParcel carry the same fields in a
 * fixed order with the instrument as a nested Parcelable. The static onCreate and onUpgrade hooks
 * build the table, and onUpgrade reads existing rows first and reinserts them. The status string
 * drives detailMessage and the three failure checks, each of which pairs a status containing
 * failed with one bank_code value.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.cytebex.db.DAOEntityObject;
import com.cytebex.google.api.models.Country;

import java.util.ArrayList;
import java.util.List;

public class Invoice extends DAOEntityObject {
	/**
	 * Used by readParcelable to rebuild invoices, including the invoice nested inside a
	 * ListenOrder.
	 */
	public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
		@Override
		public Invoice createFromParcel(Parcel source) {
			return new Invoice(source);
		}

		@Override
		public Invoice[] newArray(int size) {
			return new Invoice[size];
		}
	};

	public static final String TABLE_NAME = "invoices";

	public Invoice() {

	}

	public Invoice(Parcel source) {
		super(source);
	}

	public Invoice(SQLiteDatabase db) {
		super(db);
	}

	public Invoice(Cursor cursor) {
		super(cursor);
	}

	public Invoice(Uri uri) {

	}

	@Override
	public void fillCursor(Cursor cursor){
		// Columns are looked up by name, so the column order in createTable does not have to match
		// this order.
		this.id = cursor.getLong(cursor.getColumnIndex(getPrimaryKey()));
		this.ref_id = cursor.getLong(cursor.getColumnIndex("ref_id"));
		this.type = cursor.getString(cursor.getColumnIndex("type"));
		this.status = cursor.getString(cursor.getColumnIndex("status"));
		this.message = cursor.getString(cursor.getColumnIndex("message"));
		this.amount = cursor.getInt(cursor.getColumnIndex("amount"));
		this.uid = cursor.getString(cursor.getColumnIndex("uid"));
		this.redirect_url = cursor.getString(cursor.getColumnIndex("redirect_url"));
		this.create_at = cursor.getString(cursor.getColumnIndex("create_at"));
		this.update_at = cursor.getString(cursor.getColumnIndex("update_at"));
        this.err_amt = cursor.getInt(cursor.getColumnIndex("err_amt"));
        // The instrument column holds the JSON written by getContentValues and is parsed back into
        // an Instrument here.
        this.instrument = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("instrument")), Instrument.class);
		this.bank_code = cursor.getInt(cursor.getColumnIndex("bank_code"));
	}

	@Override
	public String getTableName(){
		return TABLE_NAME;
	}

	@Override
	public ContentValues getContentValues(){
		ContentValues c = new ContentValues();
		// The primary key is always included, so a reinserted row keeps this object's id instead
		// of getting a new one from SQLite.
		c.put(getPrimaryKey(), this.id);
		c.put("ref_id", this.ref_id);
		c.put("type", this.type);
		c.put("status", this.status);
		c.put("message", this.message);
		c.put("amount", this.amount);
		c.put("uid", this.uid);
		c.put("redirect_url", this.redirect_url);
		c.put("create_at", this.create_at);
		c.put("update_at", this.update_at);
        c.put("err_amt", this.err_amt);
        c.put("instrument", new Gson().toJson(this.instrument));
        c.put("bank_code", this.bank_code);
		return c;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// The write order here must match readFromParcel exactly, so a new field has to go in at
		// the same position in both methods.
		dest.writeLong(id);
		dest.writeLong(ref_id);
		dest.writeString(type);
		dest.writeString(status);
		dest.writeString(message);
		dest.writeInt(amount);
		dest.writeString(uid);
		dest.writeString(redirect_url);
		dest.writeString(create_at);
		dest.writeString(update_at);
        dest.writeInt(err_amt);
        dest.writeParcelable(instrument, flags);
		dest.writeInt(bank_code);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		this.id = in.readLong();
		this.ref_id = in.readLong();
		this.type = in.readString();
		this.status = in.readString();
        this.message = in.readString();
		this.amount = in.readInt();
		this.uid = in.readString();
		this.redirect_url = in.readString();
		this.create_at = in.readString();
		this.update_at = in.readString();
        this.err_amt = in.readInt();
        // The Instrument class loader lets the Parcel find the class recorded by writeParcelable
        // and rebuild it.
        this.instrument = in.readParcelable(Instrument.class.getClassLoader());
		this.bank_code = in.readInt();
	}

	public static void onCreate(SQLiteDatabase db) {
		// Dropping first discards any existing invoices and rebuilds the table with the current
		// columns.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		List<Invoice> list = new ArrayList<Invoice>();
		// Rows are read with the current fillCursor before the drop; if that read throws, the list
		// stays empty and the table is recreated with no rows.
		try {
			list = fetchAll(Invoice.class, db);
		} catch (Exception ex) {
		}
		db.execSQL("DROP TABLE IF EXISTS " + Invoice.TABLE_NAME);
		createTable(db);
		// Reinserting through getContentValues writes the saved rows in the new schema, and they
		// keep their ids because the key is part of the values.
		if (list.size() > 0) {
			Invoice[] pushToDB = new Invoice[list.size()];
			list.toArray(pushToDB);
			Invoice.insertAll(Invoice.class, db, pushToDB);
		}
	}

	private static void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (");
		sql.append("_id integer primary key");
		sql.append(",ref_id integer");
		sql.append(",amount text");
		sql.append(",type text");
		sql.append(",status text");
		sql.append(",message text");
		sql.append(",uid text");
		sql.append(",redirect_url text");
		sql.append(",create_at text");
		sql.append(",update_at text");
		sql.append(",err_amt int");
		sql.append(",bank_code int");
		sql.append(",instrument text");
		sql.append(")");

		db.execSQL(sql.toString());
	}

	public CharSequence formatAmount(Context c){
		// amount is in minor units, so dividing by 100 gives the major value, e.g. 12345 becomes
		// 123.45, which is formatted for the country kept in shared preferences.
		return Country.getCountryBySharedPref(c).formatPrice(this.amount/100f) ;
	}

    public String detailMessage(Context c){
        // Checks run in order: incomplete, then successful, then every other status as a failure.
        // status must be non-null or contains throws. In the failure text a pending status
        // replaces the server message with a generic retry prompt, so message is shown only for
        // other statuses.
        if(status.contains("incomplete"))return "Для совершения оплаты, необходимо пройти 3D-Secure аутентификацию";
		if(status.contains("successful")) return String.format("Платёж на сумму в %s принят. (Статус транзакции : %s)", formatAmount(c), status);
        return String.format("Платёж на сумму в %s завершился с ошибкой: %s. (Статус транзакции : %s)", formatAmount(c), status.contains("pending")?"Что-то пошло не так, повторите попытку еще раз":message, status);
    }

    /**
     * Matched by substring rather than by equality, so any status containing successful counts as
     * a success in detailMessage.
     */
    public String status;

    public long ref_id;

    public String type;

    public String message;

    public int amount;

    public String uid;

    public String redirect_url;

    public String create_at;

    public String update_at;

    /**
     * Сумма которую нужно внести на счет, чтобы погасить долг // (в копейках)
     */
    public int err_amt;
    public Instrument instrument;

	public int bank_code;

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Необходима 3DS аутентификация
	 */
	public boolean isNeedAdditionalAuth(){
		// Both conditions must hold, so a bank_code of 100 on an invoice whose status does not
		// contain failed returns false.
		return status.contains("failed") && bank_code == 100;
	}

	/**
	 * Неправильный тип банковской карты
	 */
	public boolean isIncorrectPayInstrumentType(){
		return status.contains("failed") && bank_code == 119;
	}

	/**
	 * Неправильный CVV код
	 */
	public boolean isIncorrectPayInstrumentCvv(){
		return status.contains("failed") && bank_code == 197;
	}
}
