/*
 * Carries the taximeter's movement state, a speed class plus an inside-city flag, across a Parcel
 * and renders it as Russian status text. A new instance starts as standing and inside the city.
 */
package com.cytebex.datalayer.entity.taximeter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Класс содержит в себе данные для передачи с приложения таксометра,
 */
public class StateMessage implements Parcelable
{
  public static final Parcelable.Creator<StateMessage> CREATOR = new Parcelable.Creator<StateMessage>()
  {
    public StateMessage createFromParcel( Parcel in )
    {
      return new StateMessage(in);
    }

    public StateMessage[] newArray( int size )
    {
      return new StateMessage[size];
    }
  };

  /**
   * Speed classes stored in mStatusMoving.
   */
  public static final short MOVING_STATUS_STAND = 0;
  public static final short MOVING_STATUS_SLOWLY = 1;
  public static final short MOVING_STATUS_NORMAL = 2;

  public short mStatusMoving;
  public boolean mIsInsideCityMoving;

  public StateMessage()
  {
    mStatusMoving       = MOVING_STATUS_STAND;
    mIsInsideCityMoving = true;
  }

  public StateMessage( Parcel in )
  {
    readFromParcel(in);
  }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel( Parcel out, int flags )
  {
    // The short travels as an int and the boolean as a byte of 1 or 0; readFromParcel casts and
    // compares them back in the same order.
    out.writeInt(mStatusMoving);
    out.writeByte((byte) (mIsInsideCityMoving ? 1 : 0));
  }

  public void readFromParcel( Parcel in )
  {
    mStatusMoving = (short) in.readInt();
    mIsInsideCityMoving = in.readByte() > 0;
  }

  @Override
  public String toString()
  {
    // An unknown status leaves the prefix empty, so status 5 outside the city yields just " | За
    // городом".
    String stateMessage = "";
    switch(mStatusMoving)
    {
      case MOVING_STATUS_STAND:
        stateMessage = "Стоим";
        break;
      case MOVING_STATUS_NORMAL:
        stateMessage = "Движемся";
        break;
      case MOVING_STATUS_SLOWLY:
        stateMessage = "Медленно движемся";
        break;
    }

    if(mIsInsideCityMoving)
      stateMessage += " | По городу";
    else stateMessage += " | За городом";

    return stateMessage;
  }
}
