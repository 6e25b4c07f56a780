/*
 * Extends the order entity with distance, driver-count, arrival, saved-place, invoice and
 * finish-date fields, and carries them through three paths: Parcel, SQLite Cursor rows and
 * ContentValues. In each path the superclass part is handled first and this class's fields are
 * appended. The static onCreate, onUpgrade and createTable methods own the schema of the "orders"
 * table. That schema must keep the column names that fillCursor and getContentValues use.
 * no_created_but_open and invoice travel only through Parcel and never reach the database.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailOrder extends Order {

    public float all_distance;
    public int count_drivers;
    public float nearest_driver;
    public float time_arrived;
    public boolean saved_my_places;
    public boolean no_created_but_open;
    public Invoice invoice;
    public String finishedDate;

    public DetailOrder() {
        super();
    }

    public DetailOrder(SQLiteDatabase db) {
        super(db);
    }

    public DetailOrder(Cursor cursor) {
        super(cursor);
    }

    public DetailOrder(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public DetailOrder createFromParcel(Parcel in) {
            return new DetailOrder(in);
        }

        public DetailOrder[] newArray(int size) {
            return new DetailOrder[size];
        }
    };

    /**
     * Writes the superclass data first and then these fields in a fixed order, which
     * readFromParcel must follow exactly. Booleans go out as one byte, 1 or 0, and a null invoice
     * or finishedDate is encoded as null by the Parcel calls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(all_distance);
        dest.writeInt(count_drivers);
        dest.writeFloat(nearest_driver);
        dest.writeFloat(time_arrived);
        dest.writeByte((byte) (saved_my_places ? 1 : 0));
        dest.writeByte((byte) (no_created_but_open ? 1 : 0));
        dest.writeParcelable(invoice, flags);
        dest.writeString(finishedDate);

    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        all_distance = source.readFloat();
        count_drivers = source.readInt();
        nearest_driver = source.readFloat();
        time_arrived = source.readFloat();
        // Any positive byte reads as true, so the 1 written for true round-trips as true and the 0
        // written for false as false.
        saved_my_places = source.readByte() > 0;
        no_created_but_open = source.readByte() > 0;
        invoice = source.readParcelable(Invoice.class.getClassLoader());
        finishedDate = source.readString();
    }

    /**
     * Reads columns by name after the superclass has filled its part. inside_distance and
     * outside_distance are declared outside this class but are loaded here. no_created_but_open
     * and invoice are not read and keep whatever value they already had.
     */
    @Override
    public void fillCursor(Cursor cursor) {
        super.fillCursor(cursor);
        all_distance = cursor.getFloat(cursor.getColumnIndex("all_distance"));
        inside_distance = cursor.getFloat(cursor.getColumnIndex("inside_distance"));
        outside_distance = cursor.getFloat(cursor.getColumnIndex("outside_distance"));
        count_drivers = cursor.getInt(cursor.getColumnIndex("count_drivers"));
        nearest_driver = cursor.getFloat(cursor.getColumnIndex("nearest_driver"));
        time_arrived = cursor.getFloat(cursor.getColumnIndex("time_arrived"));
        // The column holds an int, so 0 maps to false and any positive value maps to true.
        saved_my_places = cursor.getInt(cursor.getColumnIndex("saved_my_places")) > 0;
        finishedDate = cursor.getString(cursor.getColumnIndex("finished_date"));
    }

    /**
     * Adds the same columns that fillCursor reads, so a row written from these values loads back
     * into an equal object for those fields.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();
        cv.put("all_distance", all_distance);
        cv.put("inside_distance", inside_distance);
        cv.put("outside_distance", outside_distance);
        cv.put("count_drivers", count_drivers);
        cv.put("nearest_driver", nearest_driver);
        cv.put("time_arrived", time_arrived);
        // The boolean is stored as an integer in SQLite, which fillCursor reads back with getInt.
        cv.put("saved_my_places", saved_my_places);
        cv.put("finished_date", finishedDate);
        return cv;
    }

    /**
     * Drops any existing orders table before creating it, because createTable uses IF NOT EXISTS
     * and would otherwise leave an old schema in place.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS orders");
        createTable(db);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // Upgrades from 11 or 12 up to at most 13 apply each step in turn and keep existing rows.
        // Any other pair drops the table and loses the stored orders.
        if (oldVersion >= 11 && oldVersion < newVersion && newVersion <= 13) {
            // For 11→13 both ALTER statements run, for 11→12 only this one runs, and for 12→13
            // only the promo_code one runs.
            if (oldVersion < 12) {
                db.execSQL("ALTER TABLE orders ADD COLUMN finished_date TEXT");
            }
            if (newVersion >= 13) {
                db.execSQL("ALTER TABLE orders ADD COLUMN promo_code TEXT");
            }
        } else {
            // Covers every other pair, such as 10→13, 13→14 or a newVersion that is not above
            // oldVersion.
            db.execSQL("DROP TABLE IF EXISTS orders");
            createTable(db);
        }

    }

    /**
     * Because of IF NOT EXISTS this call does nothing when the table already exists, so both
     * callers drop the table first. The column list already contains finished_date and promo_code,
     * matching what the ALTER path adds.
     */
    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "orders ("
                + "_id integer primary key,"
                + "where_from text NOT NULL,"
                + "where_to text,"
                + "waypoints text,"
                + "add_info text,"
                + "driver_id integer default 0,"
                + "tariff real default 0,"
                + "rec_tariff real default 0,"
                + "add_tariff real default 0,"
                + "add_info_cost real default 0,"
                + "idle_cost real default 0,"
                + "idle_time integer default 0,"
                + "type text,"
                + "create_date integer,"
                + "status varchar,"
                + "start_date int, "
                + "update_timestamp text,"
                + "notify_state text,"
                + "comment text,"
                + "client text,"
                + "promo_code text,"
                + "is_closing int,"
                + "is_dispatcher int,"
                + "pay_method text,"
                + "is_notify_card_pay_method int default 0,"
                + "is_rated int default 0,"
                + "accepting_timestamp int default 0,"
                + "all_distance real,"
                + "inside_distance real,"
                + "outside_distance real,"
                + "count_drivers int,"
                + "nearest_driver int,"
                + "time_arrived int,"
                + "saved_my_places int,"
                + "finished_date text" + ")");

    }

    /**
     * Returns the stored string unchanged, and no date formatting is applied.
     */
    public String getFinishedDateFormatted() {
        return finishedDate;
    }
}
