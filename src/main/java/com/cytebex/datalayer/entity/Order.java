/*
 * Models a taxi order with its route, tariffs, timing and state, and moves it between four forms:
 * a Parcel, a row of the "orders" SQLite table, a JSON request body, and display strings. The
 * Parcel and the table handle the shared fields in the superclass first and then the fields
 * declared here; the write and read paths must list the same fields in the same order. Cost
 * methods combine the tariff fields, the dispatcher flag and any promo code. Status changes go
 * through DatabaseManager, which opens the shared database before a save and closes it afterwards.
 */
package com.cytebex.datalayer.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.promotional.PromoCodeInfo;
import com.cytebex.db.DatabaseManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds pricing, timing, cancellation, payment and client data to ShortOrder, and maps those fields
 * to the Parcel, the table and JSON.
 */
public class Order extends ShortOrder {


    public static final String TABLE_NAME = "orders";

    /**
     * Rebuilds an order through the Parcel constructor, so the result depends on readFromParcel
     * mirroring writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     *  расчетное растояние когда заказ движется внутри города
     */
    public float inside_distance;


    /** расчетное растояние, вне города
     *
     */
    public float outside_distance;

    public float dist;

    public float rec_tariff;


    /**
     * дата создания заказа в секундах
     */
    public int create_date;

    /**
     * дата старта заказа в секундах
     */
    public int start_date;

    private static final int CLIENT_CANCELED = 0;
    private static final int DRIVER_CANCELED = 1;
    /**
     * кто отменил заказ: 0 - клиент, 1 - водитель
     */
    public byte who_canceled;

    public int for_driver;
    public String type_order;
    public byte is_closing;
    public float percentage;

    public float add_tariff;

    // стоимость дополнительных услуг
    public float add_info_cost;

    /**
     *  заказчик
     */
    protected ClientInfo client;

    /**
     * timestamp обновления заказа
     */
    public long update_timestamp;

    /**
     * Тип заказа: online или test
     */
    public String type;
    /**
     * статус заказа
     */
    public String status;

    public String cancel_reason;

    public String notify_state;


    /**
     * способ оплаты
     */
    public String pay_method;

    public boolean is_notify_card_pay_method;

    public boolean is_rated;

    public String comment;

    /**
     * Признак диспетчерского заказа: 1 - диспетчерский, иначе 0
     */
    public byte is_dispatcher;


    /**
     * время ожидания у водителя
     */
    public int idle_time;

    /**
     * стоимость ожидания
     */
    public float idle_cost;

    /**
     * ставка для расчета
     */
    public float tariff;

    public Offer offer;

    @SerializedName("promotional_code")
    public PromoCodeInfo promotional_code;

    /**
     * Timestamps in this group are stored and compared as long values; changeStatusOrder sets
     * driver_start_moving_timestamp in seconds since the epoch.
     */
    public long accepting_timestamp;
    public long driver_start_moving_timestamp;
    public long driver_arrived_timestamp;
    public int driver_id;
    public int fleet_id;

    /**
     * -1 means no delivery data is known; isHasDeliveryData only returns true when neither value
     * is -1.
     */
    public float delivery_distance;
    public float delivery_duration;

    /**
     * Marks the delivery fields as unknown with -1; the Parcel, Cursor and database constructors
     * leave them to the superclass and the fill methods instead.
     */
    public Order() {
        delivery_distance = -1f;
        delivery_duration = -1f;
    }

    public Order(Parcel source) {
        super(source);
    }


    public Order(Cursor cursor) {
        super(cursor);
    }

    public Order(SQLiteDatabase database) {
        super(database);
    }



