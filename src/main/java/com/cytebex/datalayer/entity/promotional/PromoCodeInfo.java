/*
 * Holds the discount terms of a promo code and computes what they take off a trip tariff.
 * getRefundValue turns the discount into an amount according to type, getTotalPriceWithRefund
 * subtracts that amount, and formatPromoCodeInfoTitle renders the discount with the currency name
 * or a percent sign. The four fields round-trip through a Parcel in one fixed order.
 */
package com.cytebex.datalayer.entity.promotional;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.google.api.models.Country;

/**
 * Служебная информация для конечных промокодов.
 */
public class PromoCodeInfo extends EntityObject
{
  public static final Parcelable.Creator CREATOR  = new Parcelable.Creator()
  {
    public PromoCodeInfo createFromParcel( Parcel parcel ) { return new PromoCodeInfo(parcel); }
    public PromoCodeInfo[] newArray( int size )            { return new PromoCodeInfo[size]; }
  };

  /**
   * The only two type values the methods accept; any other value throws.
   */
  public static final String AN_AMOUNT_TYPE = "an_amount";
  public static final String PERCENTAGE_TYPE = "percentage";

  public String status;
  public String type;
  public float  discount;
  public byte   refund_to_driver;

  public PromoCodeInfo() {}
  public PromoCodeInfo( Parcel in ) { super(in); }

  @Override
  public void writeToParcel( Parcel dest, int flags )
  {
    dest.writeString(status);
    dest.writeString(type);
    dest.writeFloat(discount);
    dest.writeByte(refund_to_driver);
  }

  @Override
  protected void readFromParcel( Parcel source )
  {
    status          = source.readString();
    type            = source.readString();
    discount        = source.readFloat();
    refund_to_driver = source.readByte();
  }

  /**
   * format is a string resource id whose template takes the discount and then the unit; a
   * percentage discount of 10 gives the arguments 10.0 and "%". type must be non-null, since
   * switching on a null String throws.
   */
  public String formatPromoCodeInfoTitle(final Context context, final int format)
  {
    final String coef;
    final Country.Currency currency = Country.getCountryBySharedPref(context).currency;
    switch(type)
    {
      case AN_AMOUNT_TYPE:
      {
        coef = currency.name;
        break;
      }
      case PERCENTAGE_TYPE:
      {
        coef = "%";
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Wrong discount type");
      }
    }

    return String.format(context.getString(format), discount, coef);
  }

  /**
   * Clamps at zero: tariff 100 with a refund of 100 gives 0, and tariff 200 with a 15 percent
   * discount gives 200 - 30 = 170.
   */
  public float getTotalPriceWithRefund(final float totalTariff)
  {
    float refundValue = getRefundValue(totalTariff);
    float result = totalTariff;

    if(result > refundValue)
      result -= refundValue;
    else
      result = 0;
    return result;
  }

  /**
   * For an_amount the refund is the discount capped at the tariff (discount 150 on tariff 100
   * gives 100); for percentage it is that percent of the tariff (15 of 200 gives 30).
   */
  public float getRefundValue(final float totalTariff)
  {
    float refundValue;
    if(type.equals(AN_AMOUNT_TYPE))
    {
      if(discount > totalTariff)
        refundValue = totalTariff;
      else
        refundValue = discount;
    }
    else if(type.equals(PERCENTAGE_TYPE))
      refundValue = (discount * totalTariff) / 100f;
    else
      throw new IllegalStateException("promotional type has incorrect value [" + type + "]");
    return refundValue;
  }

  public boolean shouldDisplayToDriver()
  {
    return isRefundToDriver();
  }

  /**
   * Any positive byte counts as true.
   */
  public boolean isRefundToDriver()
  {
    return refund_to_driver > 0;
  }
}
