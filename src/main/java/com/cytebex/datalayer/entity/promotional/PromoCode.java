/*
 * Maps a promo code record between three forms: a row of the promo_codes SQLite table,
 * ContentValues for writing that row, and an Android Parcel. createTable, fillCursor and
 * getContentValues each declare the same fifteen column-name locals, so a column renamed in one of
 * them must be renamed in all three. writeToParcel and readFromParcel must keep one shared field
 * order. The schema hooks onCreate and onUpgrade both drop the table before recreating it, and the
 * public fields are the shared state that every path reads or fills.
 */
package com.cytebex.datalayer.entity.promotional;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.db.DAOEntityObject;

public class PromoCode extends DAOEntityObject
{
  /**
   * Lets Android rebuild PromoCode objects from a Parcel; createFromParcel goes through the Parcel
   * constructor, which hands the parcel to the superclass.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
  {
    public PromoCode createFromParcel( Parcel source ) { return new PromoCode(source); }
    public PromoCode[] newArray( int size )            { return new PromoCode[size]; }
  };

  public static final String TABLE_NAME = "promo_codes";

  /**
   * Stored in the promotional_id column, not in a column named promo_id.
   */
  public String  promo_id;
  public String  code;
  public String  icon;
  public String  header;
  public String  description;
  public String  type;
  public String  order_id;

  public String  register_date;
  public String  use_date;
  public String  start_date;
  public String  finish_date;

  /**
   * Boxed fields; fillCursor and readFromParcel assign them from primitive getters, so after
   * either one runs they are never null.
   */
  public Float   discount;
  public Integer circulation;

  public String  status;

  public Long    user_id;

  public PromoCode() {}
  public PromoCode( Parcel source )             { super(source); }
  public PromoCode( SQLiteDatabase db )         { super(db); }
  public PromoCode( Cursor cursor )             { super(cursor); }

  /**
   * Drops any existing promo_codes table and builds a fresh one, so stored rows are not kept.
   */
  public static void onCreate( SQLiteDatabase db )
  {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    createTable(db);
  }

  /**
   * Ignores oldVersion and newVersion: every upgrade discards all rows and recreates the table
   * with the current schema, exactly like onCreate.
   */
  public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
  {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    createTable(db);
  }

  /**
   * Builds the CREATE TABLE statement from a template whose %s slots are filled in argument order.
   */
  private static void createTable( SQLiteDatabase db )
  {
    final String columnCode = "code";
    final String columnIcon = "icon";
    final String columnHeader = "header";
    final String columnType = "type";
    final String columnDesc = "description";
    final String columnDiscount = "discount";
    final String columnCirculation = "circulation";
    final String columnStartDate = "start_date";
    final String columnFinishDate = "finish_date";
    final String columnRegisterDate = "register_date";
    final String columnPromoID = "promotional_id";
    final String columnUserID = "user_id";
    final String columnStatus = "status";
    final String columnUseDate = "use_date";
    final String columnOrderID = "order_id";

    // _id is the integer primary key; the other fifteen slots carry their SQL type in the
    // template, so slot six is float (discount), seven is int (circulation), eleven is integer
    // (user_id) and all others are text.
    String cmd = "CREATE TABLE IF NOT EXISTS %s (" +
                     "_id integer primary key," +
                     "%s text," +
                     "%s text," +
                     "%s text," +
                     "%s text," +
                     "%s text," +
                     "%s float," +
                     "%s int," +
                     "%s text," +
                     "%s text," +
                     "%s text," +
                     "%s integer," +
                     "%s text," +
                     "%s text," +
                     "%s text," +
                     "%s text)";

    // Argument order must line up with the typed slots above: moving columnDiscount away from the
    // sixth column slot would give it text affinity. The tenth column argument stores promo_id
    // under the name promotional_id.
    cmd = String.format(cmd, TABLE_NAME,
                        columnCode,
                        columnIcon,
                        columnHeader,
                        columnType,
                        columnDesc,
                        columnDiscount,
                        columnCirculation,
                        columnStartDate,
                        columnFinishDate,
                        columnPromoID,
                        columnUserID,
                        columnRegisterDate,
                        columnStatus,
                        columnUseDate,
                        columnOrderID);
    db.execSQL(cmd);
  }

