/*
 * Stores one GPS fix taken during an order and moves it between android.location.Location, rows of
 * the order_location table, ContentValues, a Parcel and a JSONArray. Elapsed-realtime nanoseconds
 * exist only on API 17 and later, so every conversion checks the SDK level and skips that field
 * below it, leaving it 0. The parcel methods handle superclass data first, then the same fields in
 * one fixed order. onCreate and onUpgrade both drop and rebuild the table together with its
 * order_id index.
 */
package com.cytebex.datalayer.entity.taximeter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.db.DAOEntityObject;

import org.json.JSONArray;
import org.json.JSONException;

public class Location extends DAOEntityObject
{
  public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>()
  {
    @Override public Location createFromParcel( final Parcel source ) { return new Location(source); }
    @Override public Location[] newArray( final int size )            { return new Location[size]; }
  };

  public static final String TABLE_NAME = "order_location";

  public long   order_id;
  public long   time;
  /**
   * Stays 0 on devices below API 17, which also matches the column default.
   */
  public long   elapsed_real_time_nanos;
  public double latitude;
  public double longitude;
  public double altitude;
  public float  speed;
  public float  bearing;
  public float  accuracy;
  public String create_at;
  public String update_at;
  /**
   * Stored as an INTEGER column and read back with a cast to byte.
   */
  public byte   is_uploading;

  public Location() {}

  public Location( android.location.Location location ) { setValuesByNativeLocationObject(location); }
  public Location( Parcel parcel )                      { super(parcel); }
  public Location( Cursor cursor )                      { super(cursor);}

