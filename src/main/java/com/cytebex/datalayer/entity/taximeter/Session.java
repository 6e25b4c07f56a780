/*
 * Keeps the taximeter's running record for one order. It holds the ride phase, distances in meters
 * and durations in seconds (split by inside or outside the city and by normal or slow moving),
 * standing time, and markers for arrival and automatic phase changes. It is stored as one row of
 * the session table keyed by order_id, and it crosses processes as a Parcelable whose read and
 * write sequences must match. Readings come in through the add*ByTaximeterState methods.
 * calculateTotalPriceByDriverGroup prices a converted snapshot and stores the result in
 * total_price, which getTotalPrice and the fractional formatters then read. dumpIfNotDumped
 * records a baseline so that the WithoutDump getters report only what accrued after it.
 */
package com.cytebex.datalayer.entity.taximeter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cytebex.datalayer.entity.DriverGroup;
import com.cytebex.datalayer.entity.Order;
import com.cytebex.datalayer.entity.TaxometerConfig;
import com.cytebex.datalayer.entity.promotional.PromoCodeInfo;
import com.cytebex.db.DAOEntityObject;
import com.cytebex.db.DatabaseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Session contains info about moving clients.
 */
public class Session extends DAOEntityObject {
    private static final int INCLUDE_FREE_DISTANCE_IF_DRIVER_NOT_ARRIVED = 2;

    /**
     * Negative sentinels kept in from_driver_to_where_from_distance so they cannot be mistaken for
     * a real distance; -1 is both the constructor default and the column default.
     */
    public static final short FROM_DRIVER_TO_WHERE_FROM_NO_STARTING_STATE = -1;
    public static final short FROM_DRIVER_TO_WHERE_FROM_REPEAT_AFTER_ERROR_STATE = -2;
    public static final short FROM_DRIVER_TO_WHERE_FROM_FINISHED_AFTER_MAX_ERROR = -3;

    public static final double MAX_LESS_THAN_TOTAL_PRICE = 0.5;
    public static final double MAX_ABOVE_THAN_TOTAL_PRICE = 0.5;

    /**
     * Stored by ordinal in the database and the parcel, and serialized as "0" to "3" through
     * SerializedName, so reordering or inserting constants changes how saved sessions are read
     * back.
     */
    public enum TaximeterState {
        @SerializedName("0")
        MOVING_TO_CLIENT,
        @SerializedName("1")
        WAITING_CLIENT,
        @SerializedName("2")
        IN_WAY,
        @SerializedName("3")
        DONE
    }

    public boolean isMovingToClient() {
        return state == TaximeterState.MOVING_TO_CLIENT;
    }

    public boolean isWaitingClient() {
        return state == TaximeterState.WAITING_CLIENT;
    }

    /**
     * True in both phases before the ride starts, that is, while driving to the pickup and while
     * standing at it.
     */
    public boolean isMovingToClientOrWaiting() {
        return state == TaximeterState.MOVING_TO_CLIENT || state == TaximeterState.WAITING_CLIENT;
    }

    public boolean isInWay() {
        return state == TaximeterState.IN_WAY;
    }

    public boolean isDone() {
        return state == TaximeterState.DONE;
    }

    /**
     * A fetch is still needed only while the distance holds -1 or -2; -3 or any real distance
     * stops further fetching.
     */
    public boolean isNeedFetchingDistanceFromWhereFromToDriver() {
        return from_driver_to_where_from_distance == Session.FROM_DRIVER_TO_WHERE_FROM_NO_STARTING_STATE ||
                from_driver_to_where_from_distance == Session.FROM_DRIVER_TO_WHERE_FROM_REPEAT_AFTER_ERROR_STATE;
    }

    @SerializedName("state")
    public TaximeterState state; //current state
    public double total_price;
    public double distance_inside; //inside city distance in meters
    public double distance_outside; //outside city distance in meters
    public double distance_supply; //delivery distance in meters
    public int duration_inside; //inside city duration in seconds (when moving inside)
    public int duration_outside; //outside city duration in seconds (when moving outside)
    public double distance_slowly_inside; //inside city distance in meters with slow moving
    public double distance_slowly_outside; //outside city distance in meters with slow moving
    public int duration_slowly_inside; //inside city duration in seconds (when moving slowly inside)
    public int duration_slowly_outside; //outside city duration in seconds (when moving slowly outside)
    /**
     * Counted in seconds over the whole session, across every phase; the pricing uses it after it
     * has been converted to minutes.
     */
    public int duration_stand; //all duration stop(off) moving in seconds
    public int duration_stand_before_moving; //stand duration in waiting state
    /**
     * Not read from or written to the session table or the parcel, so its value lives only in
     * memory; reset() clears it.
     */
    public int duration_stand_free;

