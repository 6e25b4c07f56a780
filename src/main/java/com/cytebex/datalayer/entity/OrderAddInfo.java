/*
 * Holds optional order extras as raw strings and interprets them only when asked. Flag getters
 * treat a string as true when it parses to a positive integer, price getters parse the same
 * strings as floats, and getCountPeoples prefers many_peoples over is_many_peoples. The strings
 * travel through a Parcel in one fixed field order. equalData compares them field by field and
 * logs each mismatch, and getJSONObject emits a subset of the flags as "1" values.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAddInfo extends EntityObject {
    /**
     * Each option keeps the text it was given. For baggage, animals and courier, the same field
     * serves both as a flag through isTrue and as a price.
     */
    String biznes_car;
    String with_baggage;
    String with_animals;
    String is_courier;
    String is_freight;
    String many_peoples;
    String is_many_peoples;
    String no_smoking;
    String is_wifi;
    String is_conditioner;

    public OrderAddInfo() {
        super();
    }

    public OrderAddInfo(Parcel source) {
        super(source);
    }

    public boolean isBiznesCar() {
        return isTrue(biznes_car);
    }

    public boolean isWithAnimals() {
        return isTrue(with_animals);
    }
    /**
     * Unlike isWithAnimals, this goes straight to Float.parseFloat, so a value that is not a
     * number makes it throw instead of falling back to a default.
     */
    public Float getPriceWithAnimals() {
        return Float.parseFloat(with_animals);
    }

    public boolean isWithBaggage() {
        return isTrue(with_baggage);
    }

    public Float getPriceWithBaggage() {
        return Float.parseFloat(with_baggage);
    }

    public boolean isCourier() {
        return isTrue(is_courier);
    }

    public Float getPriceCourier() {
        return Float.parseFloat(is_courier);
    }

    public boolean isFreight() {
        return isTrue(is_freight);
    }

    /**
     * Example: many_peoples "3" gives a count of 3 and true, while "0", null or "abc" give 0 and
     * false.
     */
    public boolean isManyPeoples() {
        return getCountPeoples() > 0;
    }

    /**
     * A non-null many_peoples wins even when it is not numeric; is_many_peoples is then not
     * consulted. Example: many_peoples "x" with is_many_peoples "4" gives 0.
     */
    public Integer getCountPeoples() {
        String isManyPeoplesResult = is_many_peoples;
        if (many_peoples != null) {
            isManyPeoplesResult = many_peoples;
        }
        Integer isManyPeoplesInteger = 0;
        if (isManyPeoplesResult != null) {
            try {
                isManyPeoplesInteger = Integer.parseInt(isManyPeoplesResult);
            } catch (NumberFormatException nfe) {
                // a non-numeric value counts as zero
            }
        }
        return isManyPeoplesInteger;
    }

    public boolean isNoSmoking() {
        return isTrue(no_smoking);
    }

    public boolean isWifi() {
        return isTrue(is_wifi);
    }

    public boolean isConditioner() {
        return isTrue(is_conditioner);
    }

    /**
     * This is the shared flag rule. "2" gives true and "0" or "-1" give false. Null and "yes" also
     * give false, because the parse is skipped or fails and the default stays.
     */
    protected boolean isTrue(String castField) {
        boolean result = false;
        if (castField != null) {
            try {
                result = Integer.parseInt(castField) > 0;
            } catch (NumberFormatException nfe) {
                // a non-numeric value counts as false
            }
        }
        return result;
    }

    /**
     * The write order here is the read order in readFromParcel. Adding, removing or moving a field
     * in one method without the other shifts every later string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(biznes_car);
        dest.writeString(with_baggage);
        dest.writeString(with_animals);
        dest.writeString(is_courier);
        dest.writeString(is_freight);
        dest.writeString(many_peoples);
        dest.writeString(is_many_peoples);
        dest.writeString(no_smoking);
        dest.writeString(is_wifi);
        dest.writeString(is_conditioner);
    }

    /**
     * This reads the ten strings in the same sequence writeToParcel wrote them.
     */
    @Override
    protected void readFromParcel(Parcel source) {
        biznes_car = source.readString();
        with_baggage = source.readString();
        with_animals = source.readString();
        is_courier = source.readString();
        is_freight = source.readString();
        many_peoples = source.readString();
        is_many_peoples = source.readString();
        no_smoking = source.readString();
        is_wifi = source.readString();
        is_conditioner = source.readString();
    }

    /**
     * Sums the three price fields, each parsed by Float.parseFloat, so all three must hold
     * numbers. Example: "50", "0" and "20" give 70.
     */
    public float getCostAddInfo() {
        return getPriceWithAnimals() + getPriceCourier() + getPriceWithBaggage();
    }

    /**
     * Casts the argument to OrderAddInfo, so callers pass one. Results are accumulated with &=
     * instead of returning early, so every differing field is logged before the combined result
     * comes back.
     */
    @Override
    public boolean equalData(EntityObject containObject) {
        OrderAddInfo newObj = (OrderAddInfo) containObject;
        boolean isEqual = true;

        boolean currentEqualing = safeEqualStrings(newObj.biznes_car, biznes_car);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("biznes_car", newObj.biznes_car, biznes_car);

        currentEqualing = safeEqualStrings(newObj.with_baggage, with_baggage);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("with_baggage", newObj.with_baggage, with_baggage);

        currentEqualing = safeEqualStrings(newObj.with_animals, with_animals);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("with_animals", newObj.with_animals, with_animals);


        currentEqualing = safeEqualStrings(newObj.is_courier, is_courier);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_courier", newObj.is_courier, is_courier);

        currentEqualing = safeEqualStrings(newObj.is_freight, is_freight);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_freight", newObj.is_freight, is_freight);

        currentEqualing = safeEqualStrings(newObj.is_freight, is_freight);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_freight", newObj.is_freight, is_freight);

        currentEqualing = safeEqualStrings(newObj.many_peoples, many_peoples);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("many_peoples", newObj.many_peoples, many_peoples);

        currentEqualing = safeEqualStrings(newObj.is_many_peoples, is_many_peoples);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_many_peoples", newObj.is_many_peoples, is_many_peoples);


        currentEqualing = safeEqualStrings(newObj.no_smoking, no_smoking);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("no_smoking", newObj.no_smoking, no_smoking);

        currentEqualing = safeEqualStrings(newObj.is_wifi, is_wifi);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_wifi", newObj.is_wifi, is_wifi);

        currentEqualing = safeEqualStrings(newObj.is_conditioner, is_conditioner);
        isEqual &= currentEqualing;
        if (!currentEqualing)
            logComparing("is_conditioner", newObj.is_conditioner, is_conditioner);

        return isEqual;
    }

    /**
     * Only four flags are written, each as the string "1" and only when set. Courier, freight,
     * baggage, wifi and conditioner are left out, and an object with none of the four set gives an
     * empty JSON object.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject configs = new JSONObject();
        if (isBiznesCar())
            configs.put("biznes_car", "1");
        if (isNoSmoking())
            configs.put("no_smoking", "1");
        if (isManyPeoples())
            configs.put("many_peoples", "1");
        if (isWithAnimals())
            configs.put("with_animals", "1");
        return configs;
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OrderAddInfo createFromParcel(Parcel in) {
            return new OrderAddInfo(in);
        }

        public OrderAddInfo[] newArray(int size) {
            return new OrderAddInfo[size];
        }
    };
}