  /**
   * Copies the fix from a platform Location; order_id, the text timestamps and is_uploading are
   * left as they were, so the caller sets them.
   */
  public void setValuesByNativeLocationObject( android.location.Location location )
  {
    time      = location.getTime();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) elapsed_real_time_nanos = location.getElapsedRealtimeNanos();
    latitude  = location.getLatitude();
    longitude = location.getLongitude();
    altitude  = location.getAltitude();
    speed     = location.getSpeed();
    bearing   = location.getBearing();
    accuracy  = location.getAccuracy();
  }

  /**
   * Builds a platform Location under the given provider name from the stored values; id, order_id
   * and the text timestamps are not carried over.
   */
  public android.location.Location getNativeLocationObject( String provider )
  {
    android.location.Location location = new android.location.Location(provider);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAltitude(altitude);
    location.setSpeed(speed);
    location.setBearing(bearing);
    location.setAccuracy(accuracy);
    location.setTime(time);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) location.setElapsedRealtimeNanos(elapsed_real_time_nanos);
    return location;
  }

  /**
   * The cursor must sit on an order_location row; columns are looked up by name, and the id goes
   * through setId rather than a field.
   */
  @Override
  public void fillCursor( final Cursor cursor )
  {
    setId(cursor.getLong(cursor.getColumnIndex("_id")));
    order_id = cursor.getLong(cursor.getColumnIndex("order_id"));
    time = cursor.getLong(cursor.getColumnIndex("time"));
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) elapsed_real_time_nanos = cursor.getLong(cursor.getColumnIndex("elapsed_real_time_nanos"));
    latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
    longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
    altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
    speed = cursor.getFloat(cursor.getColumnIndex("speed"));
    bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
    accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
    create_at = cursor.getString(cursor.getColumnIndex("create_at"));
    update_at = cursor.getString(cursor.getColumnIndex("update_at"));
    // The INTEGER column is narrowed to a byte, so only values from -128 to 127 survive unchanged.
    is_uploading = (byte) cursor.getInt(cursor.getColumnIndex("is_uploading"));
  }

  @Override
  public ContentValues getContentValues()
  {
    final ContentValues contentValues = new ContentValues();
    // An id of 0 or less leaves _id out, so an insert lets AUTOINCREMENT assign a new one; a
    // positive id writes that exact row id.
    if(getId() > 0) contentValues.put("_id", getId());
    contentValues.put("order_id", order_id);
    contentValues.put("time",     time);
    // Below API 17 the column is left out and the table default of 0 fills it on insert.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) contentValues.put("elapsed_real_time_nanos", elapsed_real_time_nanos);
    contentValues.put("latitude", latitude);
    contentValues.put("longitude", longitude);
    contentValues.put("altitude", altitude);
    contentValues.put("speed", speed);
    contentValues.put("bearing", bearing);
    contentValues.put("accuracy", accuracy);
    contentValues.put("create_at", create_at);
    contentValues.put("update_at", update_at);
    contentValues.put("is_uploading",  is_uploading);
    return contentValues;
  }

  @Override
  public void writeToParcel( final Parcel dest, final int flags )
  {
    // Superclass data goes first, and readFromParcel calls its superclass counterpart first too,
    // so both sides stay aligned.
    super.writeToParcel(dest, flags);
    dest.writeLong(order_id);
    dest.writeLong(time);
    // Written only on API 17 and later; reading uses the same check, so a parcel must be read on
    // the same SDK level it was written on.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) dest.writeLong(elapsed_real_time_nanos);
    dest.writeDouble(latitude);
    dest.writeDouble(longitude);
    dest.writeDouble(altitude);
    dest.writeFloat(speed);
    dest.writeFloat(bearing);
    dest.writeFloat(accuracy);
    dest.writeString(create_at);
    dest.writeString(update_at);
    dest.writeByte(is_uploading);
  }

  @Override
  protected void readFromParcel( final Parcel source )
  {
    super.readFromParcel(source);
    order_id  = source.readLong();
    time      = source.readLong();
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) elapsed_real_time_nanos = source.readLong();
    latitude  = source.readDouble();
    longitude = source.readDouble();
    altitude  = source.readDouble();
    speed     = source.readFloat();
    bearing   = source.readFloat();
    accuracy  = source.readFloat();
    create_at = source.readString();
    update_at = source.readString();
    is_uploading = source.readByte();
  }

  @Override
  public String getTableName()
  {
    return TABLE_NAME;
  }

  /**
   * Drops and recreates the table, deleting any stored locations.
   */
  public static void onCreate( SQLiteDatabase db )
  {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    createTable(db);
  }

  /**
   * Ignores the version numbers: every upgrade discards all rows, same as onCreate.
   */
  public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
  {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    createTable(db);
  }

  /**
   * Both callers drop the table first. That matters because CREATE INDEX below has no IF NOT
   * EXISTS and would fail if the index still existed, while dropping a table in SQLite also drops
   * its indexes.
   */
  private static void createTable( SQLiteDatabase db )
  {
    assert db != null;
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                   + "_id             INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + "order_id        INTEGER DEFAULT NULL,"
                   + "time                               INTEGER NOT NULL DEFAULT 0,"
                   + "elapsed_real_time_nanos            INTEGER NOT NULL DEFAULT 0,"
                   + "latitude            REAL NOT NULL DEFAULT 0,"
                   + "longitude           REAL NOT NULL DEFAULT 0,"
                   + "altitude            REAL NOT NULL DEFAULT 0,"
                   + "speed               REAL NOT NULL DEFAULT 0,"
                   + "bearing             REAL NOT NULL DEFAULT 0,"
                   + "accuracy            REAL NOT NULL DEFAULT 0,"
                   + "is_uploading                    INTEGER NOT NULL DEFAULT 0,"
                   + "create_at TEXT,"
                   + "update_at TEXT)");

    // The index on order_id serves lookups of all points belonging to one order.
    db.execSQL("CREATE INDEX location_order_id_x ON " + TABLE_NAME + "(order_id)");
  }

  /**
   * Packs the point as a positional array: id, latitude, longitude, altitude, speed, bearing,
   * accuracy, time and, on API 17 and later, the nanos as a ninth element, so a reader must accept
   * either eight or nine entries.
   */
  public JSONArray getJSONArray() throws JSONException
  {
    final JSONArray jsonArray = new JSONArray();
    jsonArray.put(getId());
    jsonArray.put(latitude);
    jsonArray.put(longitude);
    jsonArray.put(altitude);
    jsonArray.put(speed);
    jsonArray.put(bearing);
    jsonArray.put(accuracy);
    jsonArray.put(time);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) jsonArray.put(elapsed_real_time_nanos);
    return jsonArray;
  }
}