  /**
   * Copies the current cursor row into the fields; the cursor must sit on a row holding every
   * column listed here, since each value is looked up by name with getColumnIndex.
   */
  public void fillCursor(Cursor cursor)
  {
    final String columnCode = "code";
    final String columnIcon = "icon";
    final String columnHeader = "header";
    final String columnType = "type";
    final String columnDesc = "description";
    final String columnDiscount = "discount";
    final String columnCirculation = "circulation";
    final String columnStartDate = "start_date";
    final String columnFinishDate = "finish_date";
    final String columnRegisterDate = "register_date";
    final String columnPromoID = "promotional_id";
    final String columnUserID = "user_id";
    final String columnStatus = "status";
    final String columnUseDate = "use_date";
    final String columnOrderID = "order_id";

    // The id column name comes from getPrimaryKey() in the superclass, not from the local names
    // above.
    id             = cursor.getLong(cursor.getColumnIndex(getPrimaryKey()));
    code           = cursor.getString(cursor.getColumnIndex(columnCode));
    icon           = cursor.getString(cursor.getColumnIndex(columnIcon));
    header         = cursor.getString(cursor.getColumnIndex(columnHeader));
    description    = cursor.getString(cursor.getColumnIndex(columnDesc));
    type           = cursor.getString(cursor.getColumnIndex(columnType));
    discount       = cursor.getFloat(cursor.getColumnIndex(columnDiscount));
    circulation    = cursor.getInt(cursor.getColumnIndex(columnCirculation));
    start_date     = cursor.getString(cursor.getColumnIndex(columnStartDate));
    finish_date    = cursor.getString(cursor.getColumnIndex(columnFinishDate));
    promo_id       = cursor.getString(cursor.getColumnIndex(columnPromoID));
    user_id        = cursor.getLong(cursor.getColumnIndex(columnUserID));
    register_date  = cursor.getString(cursor.getColumnIndex(columnRegisterDate));
    status         = cursor.getString(cursor.getColumnIndex(columnStatus));
    use_date       = cursor.getString(cursor.getColumnIndex(columnUseDate));
    order_id       = cursor.getString(cursor.getColumnIndex(columnOrderID));
  }

  public String getTableName()
  {
    return TABLE_NAME;
  }

  /**
   * Builds the values for an insert or update, keyed by the same column names createTable uses,
   * plus the primary key from getPrimaryKey() set to id.
   */
  public ContentValues getContentValues()
  {
    final String columnCode = "code";
    final String columnIcon = "icon";
    final String columnHeader = "header";
    final String columnType = "type";
    final String columnDesc = "description";
    final String columnDiscount = "discount";
    final String columnCirculation = "circulation";
    final String columnStartDate = "start_date";
    final String columnFinishDate = "finish_date";
    final String columnRegisterDate = "register_date";
    final String columnPromoID = "promotional_id";
    final String columnUserID = "user_id";
    final String columnStatus = "status";
    final String columnUseDate = "use_date";
    final String columnOrderID = "order_id";

    ContentValues contValues = new ContentValues();

    contValues.put(getPrimaryKey(),   id);
    contValues.put(columnCode,        code);
    contValues.put(columnIcon,        icon);
    contValues.put(columnHeader,      header);
    contValues.put(columnDesc,        description);
    contValues.put(columnType,        type);
    // put is overloaded per boxed type, so discount goes in as Float, circulation as Integer and
    // user_id as Long.
    contValues.put(columnDiscount,    discount);
    contValues.put(columnCirculation, circulation);
    contValues.put(columnStartDate,   start_date);
    contValues.put(columnFinishDate,  finish_date);
    contValues.put(columnPromoID,     promo_id);
    contValues.put(columnUserID,      user_id);
    contValues.put(columnRegisterDate, register_date);
    contValues.put(columnStatus,    status);
    contValues.put(columnUseDate,   use_date);
    contValues.put(columnOrderID,   order_id);

    return contValues;
  }

  /**
   * Writes the fields in a fixed order that readFromParcel reads back one for one; id goes first
   * and no superclass data is written here.
   */
  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeLong(id);
    dest.writeString(code);
    dest.writeString(icon);
    dest.writeString(header);
    dest.writeString(description);
    dest.writeString(type);
    // discount and circulation are unboxed here for the primitive Parcel writers.
    dest.writeFloat(discount);
    dest.writeInt(circulation);
    dest.writeString(start_date);
    dest.writeString(finish_date);
    dest.writeString(promo_id);
    dest.writeLong(user_id);
    dest.writeString(register_date);
    dest.writeString(status);
    dest.writeString(use_date);
    dest.writeString(order_id);
  }

  /**
   * Mirrors writeToParcel exactly: inserting, removing or reordering a field in only one of the
   * two methods shifts every later read onto the wrong bytes.
   */
  @Override
  protected void readFromParcel( Parcel source )
  {
    id            = source.readLong();
    code          = source.readString();
    icon          = source.readString();
    header        = source.readString();
    description   = source.readString();
    type          = source.readString();
    discount      = source.readFloat();
    circulation   = source.readInt();
    start_date    = source.readString();
    finish_date   = source.readString();
    promo_id      = source.readString();
    user_id       = source.readLong();
    register_date = source.readString();
    status        = source.readString();
    use_date      = source.readString();
    order_id      = source.readString();
  }
}
