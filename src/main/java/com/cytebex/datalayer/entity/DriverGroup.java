/*
 * Holds one driver group's tariff settings and parcels all twenty of them in a fixed sequence.
 * fullTariffInfo turns the prices into two-line tariff text, with each price formatted by the
 * Country read from shared preferences. isPerMinuteBilling selects either a per-minute layout or a
 * per-kilometre layout. The unit labels are fixed strings and are not parcelled.
 */
package com.cytebex.datalayer.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.google.api.models.Country;

public class DriverGroup extends EntityObject {

    public String name;
    public float minimal_tariff;
    public float minimal_distance;
    public float tariff_inside;
    public float tariff_outside;
    public float minimal_distance_outside;
    public float min_different;
    public float max_different;
    public float parse_radius;
    public float minute_of_idle;
    public float baggage;
    public float animals;
    public float courier;
    public String type_tariff;
    public float cost_per_minute;
    public float cost_per_minute_outside;
    public int minimal_minutes;
    public float minimal_cost_by_minutes;
    public int free_stand_before_moving;
    public int duration_stand_free;

    /**
     * These labels are package-private instance fields, not constants. They are not parcelled, and
     * their initializers reset them after a Parcel read.
     */
    String MINUTE_LABEL = "мин";
    String DISTANCE_LABEL = "км";


    public DriverGroup() {
        super();
    }

    public DriverGroup(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public DriverGroup createFromParcel(Parcel in) {
            return new DriverGroup(in);
        }

        public DriverGroup[] newArray(int size) {
            return new DriverGroup[size];
        }
    };

    /**
     * Writes strings, floats and ints in one fixed order, and readFromParcel must use the same
     * order and the same read type at each position. For example, minimal_minutes is the 17th
     * value and must be read with readInt.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(minimal_tariff);
        dest.writeFloat(minimal_distance);
        dest.writeFloat(tariff_inside);
        dest.writeFloat(tariff_outside);
        dest.writeFloat(minimal_distance_outside);
        dest.writeFloat(min_different);
        dest.writeFloat(max_different);
        dest.writeFloat(parse_radius);
        dest.writeFloat(minute_of_idle);
        dest.writeFloat(baggage);
        dest.writeFloat(animals);
        dest.writeFloat(courier);
        dest.writeString(type_tariff);
        dest.writeFloat(cost_per_minute);
        dest.writeFloat(cost_per_minute_outside);
        dest.writeInt(minimal_minutes);
        dest.writeFloat(minimal_cost_by_minutes);
        dest.writeInt(free_stand_before_moving);
        dest.writeInt(duration_stand_free);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        name = source.readString();
        minimal_tariff = source.readFloat();
        minimal_distance = source.readFloat();
        tariff_inside = source.readFloat();
        tariff_outside = source.readFloat();
        minimal_distance_outside = source.readFloat();
        min_different = source.readFloat();
        max_different = source.readFloat();
        parse_radius = source.readFloat();
        minute_of_idle = source.readFloat();
        baggage = source.readFloat();
        animals = source.readFloat();
        courier = source.readFloat();
        type_tariff = source.readString();
        cost_per_minute = source.readFloat();
        cost_per_minute_outside = source.readFloat();
        minimal_minutes = source.readInt();
        minimal_cost_by_minutes = source.readFloat();
        free_stand_before_moving = source.readInt();
        duration_stand_free = source.readInt();
    }

    /**
     * Builds two lines of text, the first for the base rate and the second, after the newline, for
     * the out-of-city rate. The layout depends on isPerMinuteBilling.
     */
    public String fullTariffInfo(Context context) {
        String info;
        // The text depends on the country saved in shared preferences, so the same group can
        // render different currency formatting on different devices.
        Country country = Country.getCountryBySharedPref(context);
        if (isPerMinuteBilling()) {
            // Per-minute layout: minimum cost over minimal_minutes plus the per-minute price, then
            // the out-of-city per-minute price plus the out-of-city per-km price. With 100, 5 and
            // 10 the first line reads "P(100)/5мин + P(10)/мин", where P is the country's price
            // formatting.
            String FULL_TARIFF_FORMAT = "%s/%d%s + %s/%s\nЗа гор-ом %s/%s + %s/%s";
            info = String.format(FULL_TARIFF_FORMAT,
                    country.formatPrice(minimal_cost_by_minutes, true),
                    minimal_minutes,
                    MINUTE_LABEL,
                    country.formatPrice(cost_per_minute, true),
                    MINUTE_LABEL,
                    country.formatPrice(cost_per_minute_outside, true),
                    MINUTE_LABEL,
                    country.formatPrice(tariff_outside, true),
                    DISTANCE_LABEL);
        } else {
            String FULL_TARIFF_FORMAT = "%s/%d%s + %s/%s\nЗа гор-ом %s/%s";
            info = String.format(FULL_TARIFF_FORMAT,
                    country.formatPrice(minimal_tariff, true),
                    (int) minimal_distance,
                    DISTANCE_LABEL,
                    country.formatPrice(tariff_inside, true),
                    DISTANCE_LABEL,
                    country.formatPrice(tariff_outside, true),
                    DISTANCE_LABEL);
        }

        return info;

    }

    /**
     * Both values must be positive. With a cost of 100 but minimal_minutes of 0, the per-kilometre
     * layout is used.
     */
    public boolean isPerMinuteBilling() {
        return minimal_cost_by_minutes > 0 && minimal_minutes > 0;
    }

}