    /**
     * Writes the superclass fields first, then the fields of this class in a fixed order that
     * readFromParcel reads back one for one. Adding, removing or reordering a field on only one
     * side shifts every later value. Booleans go out as bytes 1 or 0, and nested objects go out as
     * Parcelables with flags 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(inside_distance);
        dest.writeFloat(outside_distance);
        dest.writeString(type);
        dest.writeInt(create_date);
        dest.writeFloat(rec_tariff);

        dest.writeString(status);
        dest.writeFloat(dist);
        dest.writeFloat(delivery_duration);
        dest.writeFloat(delivery_distance);
        dest.writeFloat(tariff);
        dest.writeFloat(add_tariff);
        dest.writeInt(fleet_id);
        dest.writeByte(is_dispatcher);
        dest.writeInt(start_date);
        dest.writeString(comment);
        dest.writeLong(update_timestamp);
        dest.writeInt(idle_time);
        dest.writeString(notify_state);
        dest.writeString(cancel_reason);
        dest.writeInt(driver_id);
        dest.writeByte(who_canceled);
        dest.writeInt(for_driver);
        dest.writeFloat(percentage);
        dest.writeString(type_order);
        dest.writeByte(is_closing);
        dest.writeFloat(add_info_cost);
        dest.writeFloat(idle_cost);
        // Uses the getters, so a promo code whose type is null is written as null and does not
        // survive a round trip.
        dest.writeParcelable(getClient(), 0);
        dest.writeParcelable(getPromoCodeInfo(), 0);
        dest.writeParcelable(offer, 0);
        dest.writeString(pay_method);
        dest.writeByte((byte) (is_notify_card_pay_method ? 1 : 0));
        dest.writeByte((byte) (is_rated ? 1 : 0));
        dest.writeLong(accepting_timestamp);
        dest.writeLong(driver_start_moving_timestamp);
        dest.writeLong(driver_arrived_timestamp);

    }

    /**
     * Must stay in the same order as writeToParcel. Each nested Parcelable is read with its own
     * class loader so its concrete type can be found.
     */
    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        inside_distance = source.readFloat();
        outside_distance = source.readFloat();
        type = source.readString();
        create_date = source.readInt();
        rec_tariff = source.readFloat();

        status = source.readString();
        dist = source.readFloat();
        delivery_duration = source.readFloat();
        delivery_distance = source.readFloat();
        tariff = source.readFloat();
        add_tariff = source.readFloat();
        fleet_id = source.readInt();
        is_dispatcher = source.readByte();
        start_date = source.readInt();
        comment = source.readString();
        update_timestamp = source.readLong();
        idle_time = source.readInt();
        notify_state = source.readString();
        cancel_reason = source.readString();
        driver_id = source.readInt();
        who_canceled = source.readByte();
        for_driver = source.readInt();
        percentage = source.readFloat();
        type_order = source.readString();
        is_closing = source.readByte();
        add_info_cost = source.readFloat();
        idle_cost = source.readFloat();
        setClient((ClientInfo) source.readParcelable(ClientInfo.class.getClassLoader()));
        setPromoCodeInfo((PromoCodeInfo) source.readParcelable(PromoCodeInfo.class.getClassLoader()));

