/*
 * Holds the result of a completed order: balances, status, card transaction status and message,
 * and an invoice. These are parcelled field by field. The EntityObject Parcel constructor calls
 * readFromParcel to rebuild the object. isStatusWaitPayment tests the status text for a
 * payment-method wait.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class DoneOrder extends EntityObject {

    public float balance;
    public float balance_earned;
    public String status;
    public String card_transaction_status;
    public String card_transaction_message;
    public Invoice invoice;

    public DoneOrder() {
        super();
    }

    public DoneOrder(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public DoneOrder createFromParcel(Parcel in) {
            return new DoneOrder(in);
        }

        public DoneOrder[] newArray(int size) {
            return new DoneOrder[size];
        }
    };

    /**
     * status is written last, after the invoice, and not in declaration order. readFromParcel
     * reads in this same sequence, so the two methods must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(balance);
        dest.writeFloat(balance_earned);
        dest.writeString(card_transaction_status);
        dest.writeString(card_transaction_message);
        dest.writeParcelable(invoice, flags);
        dest.writeString(status);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        balance = source.readFloat();
        balance_earned = source.readFloat();
        card_transaction_status = source.readString();
        card_transaction_message = source.readString();
        invoice = source.readParcelable(Invoice.class.getClassLoader());
        status = source.readString();
    }

    /**
     * Matches by substring, so any status that contains the token counts. A null or empty status
     * returns false before contains is called.
     */
    public boolean isStatusWaitPayment() {
        return !TextUtils.isEmpty(status) && status.contains("wait_payment_method");
    }
}