    public int start_mock_location; // 1 - flag if mock location detected at start order, 0 (default) otherwise
    public boolean notify_arrive_button_pressed;
    /**
     * -1 means no arrival point has been recorded yet; getStartRouteIndex then falls back to 0.
     */
    public int arrived_location_index;
    public int auto_changed_to_waiting_client_location_index;
    public int auto_changed_to_in_way_location_index;
    public long arrived_timestamp;
    public long auto_changed_to_waiting_client_timestamp;
    public int did_over_fix_tariff_cost;
    public int did_move_order_to_done_status;
    /**
     * Holds either a measured distance or one of the FROM_DRIVER_TO_WHERE_FROM sentinel values,
     * which isNeedFetchingDistanceFromWhereFromToDriver tells apart.
     */
    public double from_driver_to_where_from_distance;
    /**
     * Carried through the parcel but has no column in the session table, so it starts again at 0
     * whenever a session is loaded from the database.
     */
    public int distance_fetching_attempt_with_has_internet_connection;
    /**
     * Baseline copies set by dumpIfNotDumped; the WithoutDump getters subtract them from the live
     * counters.
     */
    public double dump_distance_inside; //when dump duration: inside city distance in meters
    public double dump_distance_slowly_inside; //when dump duration: inside city distance in meters with slow moving
    public double dump_distance_outside; //when dump duration: outside city distance in meters
    public double dump_distance_slowly_outside; //when dump duration: outside city distance in meters with slow moving
    public int dump_duration_stand; //when dump duration: stop(off) moving in seconds
    public boolean dumped_flag; // flag that shows if session data was dumped.
    /**
     * Order ID. Required
     */
    public long order_id;
    public String create_at;
    public String update_at;

    /**
     * The entity id and the table's primary key are the same value, so setting the id also rebinds
     * the session to another order.
     */
    @Override
    public void setId(long _id) {
        order_id = _id;
    }

    @Override
    public long getId() {
        return order_id;
    }

    @Override
    public String getPrimaryKey() {
        return "order_id";
    }

    /**
     * The -1 defaults set here mirror the column defaults in createTable, so a new object and a
     * newly inserted row agree on what "not recorded" means.
     */
    public Session() {
        state = TaximeterState.MOVING_TO_CLIENT;
        total_price = 0;
        distance_inside = 0;
        distance_outside = 0;
        duration_inside = 0;
        duration_outside = 0;
        distance_supply = 0;
        distance_slowly_inside = 0;
        distance_slowly_outside = 0;
        duration_slowly_inside = 0;
        duration_slowly_outside = 0;
        duration_stand = 0;
        duration_stand_before_moving = 0;
        duration_stand_free = 0;
        start_mock_location = 0;
        notify_arrive_button_pressed = false;
        arrived_location_index = -1;
        auto_changed_to_waiting_client_location_index = -1;
        auto_changed_to_in_way_location_index = -1;
        arrived_timestamp = 0;
        auto_changed_to_waiting_client_timestamp = 0;
        did_over_fix_tariff_cost = 0;
        did_move_order_to_done_status = 0;
        from_driver_to_where_from_distance = FROM_DRIVER_TO_WHERE_FROM_NO_STARTING_STATE;
        distance_fetching_attempt_with_has_internet_connection = 0;
        dump_distance_inside = 0;
        dump_distance_slowly_inside = 0;
        dump_distance_outside = 0;
        dump_distance_slowly_outside = 0;
        dump_duration_stand = 0;
        dumped_flag = false;
    }

    /**
     * Runs the default constructor first, so only the phase differs from a fresh session.
     */
    public Session(TaximeterState withStartingState) {
        this();
        state = withStartingState;
    }

    /**
     * Used by CREATOR; the field order readFromParcel expects is the one writeToParcel produces.
     */
    public Session(Parcel in) {
        super(in);
    }

