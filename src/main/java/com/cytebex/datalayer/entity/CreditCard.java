/*
 * Wraps a masked card number and an expiry and formats them for display. getFormattedCardNumber
 * groups the number in fours, getFormattedExpirationCard rewrites a dashed year-month, and
 * getFaikFullNumberCard swaps each x for 1. Parcel order is maskedPan, then expiration.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCard extends EntityObject{
    public String maskedPan;
    public String expiration;

    public String getFaikFullNumberCard() {
        // Only lowercase x is replaced, so "4111xx11" gives "41111111".
        return maskedPan.replace("x","1");
    }

    public String getFormattedCardNumber() {
        StringBuilder formattedCardNumber = new StringBuilder();
        // A space goes before every index that is divisible by 4, except 0, and then each x
        // becomes *. For example, "4111xxxxxxxx1111" gives "4111 **** **** 1111".
        for (int i=0; i<maskedPan.length(); i++) {
            if ((i%4 == 0) && (i != 0)) {
                formattedCardNumber.append(" ");
            }
            formattedCardNumber.append(maskedPan.charAt(i));
        }
        return formattedCardNumber.toString().replace("x", "*");
    }

    public String getFormattedExpirationCard() {
        // A value with a dash is split into year and then month. A four-digit year is cut to its
        // last two digits, so "yyyy-mm" becomes "mm/yy", and a two-digit year is kept as is. A
        // value with no dash is returned unchanged.
        if (expiration.contains("-")) {
            String yearMonth[] = expiration.split("-");
            String year = yearMonth[0];
            String month = yearMonth[1];
            if (year.length() == 4) {
                year = year.substring(2);
            }
            return month + "/" + year;
        } else {
            return expiration;
        }
    }

    public CreditCard(Parcel in) {
        // Reads the fields directly instead of passing the parcel to the EntityObject constructor,
        // as the other entities here do.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(maskedPan);
        dest.writeString(expiration);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        maskedPan = in.readString();
        expiration = in.readString();
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