        offer = (Offer) source.readParcelable(Offer.class.getClassLoader());
        pay_method = source.readString();
        // Any byte above zero counts as true, which matches the 1 or 0 that writeToParcel stores.
        is_notify_card_pay_method = source.readByte() > 0;
        is_rated = source.readByte() > 0;
        accepting_timestamp = source.readLong();
        driver_start_moving_timestamp = source.readLong();
        driver_arrived_timestamp = source.readLong();
    }

    /**
     *
     *
     * @param val
     *            :the value you want to round
     * @param round
     *            : the decimals which you want to round to.
     */
    public static float roundFloatVar(double val, int round) {
        return roundFloatVar(val, round, RoundingMode.HALF_EVEN);
    }

    /**
     * new BigDecimal(double) keeps the exact binary value of the double, so 2.675, stored as about
     * 2.67499999, rounds to 2.67 at scale 2 even in half-up mode. The result is narrowed back to
     * float, which can add a tiny error of its own.
     */
    public static float roundFloatVar(double val, int round, RoundingMode roundingMode) {
        BigDecimal bigDecimal = new BigDecimal(val);
        float result = bigDecimal.setScale(round, roundingMode).floatValue();
        return result;
    }

    /**
     * Forms a date string to display to the user based on "create_date"
     *
     * @return string with formed datetime in format dd.MM.yyyy HH:mm
     */
    public String getCreateDate() {
        // The long literal makes the product a long; an int product of seconds times 1000 would
        // overflow for current dates.
        final long time = create_date * 1000L;
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    public String getStartDate() {

        return getStartDateLabel();
    }

    /**
     * Picks the format from the calendar day of start_date in the default time zone: time only for
     * today, time with a "tomorrow" prefix for the next day, and the full date otherwise.
     */
    public String getStartDateLabel() {
        if (isToday(start_date)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start_date * 1000L));
        } else if (isTomorrow(start_date)) {
            return "Завтра: " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start_date * 1000L));
        } else {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(start_date * 1000L));
        }
    }

    /**
     * Compares era, year and day of year in the default time zone, so two moments on the same
     * local date match whatever their times of day.
     */
    public boolean isToday(int timeInSeconds) {
        final Calendar today = Calendar.getInstance();
        final Calendar tested = Calendar.getInstance();
        tested.setTimeInMillis(timeInSeconds * 1000L);

        return (today.get(Calendar.ERA) == tested.get(Calendar.ERA) && today.get(Calendar.YEAR) == tested
                .get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == tested.get(Calendar.DAY_OF_YEAR));
    }

    public boolean isTomorrow(int timeInSeconds) {
        final Calendar today = Calendar.getInstance();
        // Moving "now" forward one day before comparing lets Calendar handle month and year
        // rollover, so 31 December today matches 1 January of the next year.
        today.add(Calendar.DAY_OF_YEAR, 1);

        final Calendar tested = Calendar.getInstance();
        tested.setTimeInMillis(timeInSeconds * 1000L);

        return (today.get(Calendar.ERA) == tested.get(Calendar.ERA) && today.get(Calendar.YEAR) == tested
                .get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == tested.get(Calendar.DAY_OF_YEAR));
    }

    public boolean isDispatcher() {
        return is_dispatcher == 1 ? true : false;
    }

    /**
     * Checks if this order is actual to the current time.
     *
     * @return true if start date is set for this order and it is more than 7 minutes ahead of current time
     */
    public boolean isActualStartDate() {
        // For example, with the clock at 1,000,000 seconds, a start_date of 1,000,421 is actual
        // and 1,000,420 is not; a start_date of 0 or less never is.
        int current_time_sec = (int) (new Date().getTime() / 1000);
        if (start_date > 0 && start_date > current_time_sec + 7 * 60) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the statuses for which the order is still in progress and should stay stored locally;
     * the match ignores case.
     */
    public boolean isNeedInStorageByStatus() {
        return inArray(status, new String[]{"active", "arrived", "accepted", "going", "sleep", "wait_payment_method"});
    }

    /**
     * Stops at the first entry that matches while ignoring case. A null needle never matches,
     * because equalsIgnoreCase returns false for null, and an empty haystack returns false.
     */
    public static boolean inArray(String needle, String[] haystack) {
        boolean result = false;
        for (String item : haystack) {
            if (item.equalsIgnoreCase(needle)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isDriverCanceled() {
        return who_canceled == DRIVER_CANCELED;
    }

    /**
     * Checks every field instead of stopping at the first mismatch, so each difference gets its
     * own log entry. The final non-short-circuit & makes sure super.equalData also runs. Only
     * tariff is compared with a 0.0001 tolerance; the other floats must match exactly. The
     * argument is cast to Order, so passing another type fails with a ClassCastException.
     */
    @Override
    public boolean equalData(EntityObject containObject) {
        Order newOrder = (Order) containObject;
        boolean currentEqualing = safeEqualStrings(newOrder.type, type);
        boolean equaling = currentEqualing;
        if (!currentEqualing) {
            logComparing("type", newOrder.type, type);
        }
        currentEqualing = safeEqualStrings(newOrder.status, status);
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("status", newOrder.status, status);
        }
        currentEqualing = newOrder.add_info_cost == add_info_cost;
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("add_info_cost", newOrder.add_info_cost, add_info_cost);
        }
        currentEqualing = Math.abs(newOrder.tariff - tariff) < 0.0001;
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("tariff", newOrder.tariff, tariff);
        }
        currentEqualing = newOrder.add_tariff == add_tariff;
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("add_tariff", newOrder.add_tariff, add_tariff);
        }
        currentEqualing = safeEqualStrings(newOrder.comment, comment);
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("comment", newOrder.comment, comment);
        }
        currentEqualing = newOrder.idle_time == idle_time;
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("idle_time", newOrder.idle_time, idle_time);
        }
        currentEqualing = safeEqualStrings(newOrder.pay_method, pay_method);
        equaling &= currentEqualing;
        if (!currentEqualing) {
            logComparing("pay_method", newOrder.pay_method, pay_method);
        }
        return equaling & super.equalData(newOrder);
    }

    /**
     * @return Итоговая стоимость заказа
     */
    public float getOrderCost(boolean withComission) {
        // -1 is what the method returns for a non-fixed tariff, because the block below is skipped
        // when rec_tariff is -1.
        float tariffForOrder = -1;

        final int TOTAL_ROUNDING = 2;

        if (isFixTariff()) {
            if (!isDispatcher()) {
                // Regular orders are priced from the recommended tariff. For example, a rec_tariff
                // of 300, an add_tariff of 50 and an add_info_cost of 20 give 370.00. Dispatcher
                // orders use tariff instead and also add the waiting cost.
                tariffForOrder = rec_tariff + add_tariff + add_info_cost;
            } else {
                tariffForOrder = tariff + add_tariff + add_info_cost + idle_cost;
            }
            // The promo code changes the price only when a commission is requested, a code exists
            // and its discount is not refunded to the driver. This reads the field directly, so a
            // code with a null type is still applied here even though getPromoCodeInfo hides it.
            if (withComission && !(promotional_code == null || promotional_code.isRefundToDriver())) {
                tariffForOrder = promotional_code.getTotalPriceWithRefund(tariffForOrder);
            }
            tariffForOrder = roundFloatVar((tariffForOrder), TOTAL_ROUNDING);
        }
        return tariffForOrder;
    }

    /**
     * Returns full order cost with promotional discount applied
     *
     * @return
     */
    public float getOrderCost() {
        return getOrderCost(true);
    }

    /**
     * Unlike getOrderCost, this does not depend on rec_tariff, does not round, and ignores promo
     * codes; add_tariff and idle_cost count only for dispatcher orders.
     */
    public float getTariff() {
        float tariffForOrder = -1;

        if (!isDispatcher()) {
            tariffForOrder = tariff + add_info_cost;
        } else {
            tariffForOrder = tariff + add_tariff + add_info_cost + idle_cost;
        }

        return tariffForOrder;
    }

    /**
     * @return true если тариф на посадку определен
     */
    public boolean isHasBaseTariff() {
        // -1 is the marker for an unset value, the same marker isFixTariff checks on rec_tariff.
        return tariff != -1;
    }

    /**
     * Идентифицикация вида тарифа определяется по полю rec_tariff
     *
     * @return true для фиксированного тарифа
     */
    public boolean isFixTariff() {
        return (rec_tariff != -1);
    }

    public boolean isFixTariff2() {
        return !isInByCity();
    }


    public float getFullDistance() {
        return inside_distance + outside_distance;
    }


    /**
     * Индивидуальный заказ или нет (для указанного пользователя)
     */
    public boolean isIndividualOrder(Context context) {
        // Calls User.get twice. The order is individual only when the current user exists and
        // their id equals for_driver.
        return (User.get(context) != null && for_driver == User.get(context).id);
    }

    /**
     * Получение типа заказа.
     * Если type_order задан и не равен "online", возвращает его описание,
     * иначе определяет онлайн-заказ по полю type
     *
     * @return тип заказа
     */
    public String getTypeOrder() {
        // A null or "online" type_order falls through to the type field. The partner and foreign
        // labels include the percentage, for example "-15.0%" for a percentage of 15.
        if (type_order != null && !type_order.equalsIgnoreCase("online")) {
            if (type_order.equalsIgnoreCase("partner")) {
                return "Партнерский (-" + percentage + "%)";
            } else if (type_order.equalsIgnoreCase("my")) {
                return "Моя служба";
            } else if (type_order.equalsIgnoreCase("foreign")) {
                return "Чужой (-" + percentage + "%)";
            } else {
                return "Не опознано";
            }
        } else {
            if (type.equalsIgnoreCase("test")) {
                return "DEMO-Онлайн";
            } else {
                return "Онлайн";
            }
        }
    }

    /**
     * Определяет закрытие заказа
     *
     * @return true в случае если заказ закрыт
     */
    public boolean isClosedOrder() {
        return is_closing == 1;
    }

    public CharSequence getWhereToLabel() {
        return getWhereToLabel(false);
    }

    /**
     * The closed-order label takes priority unless ignoreIsClosed is set; after that, a ride
     * within the city gets a fixed label and any other ride shows the destination place.
     */
    public CharSequence getWhereToLabel(boolean ignoreIsClosed) {
        if (isClosedOrder() && !ignoreIsClosed)
            return "Закрытый заказ!";
        if (isInByCity())
            return "По городу";
        return where_to.place;
    }

    /**
     * Fills the object from a row written by getContentValues. Column lookups are by name, so a
     * renamed column yields index -1 instead of the wanted value.
     */
    @Override
    public void fillCursor(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        String where_from_json = cursor.getString(cursor.getColumnIndex("where_from"));
        where_from = new Gson().fromJson(where_from_json, Place.class);
        String where_to_json = cursor.getString(cursor.getColumnIndex("where_to"));
        where_to = new Gson().fromJson(where_to_json, Place.class);
        // Each waypoint is stored as an element of a JSON array and turned back into a Place with
        // Gson. A null column leaves waypoints as it was, and malformed JSON sets it to null
        // rather than keeping a partial list.
        String waypoints_json = cursor.getString(cursor.getColumnIndex("waypoints"));
        if (waypoints_json != null) {
            try {
                JSONArray jsonArray = new JSONArray(waypoints_json);
                waypoints = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    waypoints.add(new Gson().fromJson(jsonArray.getString(i), Place.class));
                }
            } catch (JSONException e) {
                waypoints = null;
            }
        }
        String add_info_json = cursor.getString(cursor.getColumnIndex("add_info"));
        add_info = new Gson().fromJson(add_info_json, OrderAddInfo.class);
        String client_json = cursor.getString(cursor.getColumnIndex("client"));
        setClient(new Gson().fromJson(client_json, ClientInfo.class));
        setPromoCodeInfo(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("promo_code")), PromoCodeInfo.class));

        rec_tariff = cursor.getFloat(cursor.getColumnIndex("rec_tariff"));
        tariff = cursor.getFloat(cursor.getColumnIndex("tariff"));
        add_tariff = cursor.getFloat(cursor.getColumnIndex("add_tariff"));
        add_info_cost = cursor.getFloat(cursor.getColumnIndex("add_info_cost"));
        idle_cost = cursor.getFloat(cursor.getColumnIndex("idle_cost"));
        idle_time = cursor.getInt(cursor.getColumnIndex("idle_time"));

        type = cursor.getString(cursor.getColumnIndex("type"));
        create_date = cursor.getInt(cursor.getColumnIndex("create_date"));
        start_date = cursor.getInt(cursor.getColumnIndex("start_date"));
        update_timestamp = cursor.getLong(cursor.getColumnIndex("update_timestamp"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        notify_state = cursor.getString(cursor.getColumnIndex("notify_state"));
        comment = cursor.getString(cursor.getColumnIndex("comment"));
        is_closing = (byte) cursor.getInt(cursor.getColumnIndex("is_closing"));
        is_dispatcher = (byte) cursor.getInt(cursor.getColumnIndex("is_dispatcher"));
        pay_method = cursor.getString(cursor.getColumnIndex("pay_method"));
        is_notify_card_pay_method = cursor.getInt(cursor.getColumnIndex("is_notify_card_pay_method")) > 0;
        is_rated = cursor.getInt(cursor.getColumnIndex("is_rated")) > 0;

        inside_distance = cursor.getFloat(cursor.getColumnIndex("inside_distance"));
        outside_distance = cursor.getFloat(cursor.getColumnIndex("outside_distance"));
        accepting_timestamp = cursor.getLong(cursor.getColumnIndex("accepting_timestamp"));
        driver_id = cursor.getInt(cursor.getColumnIndex("driver_id"));

        // Driver builds store four extra columns; other builds neither write nor read them, so
        // those fields keep whatever values they already had.
        if (AbstractApplication.isDriverProjectType()) {
            driver_start_moving_timestamp = cursor.getLong(cursor.getColumnIndex("driver_start_moving_timestamp"));
            driver_arrived_timestamp = cursor.getLong(cursor.getColumnIndex("driver_arrived_timestamp"));
            delivery_distance = cursor.getFloat(cursor.getColumnIndex("delivery_distance"));
            delivery_duration = cursor.getFloat(cursor.getColumnIndex("delivery_duration"));
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The result is meant for insert or replace on TABLE_NAME. Nested objects are stored as JSON
     * text, and booleans are stored as 1 or 0 to match the checks in fillCursor.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues contentVales = new ContentValues();
        // Without an id, "_id" is left out so SQLite assigns a new key to the integer primary key.
        if (getId() > 0) {
            contentVales.put("_id", getId());
        }

        // where_from is used without a null check, which matches the NOT NULL constraint on this
        // column.
        contentVales.put("where_from", where_from.toJson());
        contentVales.put("where_to", where_to != null ? where_to.toJson() : null);
        contentVales.put("waypoints", waypoints != null ? toJsonArray(waypoints).toString() : null);
        contentVales.put("add_info", add_info != null ? add_info.toJson() : null);

        contentVales.put("tariff", tariff);
        contentVales.put("rec_tariff", rec_tariff);
        contentVales.put("add_tariff", add_tariff);
        contentVales.put("add_info_cost", add_info_cost);
        contentVales.put("idle_cost", idle_cost);
        contentVales.put("idle_time", idle_time);

        contentVales.put("type", type);
        contentVales.put("create_date", create_date);
        contentVales.put("start_date", start_date);
        contentVales.put("update_timestamp", update_timestamp);
        contentVales.put("status", status);
        contentVales.put("notify_state", notify_state);

        contentVales.put("client", getClient() != null ? getClient().toJson() : null);
        contentVales.put("promo_code", getPromoCodeInfo() != null ? getPromoCodeInfo().toJson() : null);

        contentVales.put("comment", comment);
        contentVales.put("is_closing", is_closing);
        contentVales.put("is_dispatcher", is_dispatcher);
        contentVales.put("pay_method", pay_method);
        contentVales.put("is_notify_card_pay_method", is_notify_card_pay_method ? 1 : 0);
        contentVales.put("is_rated", is_rated ? 1 : 0);

        contentVales.put("inside_distance", inside_distance);
        contentVales.put("outside_distance", outside_distance);
        contentVales.put("accepting_timestamp", accepting_timestamp);
        contentVales.put("driver_id", driver_id);

        if (AbstractApplication.isDriverProjectType()) {
            contentVales.put("driver_start_moving_timestamp", driver_start_moving_timestamp);
            contentVales.put("driver_arrived_timestamp", driver_arrived_timestamp);
            contentVales.put("delivery_duration", delivery_duration);
            contentVales.put("delivery_distance", delivery_distance);
        }

        return contentVales;
    }

    /**
     * Both creation and upgrade drop the table and build it again, so any change of schema version
     * discards every stored order.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    private static void createTable(SQLiteDatabase database) {

        // The column names must match the keys used in fillCursor and getContentValues. Money and
        // distance columns use real; dates and flags use integer or int.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id integer primary key,"

                + "where_from text NOT NULL,"
                + "where_to text,"
                + "waypoints text,"
                + "add_info text,"

                + "inside_distance real,"
                + "outside_distance real,"

                + "tariff real default 0,"
                + "rec_tariff real default 0,"
                + "add_tariff real default 0,"
                + "add_info_cost real default 0,"
                + "idle_cost real default 0,"
                + "idle_time integer default 0,"

                + "type text,"
                + "create_date integer,"  // в секундах
                + "status varchar,"
                + "start_date int, "  // в секундах
                + "update_timestamp text,"
                + "notify_state text,"
                + "comment text,"
                + "client text,"

                + "promo_code text,"

                + "is_order_done int,"
                + "is_closing int,"
                + "is_dispatcher int,"
                + "pay_method text,"
                + "is_notify_card_pay_method int,"
                + "is_rated int,"
                + "accepting_timestamp int,"
                + "driver_start_moving_timestamp int,"
                + "driver_arrived_timestamp int,"
                + "driver_id int,"
                + "delivery_distance real,"
                + "delivery_duration real" +
                ")";
        database.execSQL(sql);
    }

    /**
     * Integer division truncates toward zero: 150 seconds ahead gives 2, and a start 90 seconds in
     * the past gives -1.
     */
    public int getStartAfterMinutes() {
        int cur_time_sec = (int) (System.currentTimeMillis() / 1000L);
        int diff = start_date - cur_time_sec;
        return diff / 60;
    }


    public String getStartDateLabel2() {
        final int cur_time_sec = (int) (System.currentTimeMillis() / 1000L);
        final int diff = start_date - cur_time_sec;


        // Any start less than an hour away, including one already past, is shown in minutes; for
        // example, a diff of 1800 seconds gives 30. These formatters use the default locale and
        // time zone.
        if (diff < 3600) {
            return String.format("Стартуем через %d мин.", diff / 60);
        } else {
            final long time = start_date * 1000L;
            final Date tm = new Date(time);
            return isToday(start_date) ? ("Стартуем на " + new SimpleDateFormat("HH:mm").format(tm)) :
                    isTomorrow(start_date) ? ("Стартуем завтра на " + new SimpleDateFormat("HH:mm").format(tm)) :
                            "Стартуем " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(tm);
        }
    }


    /**
     * Builds the route part of a request: where_from always, and where_to, waypoints and add_info
     * only when present. If any put fails, the whole result is replaced by an empty object rather
     * than a partial one.
     */
    public JSONObject buildJsonObject() {
        JSONObject result = new JSONObject();
        try {
            result.put("where_from", where_from.getJsonObject());
            if (where_to != null) {
                result.put("where_to", where_to.getJsonObject());
            }
            if (waypoints != null && waypoints.size() > 0) {
                result.put("waypoints", buildJsonArrayWithWaypoints());
            }
            if (add_info != null) {
                result.put("add_info", add_info.getJSONObject());
            }
        } catch (JSONException e) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Returns null when there are no waypoints; buildJsonObject checks for that before calling.
     */
    private JSONArray buildJsonArrayWithWaypoints() throws JSONException {
        JSONArray jsonArray = null;
        if (waypoints != null) {
            jsonArray = new JSONArray();
            for (Place placeObject : waypoints) {
                jsonArray.put(placeObject.getJsonObject());
            }
        }
        return jsonArray;
    }

    /**
     * Selects in-progress orders for the current driver. This status list leaves out "sleep",
     * which isNeedInStorageByStatus includes. The driver id is added straight into the where
     * clause, and the current user must not be null.
     */
    public static List<Order> fetchAllActiveOrders(SQLiteDatabase database, Context context) {
        return fetchAll(Order.class, database, "status IN (\"active\", \"arrived\", \"accepted\", \"going\",\"wait_payment_method\") " +
                "AND driver_id = " + User.get(context).id, null, null);
    }

    /**
     * Changes only the status column of the row with the matching _id and returns true when at
     * least one row changed; any Order object already in memory is left as it was.
     */
    public static boolean updateStatus(long orderId, String newStatus) {
        final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put("status", newStatus);
        final boolean result = db.update(TABLE_NAME, contentValues, "_id = ?", new String[]{String.valueOf(orderId)}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return result;
    }

    /**
     * Attaches the shared database for save() and detaches it afterwards, so that save has a
     * database to write to only during this call.
     */
    public void changeStatusOrder(String status) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        setDatabase(database);

        this.status = status;

        // Going back to "wait" treats the order as new: creation time is set to now, the driver is
        // cleared to -1 and the cancel reason is removed.
        if ("wait".equals(status)) {
            create_date = (int) (System.currentTimeMillis() / 1000L);
            driver_id = -1;
            cancel_reason = null;
        }

        if ("active".equals(status)) {
            driver_start_moving_timestamp = System.currentTimeMillis() / 1000L;
        }

        save();

        setDatabase(null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * optString returns an empty string when the key is missing, so the isEmpty check also covers
     * a response without a status; true means the order was updated and saved.
     */
    public boolean changeStatusOrder(JSONObject lastResultsInErrorResponse) {
        if (lastResultsInErrorResponse != null) {
            String status = lastResultsInErrorResponse.optString("status");
            if (!TextUtils.isEmpty(status)) {
                changeStatusOrder(status);
                return true;
            }
        }
        return false;
    }



    public ClientInfo getClient() {
        return client;
    }

    /**
     * A null client is logged but still stored, and later writes then store null for it.
     */
    public void setClient(ClientInfo client) {
        if (client == null) {
            Log.d("ORDER_ERROR", "client = null");
        }
        this.client = client;
    }


    /**
     * A promo code without a type is treated as absent by every caller that uses this getter,
     * including Parcel and table writes.
     */
    public PromoCodeInfo getPromoCodeInfo() {
        return (promotional_code == null || promotional_code.type == null) ? null : promotional_code;
    }

    public void setPromoCodeInfo(PromoCodeInfo promoCodeInfo) {
        this.promotional_code = promoCodeInfo;
    }

    /**
     *  отношение тарифа заказа к рекомендуемому тарифу; 1, если тариф не фиксированный
     */
    public double getDiscountOrMarkupOnTheRecTariffForDriver(Order orderResultState, DriverGroup _tariff) {
        if (!isFixTariff()) {
            return 1;
        }
        double recTariff = calculateRecTariff(orderResultState, _tariff);
        return (tariff / recTariff);
    }

    /**
     * расчет рекомендуемого тарифа по дистанции заказа и тарифу группы водителя
     * с учетом партнерской скидки
     * */
    public double calculateRecTariff(Order orderResultState, DriverGroup tariff) {
        double calculatedTariff;
        double distance_outside;
        double distance_inside_without_include_distance_in_base_cost;
        distance_inside_without_include_distance_in_base_cost = orderResultState.inside_distance;
        distance_outside = orderResultState.outside_distance;
        distance_inside_without_include_distance_in_base_cost -= tariff.minimal_distance;
        boolean isDidNotReachIncludeInsideSensitivity = true;

        if (tariff.isPerMinuteBilling()) {
            throw new IllegalStateException("not supported");
        } else {
            calculatedTariff = tariff.minimal_tariff;
            if (distance_inside_without_include_distance_in_base_cost > 0 || (isDidNotReachIncludeInsideSensitivity)) {
                calculatedTariff += tariff.tariff_inside *distance_inside_without_include_distance_in_base_cost;
            }
            if (distance_outside > 0) {
                calculatedTariff += tariff.tariff_outside * distance_outside;
            }
            // The price before the discount never drops below minimal_tariff.
            if (calculatedTariff < tariff.minimal_tariff) {
                calculatedTariff = tariff.minimal_tariff;
            }
        }
        int discountPercentageValue = orderResultState.getPartnerDiscountPercentage();
        if (discountPercentageValue > 0) {
            calculatedTariff = calculatedTariff - (discountPercentageValue * calculatedTariff / 100);
        }
        return calculatedTariff;
    }

    public boolean isHasOffer() {
        return offer != null && offer.id > 0;
    }

    public boolean isCardPaymentMethod() {
        return pay_method != null && pay_method.startsWith("card");
    }

    public boolean isHasDeliveryData() {
        return delivery_distance != -1 && delivery_duration != -1;
    }

    /**
     * Gives a fixed 10% when either the pickup or the destination matches isAquaPark; where_from
     * must not be null.
     */
    public int getPartnerDiscountPercentage() {
        boolean result = isAquaPark(where_from) || (where_to != null && isAquaPark(where_to));
        return result ? 10 : 0;
    }

    /**
     * Lower-cases the place with the default locale and requires one of two spellings of a venue
     * name plus the word for "park" anywhere in the text.
     */
    private static boolean isAquaPark(Place placeObj) {
        return (placeObj.place.toLowerCase().contains("dreamland") ||
                placeObj.place.toLowerCase().contains("дримлэнд")) &&
                placeObj.place.toLowerCase().contains("парк");
    }

}