    public Session(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void fillCursor(Cursor c) {
        // Each getColumnIndex lookup depends on the column names in createTable; renaming a column
        // there without changing it here breaks loading.
        order_id = c.getLong(c.getColumnIndex("order_id"));
        total_price = c.getDouble(c.getColumnIndex("total_price"));
        distance_inside = c.getDouble(c.getColumnIndex("distance_inside"));
        distance_outside = c.getDouble(c.getColumnIndex("distance_outside"));
        distance_slowly_inside = c.getDouble(c.getColumnIndex("distance_slowly_inside"));
        distance_slowly_outside = c.getDouble(c.getColumnIndex("distance_slowly_outside"));
        distance_supply = c.getDouble(c.getColumnIndex("distance_supply"));
        duration_inside = c.getInt(c.getColumnIndex("duration_inside"));
        duration_outside = c.getInt(c.getColumnIndex("duration_outside"));
        duration_slowly_inside = c.getInt(c.getColumnIndex("duration_slowly_inside"));
        duration_slowly_outside = c.getInt(c.getColumnIndex("duration_slowly_outside"));
        duration_stand = c.getInt(c.getColumnIndex("duration_stand"));
        duration_stand_before_moving = c.getInt(c.getColumnIndex("duration_stand_before_moving"));
        create_at = c.getString(c.getColumnIndex("create_at"));
        update_at = c.getString(c.getColumnIndex("update_at"));
        // Rebuilds the phase from its stored ordinal; a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException instead of falling back to a default.
        state = TaximeterState.values()[c.getInt(c.getColumnIndex("state"))];
        start_mock_location = c.getInt(c.getColumnIndex("start_mock_location"));
        // Booleans are stored as integers, so any positive value reads back as true.
        notify_arrive_button_pressed = c.getInt(c.getColumnIndex("notify_arrive_button_pressed")) > 0;
        arrived_location_index = c.getInt(c.getColumnIndex("arrived_location_index"));
        auto_changed_to_waiting_client_location_index = c.getInt(c.getColumnIndex("auto_changed_to_waiting_client_location_index"));
        auto_changed_to_in_way_location_index = c.getInt(c.getColumnIndex("auto_changed_to_in_way_location_index"));
        arrived_timestamp = c.getLong(c.getColumnIndex("arrived_timestamp"));
        auto_changed_to_waiting_client_timestamp = c.getLong(c.getColumnIndex("auto_changed_to_waiting_client_timestamp"));
        did_over_fix_tariff_cost = c.getInt(c.getColumnIndex("did_over_fix_tariff_cost"));
        did_move_order_to_done_status = c.getInt(c.getColumnIndex("did_move_order_to_done_status"));
        from_driver_to_where_from_distance = c.getDouble(c.getColumnIndex("from_driver_to_where_from_distance"));

        dump_distance_inside = c.getDouble(c.getColumnIndex("dump_distance_inside"));
        dump_distance_slowly_inside = c.getDouble(c.getColumnIndex("dump_distance_slowly_inside"));
        dump_distance_outside = c.getDouble(c.getColumnIndex("dump_distance_outside"));
        dump_distance_slowly_outside = c.getDouble(c.getColumnIndex("dump_distance_slowly_outside"));
        dump_duration_stand = c.getInt(c.getColumnIndex("dump_duration_stand"));
        dumped_flag = c.getInt(c.getColumnIndex("dumped_flag")) > 0;
    }

    @Override
    public String getTableName() {
        return "session";
    }

    @Override
    public ContentValues getContentValues() {
        final ContentValues c = new ContentValues();
        c.put("order_id", order_id);
        c.put("total_price", total_price);
        c.put("distance_inside", distance_inside);
        c.put("distance_outside", distance_outside);
        c.put("distance_slowly_inside", distance_slowly_inside);
        c.put("distance_slowly_outside", distance_slowly_outside);
        c.put("distance_supply", distance_supply);
        c.put("duration_inside", duration_inside);
        c.put("duration_outside", duration_outside);
        c.put("duration_slowly_inside", duration_slowly_inside);
        c.put("duration_slowly_outside", duration_slowly_outside);
        c.put("duration_stand", duration_stand);
        c.put("duration_stand_before_moving", duration_stand_before_moving);
        c.put("create_at", create_at);
        c.put("update_at", update_at);
        // Written as an ordinal to match the values() lookup in fillCursor.
        c.put("state", state.ordinal());
        c.put("start_mock_location", start_mock_location);
        c.put("notify_arrive_button_pressed", notify_arrive_button_pressed);
        c.put("arrived_location_index", arrived_location_index);
        c.put("auto_changed_to_waiting_client_location_index", auto_changed_to_waiting_client_location_index);
        c.put("auto_changed_to_in_way_location_index", auto_changed_to_in_way_location_index);
        c.put("arrived_timestamp", arrived_timestamp);
        c.put("auto_changed_to_waiting_client_timestamp", auto_changed_to_waiting_client_timestamp);
        c.put("did_over_fix_tariff_cost", did_over_fix_tariff_cost);
        c.put("did_move_order_to_done_status", did_move_order_to_done_status);
        c.put("from_driver_to_where_from_distance", from_driver_to_where_from_distance);
        c.put("dump_distance_inside", dump_distance_inside);
        c.put("dump_distance_slowly_inside", dump_distance_slowly_inside);
        c.put("dump_distance_outside", dump_distance_outside);
        c.put("dump_distance_slowly_outside", dump_distance_slowly_outside);
        c.put("dump_duration_stand", dump_duration_stand);
        // Written explicitly as 1 or 0 so that the > 0 test in fillCursor reads it back correctly.
        c.put("dumped_flag", dumped_flag ? 1 : 0);
        return c;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel in) {
        order_id = in.readLong();
        total_price = in.readDouble();
        distance_inside = in.readDouble();
        distance_outside = in.readDouble();
        distance_slowly_inside = in.readDouble();
        distance_slowly_outside = in.readDouble();
        distance_supply = in.readDouble();
        duration_inside = in.readInt();
        duration_outside = in.readInt();
        duration_slowly_inside = in.readInt();
        duration_slowly_outside = in.readInt();
        duration_stand = in.readInt();
        duration_stand_before_moving = in.readInt();
        create_at = in.readString();
        update_at = in.readString();
        // The ordinal written by writeToParcel is turned back into the enum here.
        state = TaximeterState.values()[in.readInt()];
        start_mock_location = in.readInt();
        // Booleans travel as single bytes, where 1 is true and 0 is false.
        notify_arrive_button_pressed = in.readByte() > 0;
        arrived_location_index = in.readInt();
        auto_changed_to_waiting_client_location_index = in.readInt();
        auto_changed_to_in_way_location_index = in.readInt();
        arrived_timestamp = in.readLong();
        auto_changed_to_waiting_client_timestamp = in.readLong();
        did_over_fix_tariff_cost = in.readInt();
        did_move_order_to_done_status = in.readInt();
        from_driver_to_where_from_distance = in.readDouble();
        distance_fetching_attempt_with_has_internet_connection = in.readInt();
        dump_distance_inside = in.readDouble();
        dump_distance_slowly_inside = in.readDouble();
        dump_distance_outside = in.readDouble();
        dump_distance_slowly_outside = in.readDouble();
        dump_duration_stand = in.readInt();
        dumped_flag = in.readByte() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(order_id);
        dest.writeDouble(total_price);
        dest.writeDouble(distance_inside);
        dest.writeDouble(distance_outside);
        dest.writeDouble(distance_slowly_inside);
        dest.writeDouble(distance_slowly_outside);
        dest.writeDouble(distance_supply);
        dest.writeInt(duration_inside);
        dest.writeInt(duration_outside);
        dest.writeInt(duration_slowly_inside);
        dest.writeInt(duration_slowly_outside);
        dest.writeInt(duration_stand);
        dest.writeInt(duration_stand_before_moving);
        dest.writeString(create_at);
        dest.writeString(update_at);
        dest.writeInt(state.ordinal());
        dest.writeInt(start_mock_location);
        dest.writeByte((byte) (notify_arrive_button_pressed ? 1 : 0));
        dest.writeInt(arrived_location_index);
        dest.writeInt(auto_changed_to_waiting_client_location_index);
        dest.writeInt(auto_changed_to_in_way_location_index);
        dest.writeLong(arrived_timestamp);
        dest.writeLong(auto_changed_to_waiting_client_timestamp);
        dest.writeInt(did_over_fix_tariff_cost);
        dest.writeInt(did_move_order_to_done_status);
        dest.writeDouble(from_driver_to_where_from_distance);
        dest.writeInt(distance_fetching_attempt_with_has_internet_connection);
        dest.writeDouble(dump_distance_inside);
        dest.writeDouble(dump_distance_slowly_inside);
        dest.writeDouble(dump_distance_outside);
        dest.writeDouble(dump_distance_slowly_outside);
        dest.writeInt(dump_duration_stand);
        dest.writeByte((byte) (dumped_flag ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract; it rebuilds each instance through the Parcel
     * constructor.
     */
    public final static Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Must stay equal to the name returned by getTableName, because the static schema methods use
     * this constant and the instance methods use that one.
     */
    public static final String TABLE_NAME = "session";

    public static void onCreate(SQLiteDatabase db) {
        // Dropping before creating means creation always starts from an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not looked at: every upgrade drops the table and rebuilds it
        // from createTable, so stored sessions are not carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    private static void createTable(SQLiteDatabase db) {
        assert db != null;
        // The state default of 0 is the ordinal of MOVING_TO_CLIENT, and the -1 defaults match the
        // constructor's "not recorded" values.
        final String createQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "order_id       INTEGER PRIMARY KEY NOT NULL," +
                "total_price    REAL NOT NULL DEFAULT 0," +
                "distance_inside            REAL NOT NULL DEFAULT 0," +
                "distance_outside           REAL NOT NULL DEFAULT 0," +
                "distance_slowly_inside     REAL NOT NULL DEFAULT 0," +
                "distance_slowly_outside    REAL NOT NULL DEFAULT 0," +
                "distance_supply            REAL NOT NULL DEFAULT 0," +
                "duration_inside            INTEGER NOT NULL DEFAULT 0," +
                "duration_outside           INTEGER NOT NULL DEFAULT 0," +
                "duration_slowly_inside     INTEGER NOT NULL DEFAULT 0," +
                "duration_slowly_outside    INTEGER NOT NULL DEFAULT 0," +
                "dumped_flag                     INTEGER NOT NULL DEFAULT 0," +
                "dump_distance_inside            INTEGER NOT NULL DEFAULT 0," +
                "dump_distance_outside           INTEGER NOT NULL DEFAULT 0," +
                "dump_distance_slowly_inside     INTEGER NOT NULL DEFAULT 0," +
                "dump_distance_slowly_outside    INTEGER NOT NULL DEFAULT 0," +
                "dump_duration_stand             INTEGER NOT NULL DEFAULT 0," +
                "duration_stand                 INTEGER NOT NULL DEFAULT 0," +
                "duration_stand_before_moving   INTEGER NOT NULL DEFAULT 0," +
                "state                          INTEGER NOT NULL DEFAULT 0," +
                "start_mock_location            INTEGER NOT NULL DEFAULT 0," +
                "notify_arrive_button_pressed   INTEGER NOT NULL DEFAULT 0," +
                "arrived_location_index                             INTEGER NOT NULL DEFAULT -1," +
                "auto_changed_to_waiting_client_location_index      INTEGER NOT NULL DEFAULT -1," +
                "auto_changed_to_in_way_location_index              INTEGER NOT NULL DEFAULT -1," +
                "arrived_timestamp                              INTEGER NOT NULL DEFAULT 0," +
                "auto_changed_to_waiting_client_timestamp       INTEGER NOT NULL DEFAULT 0," +
                "did_move_order_to_done_status          INTEGER NOT NULL DEFAULT 0," +
                "did_over_fix_tariff_cost               INTEGER NOT NULL DEFAULT 0," +
                "from_driver_to_where_from_distance     REAL NOT NULL DEFAULT -1," +
                "create_at TEXT," +
                "update_at TEXT" +
                ")";
        db.execSQL(createQuery);
    }

    /**
     * Prices the session from a snapshot in kilometers and minutes, so every rate is per kilometer
     * or per minute. One of three branches (per-minute billing, fix tariff, plain distance) sets a
     * base price and a floor, total_distance_cost. Idle minutes are added next, the floor is
     * enforced, and a partner discount is applied last. The result is written back to the session
     * passed in, not to the snapshot.
     */
    public static double calculateTotalPriceByDriverGroup(Session session, DriverGroup mDriverGroup, Order order) {
        final Session o = session.snapshotObjectWithConvertedValues();

        final double distance_inside = o.getTotalDistanceInside();
        final double distance_outside = o.getTotalDistanceOutside();

        // The inside kilometers beyond those included in the base price; this is negative when the
        // trip is shorter than minimal_distance.
        double distance_inside_without_include_distance_in_base_cost = distance_inside - mDriverGroup.minimal_distance;
        // The same discount or markup factor scales the minimal tariff and both distance rates;
        // the plain-distance branch below uses the unscaled group values instead.
        final double total_minimal_tariff = mDriverGroup.minimal_tariff * order.getDiscountOrMarkupOnTheRecTariffForDriver(order, mDriverGroup);
        final double tariff_inside = mDriverGroup.tariff_inside * order.getDiscountOrMarkupOnTheRecTariffForDriver(order, mDriverGroup);
        final double tariff_outside = mDriverGroup.tariff_outside * order.getDiscountOrMarkupOnTheRecTariffForDriver(order, mDriverGroup);

        double total_distance_cost;
        double total_price;

        if (mDriverGroup.isPerMinuteBilling()) {
            // Starts from the minute-based minimum, which also serves as the floor for this
            // branch.
            total_price = mDriverGroup.minimal_cost_by_minutes;
            total_distance_cost = total_price;

            double duration_inside_without_cost_by_minimal_minutes = o.getTotalDurationInside() - mDriverGroup.minimal_minutes;
            // Because the flag is true, this branch runs even when the trip is shorter than
            // minimal_minutes. Example: minimal_minutes 5 and 3 minutes driven adds -2 times
            // cost_per_minute; the floor check later brings the price back up to
            // minimal_cost_by_minutes.
            if (duration_inside_without_cost_by_minimal_minutes > 0 || __always_show_include_duration_in_base_cost) {
                total_price += mDriverGroup.cost_per_minute * duration_inside_without_cost_by_minimal_minutes;
            }
            // Time outside the city is billed by the minute, and the outside distance is billed on
            // top of it at the group's unscaled outside rate.
            if (o.getTotalDurationOutside() > 0) {
                //outside duration
                total_price += o.getTotalDurationOutside() * mDriverGroup.cost_per_minute_outside;

                //outside distance too
                total_price += mDriverGroup.tariff_outside * distance_outside;

            }
        } else {
            //calculate by fix tariff
            if (order.isFixTariff()) {
                // Positive values are kilometers driven beyond the order's planned distance;
                // negative values are kilometers short of it.
                final double outside_distance_overflow = distance_outside - order.outside_distance;
                final double inside_distance_overflow = distance_inside - order.inside_distance;
                // The flag is true and nothing here changes it, so this branch is the one that
                // runs. The price starts at order.tariff and is then moved by the overflow: extra
                // kilometers are charged at the higher of the raw and scaled rates, and missing
                // kilometers are taken off at the scaled rate. Example: tariff 100, planned 10 km
                // inside, scaled rate 8.8. Driving 12 km gives 100 + 2 × 8.8 = 117.6, and driving
                // 8 km gives 100 − 2 × 8.8 = 82.4.
                if (__use_over_driver_bug) {

                    total_price = order.tariff;
                    total_distance_cost = total_minimal_tariff;

                    if (inside_distance_overflow >= 0) {
                        total_price += Math.max(mDriverGroup.tariff_inside, tariff_inside) * (inside_distance_overflow);
                    } else {
                        total_price += (inside_distance_overflow) * tariff_inside;
                    }

                    if (outside_distance_overflow >= 0) {
                        total_price += Math.max(mDriverGroup.tariff_outside, tariff_outside) * (outside_distance_overflow);
                    } else {
                        total_price += (outside_distance_overflow) * tariff_outside;
                    }

                } else {
                    // Rebuilds the price from the minimal tariff instead of from the order tariff;
                    // this minimal tariff is also the floor.
                    total_price = total_distance_cost = total_minimal_tariff;

                    double inside_distance_overflow_fix = (inside_distance_overflow > 0) ? inside_distance_overflow : 0;
                    // The inside kilometers within the planned distance, minus those covered by
                    // the base. Example: 12 km driven, 10 km planned, minimal_distance 3 gives 12
                    // − 2 − 3 = 7 km at the scaled rate, with the other 2 km charged as overflow
                    // below.
                    double inside_distance_without_overflow_and_without_include_distance_in_base_cost = o.getTotalDistanceInside() - inside_distance_overflow_fix - mDriverGroup.minimal_distance;
                    if (inside_distance_without_overflow_and_without_include_distance_in_base_cost > 0 || __always_show_include_distance_in_base_cost) {
                        total_price += (inside_distance_without_overflow_and_without_include_distance_in_base_cost) * tariff_inside;
                    }
                    if (inside_distance_overflow > 0) {
                        total_price += Math.max(mDriverGroup.tariff_inside, tariff_inside) * (inside_distance_overflow);
                    }

                    double outside_distance_overflow_fix = (outside_distance_overflow > 0) ? outside_distance_overflow : 0;
                    // The outside kilometers up to the planned outside distance; anything past
                    // that is charged separately as overflow at the higher rate.
                    double outside_distance_without_overflow = o.getTotalDistanceOutside() - outside_distance_overflow_fix;
                    if (outside_distance_without_overflow > 0) {
                        total_price += (outside_distance_without_overflow) * tariff_outside;
                    }
                    if (outside_distance_overflow >= 0) {
                        total_price += Math.max(mDriverGroup.tariff_outside, tariff_outside) * (outside_distance_overflow);
                    }
                }

            } else {
                // Plain distance tariff: it uses the group's unscaled minimal tariff and rates,
                // and the inside kilometers are counted after removing minimal_distance.
                total_price = mDriverGroup.minimal_tariff;
                total_distance_cost = mDriverGroup.minimal_tariff;
                if (distance_inside_without_include_distance_in_base_cost > 0 || __always_show_include_distance_in_base_cost) {
                    total_price += distance_inside_without_include_distance_in_base_cost * mDriverGroup.tariff_inside;
                }
                if (distance_outside > 0) {
                    total_price += distance_outside * mDriverGroup.tariff_outside;
                }
            }
        }

        // Already in whole minutes, because the snapshot truncated the seconds.
        double duration_stand = o.duration_stand;

        // Only for orders where isFixTariff2 is true, the group's free standing minutes are
        // subtracted, and the result is clamped at 0. Example: 7 minutes standing with 5 free
        // leaves 2 billable; 3 minutes with 5 free leaves 0.
        if (order.isFixTariff2()) {
            duration_stand -= mDriverGroup.duration_stand_free;
            duration_stand = duration_stand < 0 ? 0 : duration_stand;
        }

        total_price += mDriverGroup.minute_of_idle * duration_stand;

        // The floor picked by the branch above; it can only raise the price, never lower it.
        if (total_price < total_distance_cost) {
            total_price = total_distance_cost;
        }

        final int discountPercentageValue = order.getPartnerDiscountPercentage();
        // The percentage comes off after the floor, so the final price may end up below the
        // minimum. Example: 200 with a 10 percent discount becomes 180.
        if (discountPercentageValue > 0) {
            total_price -= (total_price * discountPercentageValue / 100.0d);
        }

        // A side effect: the caller's session receives the new price, which getTotalPrice and the
        // comparison methods read afterwards.
        session.total_price = total_price;
        return total_price;
    }

    /**
     * Private and non-final, and nothing shown here assigns them, so all three stay true and
     * decide which branches the pricing takes.
     */
    private static boolean __always_show_include_distance_in_base_cost = true; //if true - distance in base cost must be always show
    private static boolean __always_show_include_duration_in_base_cost = true; //if true - duration in minutes (calculate by minute) in base cost must be always show
    private static boolean __use_over_driver_bug = true; //if true - fix tariff price is the order tariff corrected by the distance overflow

    /**
     * Return a copy of current session with converted values as need in ui.
     * Converted values:
     * durations = to minutes
     * distances = to kilometers
     */
    public Session snapshotObjectWithConvertedValues() {
        // Starts from a default-constructed session, so any field not copied below keeps its
        // constructor value, for example the -1 markers and the sentinel distance.
        Session snapshot = new Session();
        snapshot.order_id = order_id;
        snapshot.total_price = total_price;

        //convert durations to minutes
        snapshot.duration_inside = (duration_inside / 60);
        // Integer division truncates: 119 seconds becomes 1 minute, and 59 seconds becomes 0.
        snapshot.duration_slowly_inside = (duration_slowly_inside / 60);
        snapshot.duration_outside = (duration_outside / 60);
        snapshot.duration_slowly_outside = (duration_slowly_outside / 60);
        snapshot.duration_stand = duration_stand / 60;
        snapshot.duration_stand_before_moving = duration_stand_before_moving / 60;

        //convert meters to kilometers
        snapshot.distance_inside = distance_inside / 1000.0f;
        // Dividing by 1000 turns meters into kilometers; the float constant is widened to double,
        // so 2500 m becomes 2.5.
        snapshot.distance_slowly_inside = distance_slowly_inside / 1000.0f;
        snapshot.distance_outside = distance_outside / 1000.0f;
        snapshot.distance_slowly_outside = distance_slowly_outside / 1000.0f;

        snapshot.dump_distance_inside = dump_distance_inside / 1000.0f;
        snapshot.dump_distance_slowly_inside = dump_distance_slowly_inside / 1000.0f;
        snapshot.dump_distance_outside = dump_distance_outside / 1000.0f;
        snapshot.dump_distance_slowly_outside = dump_distance_slowly_outside / 1000.0f;
        // Converted like the live duration, so the baseline and the live value stay in the same
        // unit.
        snapshot.dump_duration_stand = dump_duration_stand / 60;

        snapshot.create_at = create_at;
        snapshot.update_at = update_at;
        snapshot.state = state;
        return snapshot;
    }

    public static synchronized Session getActiveSessionForOrderId(long order_id) {
        // The class lock makes concurrent callers take turns through open, find and close, so each
        // close matches its own open.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Looks the row up by its primary key, order_id, passed as text; the result is whatever
        // find returns for that key.
        Session comp = (Session) find(Session.class, db, String.valueOf(order_id));
        DatabaseManager.getInstance().closeDatabase();
        return comp;
    }

    public boolean totalPriceIsAboveThanOrderFixPrice(Order order, TaxometerConfig taxometerConfig) {
        // The threshold depends on the phase: the moving-to-client thresholds apply only before
        // arrival.
        float comp_threshold = isMovingToClient() ? taxometerConfig.maxAboveThanTotalPriceForMovingToClient : taxometerConfig.maxAboveThanTotalPrice;
        // The bound is inclusive. Example: tariff 100 and threshold 0.5 gives true from 100.5
        // upward.
        return total_price >= order.tariff + comp_threshold;
    }

    public boolean totalPriceIsLessThanOrderFixPrice(Order order, TaxometerConfig taxometerConfig) {
        float comp_threshold = isMovingToClient() ? taxometerConfig.maxLessThanTotalPriceForMovingToClient : taxometerConfig.maxLessThanTotalPrice;
        // Mirror of the check above. Example: tariff 100 and threshold 0.5 gives true at 99.5 and
        // below.
        return total_price <= order.tariff - comp_threshold;
    }

    public String getFractionalBefore(Order order, TaxometerConfig taxometerConfig, boolean ignoreOverridingOnFixPrice) {
        // The cast truncates toward zero, so 12.99 shows as "12"; the cents come from
        // getFractionalAfter.
        return String.valueOf((int) getTotalPrice(order, taxometerConfig, ignoreOverridingOnFixPrice));
    }

    public String getFractionalAfter(Order order, TaxometerConfig taxometerConfig, boolean ignoreOverridingOnFixPrice) {
        double dCost = getTotalPrice(order, taxometerConfig, ignoreOverridingOnFixPrice);
        // Always two digits, so 5 cents shows as "05".
        return String.format("%02d", centsOf(dCost));
    }

    /**
     * The cents of price, truncated after rounding away float noise at 4 places, so 12.29f gives 29.
     */
    private static int centsOf(double price) {
        // BigDecimal.remainder keeps the sign of the price, so a negative price gives negative
        // cents; for example, -12.29 gives -29.
        return BigDecimal.valueOf(price).setScale(4, RoundingMode.HALF_UP).remainder(BigDecimal.ONE).movePointRight(2).intValue();
    }

    public String getFractionalBeforeWithPromo(Order order, TaxometerConfig taxometerConfig, boolean ignoreOverridingOnFixPrice) {
        // When the order has no promo code, the output is exactly the one without a promo.
        PromoCodeInfo promoCodeInfo = order.getPromoCodeInfo();
        if (promoCodeInfo == null) {
            return getFractionalBefore(order, taxometerConfig, ignoreOverridingOnFixPrice);
        } else {
            double dCost = getTotalPrice(order, taxometerConfig, ignoreOverridingOnFixPrice);
            // The refund is worked out on a float copy of the price, and the result is truncated
            // to whole units in the same way as getFractionalBefore.
            return String.valueOf((int) (promoCodeInfo.getTotalPriceWithRefund((float) dCost)));
        }
    }

    public String getFractionalAfterWithPromo(Order order, TaxometerConfig taxometerConfig, boolean ignoreOverridingOnFixPrice) {
        PromoCodeInfo promoCodeInfo = order.getPromoCodeInfo();
        if (promoCodeInfo == null) {
            return getFractionalAfter(order, taxometerConfig, ignoreOverridingOnFixPrice);
        } else {
            double dCost = getTotalPrice(order, taxometerConfig, ignoreOverridingOnFixPrice);
            // Uses the same two-digit cents rule as getFractionalAfter, applied to the refunded
            // price.
            return String.format(Locale.getDefault(), "%02d", centsOf(promoCodeInfo.getTotalPriceWithRefund((float) dCost)));
        }
    }

    public double getTotalPrice(Order order, TaxometerConfig taxometerConfig, boolean ignoreOverridingOnFixPrice) {
        double totalPriceF = 0.0f;
        // Only for orders where isFixTariff2 is true, when the config's silent mode is off and the
        // caller does not ask to ignore it, a metered price well below the fixed tariff is
        // replaced by the fixed tariff.
        if (order.isFixTariff2() && !taxometerConfig.enableSilentModeForFixOrder && !ignoreOverridingOnFixPrice) {
            // Example: tariff 100, threshold 0.5, metered 90 gives 100 plus add_info_cost. A
            // metered 130 is kept, because this check only raises low prices.
            if (totalPriceIsLessThanOrderFixPrice(order, taxometerConfig)) {
                totalPriceF = order.tariff + order.add_info_cost;
            } else {
                totalPriceF = total_price + order.add_info_cost;
            }
        } else {
            // add_info_cost is added on every path, so extra charges are never lost whichever
            // price wins.
            totalPriceF = total_price + order.add_info_cost;
        }
        return totalPriceF;
    }

    /**
     * Dump duration and distance, it need to continue calculation for previous order
     */
    public synchronized void dumpIfNotDumped() {
        // Only the first call records a baseline; after that, calls return early until reset()
        // clears the flag.
        if (dumped_flag) return;
        dump_distance_inside = distance_inside;
        dump_distance_slowly_inside = distance_slowly_inside;
        dump_distance_outside = distance_outside;
        dump_distance_slowly_outside = distance_slowly_outside;
        dump_duration_stand = duration_stand;
        dumped_flag = true;

        // Saved straight away so the baseline outlives a restart of the process; the WithoutDump
        // getters rely on it.
        saveWithAutoDatabase();
    }

    public double getTotalDistanceWithoutDump() {
        // Before any dump the baselines are 0, so this is equal to getTotalDistance.
        return getTotalDistanceInsideWithoutDump() + getTotalDistanceOutsideWithoutDump();
    }

    public double getTotalDistanceInsideWithoutDump() {
        // Counts normal and slow moving since the dump. Example: 5000 m inside at the dump and
        // 7000 m now gives 2000 m.
        return (distance_inside - dump_distance_inside) + (distance_slowly_inside - dump_distance_slowly_inside);
    }

    public double getTotalDistanceOutsideWithoutDump() {
        return (distance_outside - dump_distance_outside) + (distance_slowly_outside - dump_distance_slowly_outside);
    }

    public double getTotalDistance() {
        return getTotalDistanceInside() + getTotalDistanceOutside();
    }

    public double getTotalDistanceInside() {
        // Slow moving still counts toward the distance that is billed, both here and in the
        // pricing.
        return distance_inside + distance_slowly_inside;
    }

    public double getTotalDistanceOutside() {
        return distance_outside + distance_slowly_outside;
    }

    public int getTotalDuration() {
        // Standing time is not part of this total; it is kept in duration_stand.
        return getTotalDurationInside() + getTotalDurationOutside();
    }

    public int getTotalDurationInside() {
        return duration_inside + duration_slowly_inside;
    }

    public int getTotalDurationOutside() {
        return duration_outside + duration_slowly_outside;
    }

    // moving status 2 is counted as regular moving, any other status as slow moving
    public void addDurationByTaximeterState(int durationTimeSeconds, StateMessage stateMessage) {
        // Requires a non-null stateMessage; the seconds are added as they are, and conversion to
        // minutes happens only in the snapshot.
        if (stateMessage.mIsInsideCityMoving) {
            if (stateMessage.mStatusMoving == 2) {
                duration_inside += durationTimeSeconds;
            } else {
                duration_slowly_inside += durationTimeSeconds;
            }
        } else {
            if (stateMessage.mStatusMoving == 2) {
                duration_outside += durationTimeSeconds;
            } else {
                duration_slowly_outside += durationTimeSeconds;
            }
        }
    }

    public void addDistanceByTaximeterState(double meters, StateMessage stateMessage) {
        // Uses the same routing as the duration method, so each piece of distance and its time
        // land in matching inside or outside and normal or slow buckets.
        if (stateMessage.mIsInsideCityMoving) {
            if (stateMessage.mStatusMoving == 2) {
                distance_inside += meters;
            } else {
                distance_slowly_inside += meters;
            }
        } else {
            if (stateMessage.mStatusMoving == 2) {
                distance_outside += meters;
            } else {
                distance_slowly_outside += meters;
            }
        }
    }

    public boolean setState(TaximeterState _state) {
        // Any phase can follow any other, because no transition is checked here; the return value
        // is always true.
        this.state = _state;
        return true;
    }

    public int getStartRouteIndex() {
        // Example: an arrival recorded at index 14 gives 14, and an unset value of -1 gives 0.
        return arrived_location_index != -1 ? arrived_location_index : 0;
    }

    public void reset() {
        // Clears the counters and the dump baseline, but keeps state, total_price, order_id and
        // the arrival and phase markers; nothing is saved here, so the caller persists the cleared
        // values.
        distance_inside = 0;
        distance_outside = 0;
        distance_slowly_inside = 0;
        distance_slowly_outside = 0;
        duration_inside = 0;
        duration_outside = 0;
        duration_slowly_inside = 0;
        duration_slowly_outside = 0;
        duration_stand = 0;
        duration_stand_free = 0;
        duration_stand_before_moving = 0;

        dump_distance_inside = 0;
        dump_distance_outside = 0;
        dump_distance_slowly_inside = 0;
        dump_distance_slowly_outside = 0;
        dump_duration_stand = 0;
        dumped_flag = false;
    }

    @Override
    public int hashCode() {
        // order_id, the timestamp strings, start_mock_location and the did_* fields are left out,
        // so two sessions that differ only in those produce the same hash.
        String[] values = {
                String.valueOf(total_price),
                String.valueOf(state.ordinal()),
                String.valueOf(distance_inside),
                String.valueOf(distance_slowly_inside),
                String.valueOf(distance_outside),
                String.valueOf(distance_slowly_outside),
                String.valueOf(distance_supply),
                String.valueOf(duration_inside),
                String.valueOf(duration_slowly_inside),
                String.valueOf(duration_outside),
                String.valueOf(duration_slowly_outside),
                String.valueOf(duration_stand),
                String.valueOf(duration_stand_before_moving),
                String.valueOf(notify_arrive_button_pressed),
                String.valueOf(arrived_location_index),
                String.valueOf(auto_changed_to_in_way_location_index),
                String.valueOf(auto_changed_to_waiting_client_location_index),
                String.valueOf(arrived_timestamp),
                String.valueOf(auto_changed_to_waiting_client_timestamp),
                String.valueOf(from_driver_to_where_from_distance),
                String.valueOf(dump_distance_inside),
                String.valueOf(dump_distance_slowly_inside),
                String.valueOf(dump_distance_outside),
                String.valueOf(dump_distance_slowly_outside),
                String.valueOf(dump_duration_stand),
                String.valueOf(dumped_flag),
        };
        // Joining with "_" keeps the values apart, so that for example 1 and 23 do not join into
        // the same text as 12 and 3.
        return TextUtils.join("_", values).hashCode();
    }
}
