/*
 * Records distance, duration and driver and client coordinates for one order, keyed by order_id.
 * The record is stored in a SQLite table whose schema createTable builds, and fillCursor and
 * getContentValues map the same column names between rows and fields. sendToBackEnd sends only
 * entries not yet marked sended through IQSendDeliveryDataCmd; on success it marks and saves each
 * one, so a later call skips it. The same fields also travel as a Parcelable, with reads and
 * writes in matching order.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.cytebex.datalayer.commands.drivers.IQSendDeliveryDataCmd;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.db.DAOEntityObject;

import java.util.ArrayList;
import java.util.List;

public class OrderDeliveryData extends DAOEntityObject {
    public long order_id; // id заказа
    public float delivery_distance;
    public float delivery_duration;
    public double driver_latitude; // широта водителя
    public double driver_longitude; // долгота водителя
    public double client_latitude; // широта клиента
    public double client_longitude; // долгота клиента
    public long timestamp;
    public boolean sended; // было ли отправлено на бек

    /**
     * This name is used by getTableName and by the DROP and CREATE statements below.
     */
    public static final String TABLE_NAME = "order_delivery_data";

    public OrderDeliveryData() {
        super();
    }

    public OrderDeliveryData(SQLiteDatabase db) {
        super(db);
    }

    public OrderDeliveryData(Parcel source) {
        super(source);
    }

    public OrderDeliveryData(Cursor cursor) {
        super(cursor);
    }

    /**
     * order_id is also the primary key column, so the table holds at most one row per order. getId
     * and setId read and write this same field.
     */
    @Override
    public String getPrimaryKey() {
        return "order_id";
    }

    @Override
    public void setId(long _id) {
        order_id = _id;
    }

    @Override
    public long getId() {
        return order_id;
    }

    /**
     * Column indexes are looked up by name, so the cursor must contain every column used here.
     * sended lives in an integer column, and any value above 0 reads back as true.
     */
    @Override
    public void fillCursor(Cursor cursor) {
        order_id = cursor.getLong(cursor.getColumnIndex(getPrimaryKey()));
        delivery_distance = cursor.getFloat(cursor.getColumnIndex("delivery_distance"));
        delivery_duration = cursor.getFloat(cursor.getColumnIndex("delivery_duration"));
        driver_latitude = cursor.getDouble(cursor.getColumnIndex("driver_latitude"));
        driver_longitude = cursor.getDouble(cursor.getColumnIndex("driver_longitude"));
        client_latitude = cursor.getDouble(cursor.getColumnIndex("client_latitude"));
        client_longitude = cursor.getDouble(cursor.getColumnIndex("client_longitude"));
        timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        sended = cursor.getInt(cursor.getColumnIndex("sended")) > 0;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Keys must match the column names in createTable. sended is put as a Boolean and is read back
     * in fillCursor with the > 0 test.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("order_id", order_id);
        contentValues.put("delivery_distance", delivery_distance);
        contentValues.put("delivery_duration", delivery_duration);
        contentValues.put("driver_latitude", driver_latitude);
        contentValues.put("driver_longitude", driver_longitude);
        contentValues.put("client_latitude", client_latitude);
        contentValues.put("client_longitude", client_longitude);
        contentValues.put("timestamp", timestamp);
        contentValues.put("sended", sended);
        return contentValues;
    }

    @SuppressWarnings("unchecked")
    public static Parcelable.Creator<OrderDeliveryData> CREATOR = new Parcelable.Creator<OrderDeliveryData>() {
        public OrderDeliveryData createFromParcel(Parcel source) {
            return new OrderDeliveryData(source);
        }

        public OrderDeliveryData[] newArray(int size) {
            return new OrderDeliveryData[size];
        }
    };

    /**
     * sended is written as a single byte, 1 or 0, and readFromParcel treats any positive byte as
     * true. The field order must stay identical to readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(order_id);
        dest.writeFloat(delivery_distance);
        dest.writeFloat(delivery_duration);
        dest.writeDouble(driver_latitude);
        dest.writeDouble(driver_longitude);
        dest.writeDouble(client_latitude);
        dest.writeDouble(client_longitude);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (sended ? 1 : 0));
    }

    @Override
    protected void readFromParcel(Parcel source) {
        order_id = source.readLong();
        delivery_distance = source.readFloat();
        delivery_duration = source.readFloat();
        driver_latitude = source.readDouble();
        driver_longitude = source.readDouble();
        client_latitude = source.readDouble();
        client_longitude = source.readDouble();
        timestamp = source.readLong();
        sended = source.readByte() > 0;
    }

    /**
     * Like onUpgrade, this drops the table before recreating it, so any stored rows are discarded.
     * The version arguments of onUpgrade are not used.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        createTable(db);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        createTable(db);
    }

    /**
     * Builds the CREATE TABLE statement, whose column names must stay in step with fillCursor and
     * getContentValues. IF NOT EXISTS would leave an existing table untouched, but both callers
     * shown drop it first.
     */
    private static void createTable(SQLiteDatabase db) {
        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append("CREATE TABLE IF NOT EXISTS ");
        statementBuilder.append(TABLE_NAME);
        statementBuilder.append(" (");
        statementBuilder.append("order_id integer primary key," +
                "delivery_distance real ," +
                "delivery_duration real ," +
                "driver_latitude real ," +
                "driver_longitude real ," +
                "client_latitude real ," +
                "client_longitude real ," +
                "timestamp integer," +
                "sended integer ");
        statementBuilder.append(")");

        db.execSQL(statementBuilder.toString());
    }


    /**
     * Отправка заполненных данных на бек
     * @param orderDeliveryDataList данные доставки заказов
     */
    public static void sendToBackEnd( final List<OrderDeliveryData> orderDeliveryDataList, Context context) {
        // Only entries with sended false are collected. An empty input, or one where every entry
        // is already sent, issues no request at all.
        final List<OrderDeliveryData> noSended = new ArrayList<>();
        for (OrderDeliveryData orderDeliveryData : orderDeliveryDataList) {
            if (!orderDeliveryData.sended)
                noSended.add(orderDeliveryData);
        }
        if (noSended.size() > 0) {
            IQSendDeliveryDataCmd iqSendDeliveryDataCmd = new IQSendDeliveryDataCmd(context);
            // The callback captures noSended rather than the whole input list, so only the entries
            // actually sent are flagged.
            iqSendDeliveryDataCmd.start(noSended, new IQWebServiceProtocol() {
                @Override
                public void successResult(IQWebService sender, EntityObject result) {
                    // Each sent entry is flagged and saved through saveWithAutoDatabase, which
                    // stores the flag and keeps it from being sent again by a later call.
                    for (OrderDeliveryData orderDeliveryData : noSended) {
                        orderDeliveryData.sended = true;
                        orderDeliveryData.saveWithAutoDatabase();
                    }
                }

                @Override
                public void errorResult(IQWebService sender, int errorCode, String error) {
                    // The error is only logged. No entry is marked, so all of them stay pending
                    // for the next call.
                    Log.w("DISTANCE_MATRIX_ERROR", error);
                }
            });
        }
    }


}
