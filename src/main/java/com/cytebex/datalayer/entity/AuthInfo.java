/*
 * Extends the user profile with balances, a fee day, the server auth token, a password and a set
 * of customer API tokens, and can be saved to or cleared from storage through User. Parceling
 * writes the UserInfo fields first through super, then these fields in a fixed order that
 * readFromParcel mirrors. Any added field must go at the same spot in both methods.
 * isAliveAccessToken compares the customer API token's age with its lifetime.
 */
package com.cytebex.datalayer.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.datalayer.User;

public class AuthInfo extends UserInfo {

    public float balance;
    public float balance_earned; 
    public int last_fee_day;
    public String auth_token;
    protected String password;
    
    public String customer_api_access_token;
    public String customer_api_refresh_token;
    public int customer_api_expires_in; // in seconds 
    /**
     * Start time of the customer API token in epoch milliseconds, measured against
     * System.currentTimeMillis in isAliveAccessToken.
     */
    public long customer_api_timestamp;
            
    public AuthInfo() {}
    
    public AuthInfo(Parcel source) {
        super(source);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
         super.writeToParcel(dest, flags);
         dest.writeFloat(balance);
         dest.writeFloat(balance_earned);
         dest.writeInt(last_fee_day);
         dest.writeString(auth_token);
         // The password slot sits between auth_token and the customer API fields; readFromParcel
         // restores it through setPassword at the same position.
         dest.writeString(getPassword());

         dest.writeString(customer_api_access_token);
         dest.writeString(customer_api_refresh_token);
         dest.writeInt(customer_api_expires_in);
         dest.writeLong(customer_api_timestamp);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        balance = in.readFloat();
        balance_earned = in.readFloat();
        last_fee_day = in.readInt();
        auth_token = in.readString();
        setPassword(in.readString());

        customer_api_access_token = in.readString();
        customer_api_refresh_token = in.readString();
        customer_api_expires_in = in.readInt();
        customer_api_timestamp = in.readLong();
    }

    public void save(Context context) {
        User.save(this, context);
    }

    public void clear(Context context) {
        // Clears the stored user through User's shared preferences; this object's own fields are
        // left as they are.
        User.clearSharedPref(context);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAliveAccessToken() {
        // Age in whole seconds, compared with the lifetime minus 5 s. With expires_in 3600 the
        // token is alive up to an age of 3594 s and expired from 3595 s. A timestamp of 0 gives a
        // huge age, so it reads as expired, and expires_in 0 is never alive.
        long ii = (System.currentTimeMillis() - customer_api_timestamp) / 1000;
        return ii < customer_api_expires_in - 5;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public AuthInfo createFromParcel(Parcel source) {
            return new AuthInfo(source);
        }

        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };
}
